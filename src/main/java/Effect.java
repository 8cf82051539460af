/**
 * Entity that keeps the three constructor ints a, b, c in params.
 */
public class Effect extends Entity {
    public int[] params;

    public Effect(int kind, int flags, int a, int b, int c) {
        super(kind, flags);
        params = new int[] { a, b, c };
    }
}
