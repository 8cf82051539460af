public class Font {}
