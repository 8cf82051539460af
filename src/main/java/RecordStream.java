import javax.microedition.rms.RecordStore;

// The whole content of a record store as one record: mode 1 collects bytes to write on close,
// mode 0 reads the record at once.
public class RecordStream {
    public String name;
    public byte mode;
    public byte[] buffer;
    public int position;
    public int size;
    public int end;
    public byte[] bytes;
    public int pos;
    public boolean loaded;
    public byte[] scratch = new byte[4];

    public RecordStream(Buffer storeName, byte mode, int capacity) {
        name = GameUtils.getStoreName(storeName);
        this.mode = mode;
        // Writing mode only allocates the buffer; no store is opened here.
        if (mode != 0) {
            buffer = new byte[capacity];
            return;
        }
        try {
            // false: a missing store is not created, and the exception ends in loaded = false.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read, because the whole content is kept in that one record.
                bytes = store.getRecord(1);
                loaded = true;
            } finally {
                // The store is closed even when getRecord throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure leaves bytes null and loaded false.
            loaded = false;
        }
    }
}
