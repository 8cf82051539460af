/*
 * A node of the screen's actor tree: each actor sits at x, y inside its parent and links its
 * children through firstChild and nextSibling. It also carries the flags, text, images and list
 * state that GameUtils and GameCanvas read. Lists also keep a children array of childCount
 * entries, which GameUtils.layoutChildren stacks along the vertical or horizontal axis. Actions
 * enter through send and climb the parent chain until one actor handles them.
 */
import java.util.Vector;

public class Actor extends Holder {
    public Screen world;
    public short id;
    public byte type;
    public byte mode;
    public byte direction;
    public short x;
    public short y;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short wrapWidth;
    public int lineCount;

    public boolean activated;
    public boolean active;
    /**
     * With a parent, a change to this actor's visibility or bounds sets the root's layoutDirty.
     */
    public boolean affectsLayout = true;
    public boolean animating;
    public boolean dirty;
    public boolean layoutDirty;
    public boolean enabled = true;
    public boolean fixed;
    public boolean flagA;
    public boolean forward;
    public boolean keepWidth;
    public boolean keepHeight;
    public boolean loops;
    public boolean paged;
    public boolean pressed;
    public boolean selectable = true;
    /**
     * Only tracked actors make the root dirty when their enabled state, visibility or size
     * changes.
     */
    public boolean tracked;
    public boolean vertical = true;
    public boolean visible = true;

    public Actor parent;
    public Actor firstChild;
    public Actor lastChild;
    public Actor nextSibling;
    public Actor link;
    public Actor linked;
    public Actor target;
    public Actor selection;
    public Actor focused;
    public Actor popup;
    public Actor pool;
    public Actor container;
    public Actor content;
    public Actor nextButton;
    public Actor prevButton;
    public Actor track;
    public Actor filter;

    /**
     * GameUtils.layoutChildren walks childCount entries here and skips null ones.
     */
    public Actor[] children;
    public Actor[] items;
    public int childCount;
    public int capacity;
    public int selectedIndex;
    public int savedIndex;
    public int current;
    public int position;
    public int fraction;
    // 16.16 fixed-point rate; 1.0 steps at the caller's speed
    public int speed = 65536;
    public int holdTime;
    public int animState;
    public int tick;
    public int trackStarted;
    public int trackSynced;

    public short[] color = new short[3];
    public short[] extent = new short[2];
    public short[] contentSize = new short[2];
    public short[] keyRemap;
    public short[] values = new short[0];
    public int[] attributes = new int[8];
    /**
     * applyTrack uses indices 0 to 3 as channels, 4 and 5 as the start position and 8 to 11 as the
     * last applied channels, so it needs at least 12 entries.
     */
    public int[] result;

    public Anchor anchor;
    public Animation animation;
    public Font font;
    public Ticker ticker;
    public Bounds rect;
    public Buffer text;
    public Vector queue = new Vector();
    public Vector members = new Vector();

    public Actor(int kind) {
        this(kind, 0);
    }

    public Actor(int kind, int flags) {
        super(kind, flags);
        // A new actor starts as its own selection.
        selection = this;
    }

    public void send(int action) {
        // The -1 argument stands for no key or index; the action goes to this actor first, then to
        // its ancestors.
        GameUtils.sendEvent(this, action, -1, this);
    }

    // Detaches every child, then tells the actor with the given action.
    public void clear(int action) {
        // The loop ends only because setParent unlinks the child, so firstChild moves on to the
        // next sibling.
        while (firstChild != null) {
            GameLogic.setParent(null, firstChild);
        }
        send(action);
    }
}
