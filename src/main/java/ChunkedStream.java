import java.io.InputStream;

public class ChunkedStream {
    public Buffer path;
    public int totalSize;
    public int chunkSize;
    public int chunkIndex;
    public int chunkPos;
    public int chunkLength;
    public InputStream input;

    // The pack header starts with the total size and the chunk size; they are read here from
    // chunk 0 and the stream is set back to the start.
    public ChunkedStream(Buffer path) {
        this.path = path;
        // chunkLength is set before chunk 0 opens; what is read next is two 4-byte ints.
        chunkLength = 8;
        GameLogic.openChunk(0, this);
        totalSize = GameUtils.readInt(this);
        chunkSize = GameUtils.readInt(this);
        // Readers that follow start from byte 0, header included.
        GameLogic.seek(0, this);
    }
}
