// Cells chosen for a move, by a player or by the computer plan.
public class SelectionState {
    /**
     * -1 means no cell is chosen; board cells are numbered 0 to 41.
     */
    public int selectedCell = -1;
    public int targetCell = -1;
    public boolean aiControlled;
}
