/**
 * Actor with a Layer; showBattle fills it from GameUtils.loadPanel and attaches its root.
 */
public class Window extends Actor {
    public Layer layer;

    public Window(int kind, int flags) {
        super(kind, flags);
    }
}
