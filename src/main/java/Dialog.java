/**
 * Actor subclass that adds nothing; it passes kind and flags to Actor.
 */
public class Dialog extends Actor {
    public Dialog(int kind, int flags) {
        super(kind, flags);
    }
}
