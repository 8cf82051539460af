public class Display2 {}
