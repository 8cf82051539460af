/**
 * Glyph animation plus key table; readValue tag 10 fills both in order.
 */
public class Font {
    public Animation glyphs;
    public ByteTable keyTable;
}
