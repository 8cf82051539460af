public class Frame {}
