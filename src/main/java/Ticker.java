public class Ticker extends Entity {
    public int duration;
    public int remaining;

    public Ticker(int kind, int flags, int duration) {
        super(kind, flags);
        this.duration = duration;
    }

    // Counts the elapsed time down; at zero the ticker starts over.
    public void handle(int deltaTime, int speed) {
        remaining -= deltaTime;
        // The overshoot is dropped, not carried. For example, remaining 50 minus delta 120 gives
        // 20000, not 19930.
        if (remaining <= 0) {
            remaining = duration;
        }
    }
}
