public class ChunkedStream {}
