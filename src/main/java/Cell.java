public class Cell {}
