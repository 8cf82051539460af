// The board view: cells, continents, link markers and scrolling.
public class MapView extends Actor {
    public Cell[] cells;
    public int territoryCount;
    public Continent[] continents;
    public int continentCount;
    // selected cell and target cell
    public Cell origin;
    public Cell cursor;

    public Actor view;
    public Actor background;
    public Actor[] hudItems;
    public Actor[] markers;
    public int markerCount;
    public int[] directions;
    public boolean showLinks;
    public int shift;
    // marker bob offset and its step
    public short offset;
    public short step;
    public int range;

    // reset to 20000 each time a selection is confirmed
    public Ticker timer = new Ticker(3, 262152, 20000);
    public boolean skipCheck;
    public boolean sliderOpen;
    public boolean stopAtBlocked;
    public int delay;

    // view centre in board coordinates and its limits
    public int posX;
    public int posY;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public byte scrollMode;
    public boolean scrolling;
    public short scrollX;
    public short scrollY;
    public int velocityX;
    public int velocityY;

    public boolean autoScroll;
    public int scrollVelocity;
    public int dragDelta;
    /**
     * Set to the view width in loadBoard; a drag release snaps the board to pages of this width.
     */
    public short pageWidth;
    public short pageMargin;

    public MapView(int kind, int flags) {
        super(kind, flags);
        // Fixed sizes match the loops in risk.loadBoard: 42 cells, 6 continents, and 6 markers,
        // HUD labels and directions.
        cells = new Cell[42];
        continents = new Continent[6];
        markers = new Actor[6];
        hudItems = new Actor[6];
        directions = new int[6];
    }
}
