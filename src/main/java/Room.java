/**
 * Entity keeping its six constructor arguments a to f in order as params.
 */
public class Room extends Entity {
    public int[] params;

    public Room(int kind, int flags, int a, int b, int c, int d, int e, int f) {
        super(kind, flags);
        params = new int[] { a, b, c, d, e, f };
    }
}
