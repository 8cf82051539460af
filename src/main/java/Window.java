public class Window extends Actor {}
