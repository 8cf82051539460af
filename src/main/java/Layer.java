public class Layer {}
