/**
 * Entity subclass adding nothing; its constructor forwards kind and flags.
 */
public class Tooltip extends Entity {
    public Tooltip(int kind, int flags) {
        super(kind, flags);
    }
}
