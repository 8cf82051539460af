public class Actor extends Holder {}
