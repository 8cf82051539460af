/**
 * Pairs a target Layer with an active flag, with no behaviour.
 */
public class Focus {
    public Layer target;
    public boolean active;
}
