/**
 * Plain data: one value, a short array of values and Toggle items.
 */
public class Choice {
    public short value;
    public short[] values;
    public Toggle[] items;
}
