/**
 * Entity subclass that adds nothing to kind and flags.
 */
public class Flare extends Entity {
    public Flare(int kind, int flags) {
        super(kind, flags);
    }
}
