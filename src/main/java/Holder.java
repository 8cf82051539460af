/**
 * An Entity that carries a state number and a Channel.
 */
public class Holder extends Entity {
    public int state;
    public Channel channel;

    public Holder(int kind, int flags) {
        super(kind, flags);
    }
}
