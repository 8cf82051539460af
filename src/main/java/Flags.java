/**
 * Holds one int bit mask and has no behaviour.
 */
public class Flags {
    public int mask;
}
