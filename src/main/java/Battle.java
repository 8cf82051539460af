public class Battle {}
