// Zero-terminated text in chars; a loaded buffer of type 1 holds size ints in intData;
// a line table keeps stride ints per line in spans.
public class Buffer {
    public byte type;
    public short[] chars;
    public int[] intData;
    public int size;
    public int[] spans;
    public int growBy;
    public int stride;

    public Buffer() {
    }

    public Buffer(int capacity) {
        // One slot more than the capacity, for the zero terminator.
        chars = new short[capacity + 1];
    }

    public Buffer(short[] text, int unused) {
        int length = GameUtils.length(text);
        chars = new short[length + 1];
        // Copies up to the terminator; the last slot stays 0.
        System.arraycopy(text, 0, chars, 0, length);
    }

    public Buffer(Buffer text, int unused) {
        this(text.chars, 0);
    }

    public Buffer(Buffer text, int start, int count, int unused) {
        chars = new short[count + 1];
        // Takes count chars from start; the extra slot, zero from allocation, ends the text.
        System.arraycopy(text.chars, start, chars, 0, count);
    }

    public Buffer(int value, int unused) {
        // Decimal digits with a leading minus: -42 gives '-', '4', '2'.
        String digits = String.valueOf(value);
        int length = digits.length();
        chars = new short[length + 1];
        for (int i = 0; i < length; i++) {
            chars[i] = (short) digits.charAt(i);
        }
    }

    public Buffer(int capacity, int growBy, int stride) {
        // A line table: no chars, only spans, which grow by growBy.
        spans = new int[capacity];
        this.growBy = growBy;
        this.stride = stride;
    }
}
