/**
 * Actor subclass adding nothing; its constructor forwards kind and flags to Actor.
 */
public class Icon extends Actor {
    public Icon(int kind, int flags) {
        super(kind, flags);
    }
}
