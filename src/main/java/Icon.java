public class Icon extends Actor {}
