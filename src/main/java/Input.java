public class Input {}
