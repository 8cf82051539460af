// A save slot: a record store read through its cursor. storeName is the store's name, version the
// version last loaded, and available tells that entry (the saved game) holds data.
public class Reader {
    public Cursor cursor;
    public Buffer storeName;
    public int version;
    public RecordEntry entry;
    public boolean available;

    public Reader(Cursor cursor) {
        this.cursor = cursor;
        // The name is taken once here; a later change to cursor.storeName is not seen.
        storeName = cursor.storeName;
    }
}
