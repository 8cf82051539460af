// Frames of 8 shorts: source x, y, width, height, offset x, y, full width, height.
public class Animation {
    public short[] frames;
    /**
     * Read after the frames when a tag 9 value is loaded.
     */
    public Bounds image;
}
