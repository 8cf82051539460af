public class Counter {}
