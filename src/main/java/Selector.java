/**
 * Holds one int selection; createWorld gives each Screen one Selector.
 */
public class Selector {
    public int selection;
}
