public class Option {}
