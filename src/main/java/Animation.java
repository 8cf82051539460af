public class Animation {}
