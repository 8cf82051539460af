// A card in a player's hand.
public class Item {
    /**
     * Created empty by ItemGroup; name, icon and resource start null.
     */
    public short type;
    public Buffer name;
    public Buffer icon;
    public Frame resource;
}
