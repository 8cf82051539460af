public class Actor2 extends Actor {}
