public class Dialog extends Actor {}
