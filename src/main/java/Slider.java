// A value stepped by keys, such as the volume (0 to 255).
public class Slider {
    /**
     * A short holds the full 0 to 255 range, which a signed byte could not.
     */
    public short value;
}
