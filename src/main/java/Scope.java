/**
 * Names a pack source and holds its payload stream and offset table.
 */
public class Scope {
    public Buffer source;
    public ChunkedStream payload;
    public int[] offsets;

    public Scope(Buffer source) {
        this.source = source;
    }
}
