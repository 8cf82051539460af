/**
 * Plain record holding an id, an int array, a count and flags.
 */
public class IntList {
    public int id;
    public int[] values;
    public int count;
    public int flags;
}
