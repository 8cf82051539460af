public class Choice {}
