// State of the battle HUD: info box, message overlay and timers.
public class Input {
    public Actor infoBox;
    public int layoutMode;
    public int busy;
    public int delay;
    public int timer;
    public int fadeDelay;
    public boolean firstShow = true;
    public boolean flashing;
    public int flashTime;
    public int direction;
    public int messageType;
    public boolean modal;
    public int offset;
    /**
     * 1 while the overlay grows open, -1 while it shrinks shut, 0 once hidden (see risk.step).
     */
    public int stage;
    public int transition;
    public boolean active;
    public int player;
}
