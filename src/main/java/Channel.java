public class Channel {}
