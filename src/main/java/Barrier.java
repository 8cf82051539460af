/**
 * Entity that keeps the three constructor ints a, b, c in params.
 */
public class Barrier extends Entity {
    public int[] params;

    public Barrier(int kind, int flags, int a, int b, int c) {
        super(kind, flags);
        params = new int[] { a, b, c };
    }
}
