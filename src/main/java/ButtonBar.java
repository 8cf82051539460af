public class ButtonBar {}
