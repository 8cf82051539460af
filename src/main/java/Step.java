public class Step {}
