/**
 * Holds view actors, a Choice, a highlight and hint and idle delays.
 */
public class Panel {
    public Actor[] views;
    public Choice content;
    public int highlight;
    public int hintDelay;
    public int idleDelay;
}
