public class Request {}
