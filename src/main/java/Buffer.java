public class Buffer {}
