/**
 * Actor subclass that adds nothing; it passes kind and flags to Actor.
 */
public class Bar extends Actor {
    public Bar(int kind, int flags) {
        super(kind, flags);
    }
}
