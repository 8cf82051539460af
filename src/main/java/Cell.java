public class Cell {
    public int id;
    // all cells of the board, indexed by id
    public Cell[] cells;
    /**
     * Neighbour ids; planTurn reads the first neighborCount of them and skips negative ones.
     */
    public int[] links;
    public int neighborCount;
    public Actor icon;
    public Actor label;
    public Actor marker;
    public Actor overlay;
    public Actor link;
    public boolean opened;
    public boolean marked;
    public boolean highlighted;
}
