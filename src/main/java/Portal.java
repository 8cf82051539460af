public class Portal extends Actor {}
