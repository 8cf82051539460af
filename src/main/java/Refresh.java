public class Refresh {}
