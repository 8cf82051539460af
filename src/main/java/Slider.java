public class Slider {}
