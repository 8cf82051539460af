/**
 * Actor subclass adding nothing; its constructor forwards kind and flags.
 */
public class Gauge extends Actor {
    public Gauge(int kind, int flags) {
        super(kind, flags);
    }
}
