// Font metrics (line height, spacing) and the glyph key entries, 8 shorts each, sorted by the last short.
public class ByteTable extends Font {
    public byte[] metrics;
    /**
     * GameLogic.getKeyIndex reports a key missing from these entries as 65535.
     */
    public short[] entries;
}
