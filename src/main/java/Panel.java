public class Panel {}
