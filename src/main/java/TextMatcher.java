public class TextMatcher {}
