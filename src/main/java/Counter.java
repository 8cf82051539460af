/**
 * Holds a single Object in pending and has no behaviour.
 */
public class Counter {
    public Object pending;
}
