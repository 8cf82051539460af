public class Cursor {}
