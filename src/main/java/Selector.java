public class Selector {}
