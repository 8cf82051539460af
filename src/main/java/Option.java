/**
 * Holds a resource Layer and whether this option is enabled.
 */
public class Option {
    public Layer resource;
    public boolean enabled;
}
