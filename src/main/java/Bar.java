public class Bar extends Actor {}
