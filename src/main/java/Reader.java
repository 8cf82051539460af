// A save slot: a record store read through its cursor. buffer is the store's name, weight the
// version last loaded, and available tells that entry (the saved game) holds data.
public class Reader {
    public Cursor cursor;
    public Buffer buffer;
    public int weight;
    public RecordEntry entry;
    public boolean available;

    public Reader(Cursor cursor) {
        this.cursor = cursor;
        buffer = cursor.storeName;
    }
}
