/**
 * Holds one container Actor and has no behaviour.
 */
public class ButtonBar {
    public Actor container;
}
