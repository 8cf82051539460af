// The entries kept together in one record store.
public class Cursor {
    public Buffer storeName;
    public int version;
    public int count;
    public RecordEntry[] entries;

    public Cursor(Buffer storeName, int[] lengths) {
        this.storeName = storeName;
        // There is one entry per given length, each sized from its length, so an empty array gives
        // no entries.
        count = lengths.length;
        entries = new RecordEntry[count];
        for (int i = 0; i < count; i++) {
            entries[i] = new RecordEntry(lengths[i]);
        }
    }
}
