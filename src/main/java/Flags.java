public class Flags {}
