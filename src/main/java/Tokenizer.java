// Splits a text at each occurrence of a separator.
public class Tokenizer {
    public Buffer text;
    public Buffer separator;

    public Tokenizer(Buffer text, Buffer separator) {
        // Both buffers are kept by reference; the splitting is done elsewhere.
        this.text = text;
        this.separator = separator;
    }
}
