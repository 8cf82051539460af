/**
 * Actor subclass that adds nothing; it passes kind and flags to Actor.
 */
public class Banner extends Actor {
    public Banner(int kind, int flags) {
        super(kind, flags);
    }
}
