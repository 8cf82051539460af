/**
 * Load state of one pack node: scope, stream, object and temp arrays, and read counters.
 */
public class Layer {
    public Scope scope;
    public int sourceIndex;
    public byte state;
    public ChunkedStream stream;
    public int objectCount;
    public Object[] objects;
    public int tempCount;
    public Object[] temps;
    public int readPos;
    public int loadedCount;
    public int progress;
}
