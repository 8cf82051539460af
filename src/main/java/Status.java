/**
 * A short status value together with a flag saying it is locked.
 */
public class Status {
    public short value;
    public boolean locked;
}
