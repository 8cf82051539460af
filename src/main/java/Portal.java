/**
 * Actor subclass with no members; its constructor forwards kind and flags.
 */
public class Portal extends Actor {
    public Portal(int kind, int flags) {
        super(kind, flags);
    }
}
