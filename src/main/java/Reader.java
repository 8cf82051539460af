public class Reader {}
