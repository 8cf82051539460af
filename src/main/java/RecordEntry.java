// One fixed-length entry of a record store; offset is the read/write position.
public class RecordEntry {
    public byte[] data;
    public int length;
    public int offset;
    public boolean enabled;
    public boolean dirty;

    public RecordEntry(int length) {
        this.length = length;
        // data always holds exactly length bytes; offset starts at 0.
        data = new byte[length];
    }
}
