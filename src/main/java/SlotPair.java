// The two save slots; the heavier one is kept as current.
public class SlotPair {
    /**
     * createWorld backs them with the stores "risk0" and "risk1"; readBattleState reads current.
     */
    public Reader current;
    public Reader candidate;
}
