/**
 * Holds a phase; while Screen.step is set, the frame loop skips the battle screen.
 */
public class Step {
    public int phase;
}
