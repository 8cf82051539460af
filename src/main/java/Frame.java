// A pack node held in the palette: its loaded layer, and in flags the number of users (low 14 bits).
public class Frame {
    public int node;
    public Layer layer;
    public Object[] data;
    public int flags;

    public Frame(int node) {
        // Keeps the full id, including the locale bits; the palette slot is only its low 15 bits.
        this.node = node;
    }
}
