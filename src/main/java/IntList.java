public class IntList {}
