/**
 * Holds a single Actor that serves as the popup's body.
 */
public class Popup {
    public Actor body;
}
