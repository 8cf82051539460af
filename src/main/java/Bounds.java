public class Bounds {}
