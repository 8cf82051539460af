/**
 * A checked flag together with the Window the toggle applies to.
 */
public class Toggle {
    public boolean checked;
    public Window target;
}
