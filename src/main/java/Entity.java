/**
 * Stores kind narrowed to a byte, so 200 becomes -56, and flags unchanged.
 */
public class Entity {
    public byte kind;
    public int flags;

    public Entity(int kind, int flags) {
        this.kind = (byte) kind;
        this.flags = flags;
    }
}
