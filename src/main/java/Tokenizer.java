public class Tokenizer {}
