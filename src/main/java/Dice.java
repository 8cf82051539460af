public class Dice {}
