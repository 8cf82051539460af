public class ByteTable {}
