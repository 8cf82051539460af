// One player (human or computer), also the record of a saved turn slot.
public class Handler {
    public int id;
    public boolean active;
    // computer-controlled
    public boolean automatic;
    public byte difficulty;
    public boolean revealed;
    /**
     * Nine slots, each filled with a new Item by ItemGroup, so none is null.
     */
    public ItemGroup inventory = new ItemGroup(9);
    // saved turn slot
    public boolean enabled;
    public int primary;
    public int secondary;
    public boolean marked;
    // saved game info
    public int partyGold;
    public int partyScore;
    /**
     * Sized 42 by 10; the 42 matches the board's cell count in MapView.
     */
    public boolean[][] learned = new boolean[42][10];
}
