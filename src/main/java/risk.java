/*
 * The MIDlet builds the game once: startApp creates the canvas, the clip bounds, the root actor
 * with its Screen, a loader actor in the root pool and the frame thread, then starts the session
 * on every start. The thread's run loop drains the event queue and, unless stopped or suspended,
 * steps one frame and repaints, sleeping 40 ms between passes until exiting. Each frame advances
 * the pool; once Screen.step is cleared, the first frame builds the battle screen through
 * showBattle and loadBoard, and later frames step the board and refresh the HUD when the battle
 * state changes. pauseApp and destroyApp both end in GameLogic.exit unless already exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet. Canvas input is queued by GameLogic.postEvent as type << 48 | three 16-bit
// arguments: 1 key pressed, 2 key released (key code), 3 pointer (x, y, 0 pressed, 1 dragged,
// 2 released), 5 start or resume the session, 6 hidden. The frame loop runs them in its thread.
public class risk extends MIDlet implements Runnable {
    /**
     * While false, run keeps looping and destroyApp saves and exits; once true both stop.
     */
    public boolean exiting;
    /**
     * Set by setCategoryUrl together with exitUrl when a product has a category URI.
     */
    public boolean openUrlOnExit;
    public String exitUrl;
    public int startTime = -1;
    public boolean paused;
    public boolean finished;
    /**
     * Either this or stopped makes run skip the frame step and repaint, though events are still
     * drained.
     */
    public boolean suspended;
    /**
     * Cleared by a type 5 event, which resumes frame stepping.
     */
    public boolean stopped;
    /**
     * Queue of packed events guarded by its own monitor; runEvents copies and empties it each
     * pass.
     */
    public long[] events = new long[8];
    public int eventCount;
    /**
     * Null until the first frame after loading, which calls showBattle and stores the window here.
     */
    public Actor battleScreen;
    public Actor loader;
    /**
     * Starts at -1, so the first frame whose battle.state is not -1 refreshes the HUD.
     */
    public byte shownState = -1;
    /**
     * The x of the previous pointer event, so a drag measures its movement from it.
     */
    public short pointerX;

    protected void startApp() {
        paused = false;
        // Only the first start builds the game; a resume skips straight to startSession.
        if (GameLogic.game == null) {
            GameLogic.app = this;
            GameLogic.game = new Game();
            GameLogic.game.midlet = this;
            GameCanvas canvas = new GameCanvas();
            GameLogic.display = canvas;
            GameLogic.cache = new Bounds();
            // The clip area is the full canvas size at start-up.
            GameLogic.cache.clipWidth = (short) canvas.getWidth();
            GameLogic.cache.clipHeight = (short) canvas.getHeight();
            GameLogic.cache.rect = GameLogic.toShortArray((short) 0, (short) 0, GameLogic.cache.clipWidth, GameLogic.cache.clipHeight);
            Actor root = new Actor(0);
            GameLogic.initActor(root);
            GameLogic.rootWidget = root;
            // createWorld must run before the loader takes root.world.
            createWorld(root);
            loader = (Actor) GameLogic.createEntity(-11, null);
            loader.world = root.world;
            // Joining the root pool makes the loader part of what step advances every frame.
            root.pool.members.addElement(loader);
            setCategoryUrl();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
        // Runs on every start, both the first one and each resume.
        GameLogic.startSession(this);
    }

    protected void pauseApp() {
        // A pause ends the app: destroyApp saves and calls GameLogic.exit unless already exiting.
        paused = true;
        destroyApp(true);
    }

    // Saves the settings once the save slots are loaded, then leaves through GameLogic.exit.
    protected void destroyApp(boolean unconditional) {
        finished = true;
        if (!exiting) {
            Screen world = GameLogic.game.root.world;
            // While step is still set, the slot update is skipped and only the refresh and exit
            // run.
            if (world.step == null) {
                GameLogic.updatePair(1, world.slotPair);
            }
            Refresh refresh = new Refresh();
            refresh.flags = 2;
            GameLogic.processRefresh(refresh);
            GameLogic.exit(this);
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!exiting) {
            long now = System.currentTimeMillis();
            // Wall-clock ms since the previous pass, including the 40 ms sleep; a 15 ms frame
            // gives about 55.
            int elapsed = (int) (now - last);
            last = now;
            // Events run even when stopped or suspended, so a type 5 event can clear stopped.
            runEvents();
            if (!stopped && !suspended) {
                step(elapsed);
                GameLogic.display.repaint();
                // serviceRepaints blocks until the pending paint is done, so drawing finishes
                // before the next step.
                GameLogic.display.serviceRepaints();
            }
            try {
                // The fixed 40 ms pause keeps the loop at no more than about 25 passes per second.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    public void runEvents() {
        long[] queued;
        // The queue is copied under the lock, so new events can be posted while these are handled
        // without the lock held.
        synchronized (events) {
            queued = new long[eventCount];
            System.arraycopy(events, 0, queued, 0, eventCount);
            eventCount = 0;
        }
        Actor root = GameLogic.game.root;
        for (int i = 0; i < queued.length; i++) {
            // type is the top 16 bits, arg1 bits 32 to 47 and arg3 the low 16 bits; the third
            // 16-bit field (y for pointers) is not read. A drag at x 100 arrives as 3 << 48 | 100
            // << 32 | y << 16 | 1.
            int type = (int) (queued[i] >> 48);
            short arg1 = (short) (queued[i] >> 32);
            short arg3 = (short) queued[i];
            if (type == 1 || type == 2) {
                // The key code is mapped to an action; the boolean tells a release (type 2) from a
                // press.
                GameLogic.setSelection(GameLogic.mapKeyAction(arg1, GameLogic.display), type == 2, root);
            } else if (type == 3) {
                // Pointer events use only x and the phase, and scroll the board.
                drag(arg1, arg3, root.world.world);
            } else if (type == 5) {
                stopped = false;
                // Type 5 resumes frame stepping and calls setActivated with false.
                GameLogic.setActivated(false, root);
            } else if (type == 6) {
                // Type 6 calls setActivated with true; frame stepping is not stopped here.
                GameLogic.setActivated(true, root);
            }
        }
    }

    // A drag scrolls the board by its x movement; the release snaps it to a page.
    public void drag(short x, short phase, MapView board) {
        // Phase 1 scrolls by the x change since the last event: x 120 then 100 gives a dragDelta
        // of -20.
        if (phase == 1) {
            board.dragDelta = x - pointerX;
            GameLogic.scrollBy((short) board.dragDelta, (short) 0, board);
            // Snapping is updated with false while dragging and with true on release.
            GameLogic.updateScrollSnap(false, board);
        } else if (phase == 2) {
            GameLogic.updateScrollSnap(true, board);
        }
        // Every phase records x, including the press (0), so the first drag step measures from the
        // press point.
        pointerX = x;
    }

    // One frame: the pool's actors (the load sequence first), then the battle screen's board
    // and, when the battle state has changed, its HUD.
    public void step(int elapsed) {
        Actor root = GameLogic.game.root;
        Screen world = root.world;
        // The pool advances every frame, with elapsed passed as both arguments, even while
        // loading.
        GameLogic.stepMotion(elapsed, elapsed, root.pool);
        if (world.step != null) {
            // Until loading is done nothing of the battle screen runs.
            return;
        }
        if (battleScreen == null) {
            // Built lazily on the first frame after loading.
            showBattle(world);
        }
        GameLogic.stepActor(elapsed, world.world);
        Battle battle = world.battle;
        // The HUD is refreshed only when battle.state differs from the last state shown.
        if (battle.state != shownState) {
            shownState = battle.state;
            GameUtils.refreshBattle(battle);
        }
        // The message overlay grows open, or shrinks shut and is then hidden.
        Input input = battle.view.input;
        if (input.stage == 1) {
            GameLogic.updateWidget(true, input);
        } else if (input.stage == -1) {
            // transition is set to 1 before each copyKey call; only when copyKey leaves it at 0
            // does the stage return to 0 and the widget update with false.
            input.transition = 1;
            GameLogic.copyKey(false, input);
            if (input.transition == 0) {
                input.stage = 0;
                GameLogic.updateWidget(false, input);
            }
        }
    }

    public void createWorld(Actor root) {
        Screen world = new Screen();
        root.world = world;
        // menu and dispatcher both point back at the root actor.
        world.menu = root;
        world.dispatcher = root;
        world.config = new ConfigBlock();
        // The Palette reads the /pack table as soon as it is constructed.
        world.palette = new Palette(new Scope(GameLogic.fromString("/pack")));
        SoundManager sounds = GameUtils.getSoundManager();
        world.soundPlayer = sounds;
        world.settings = new Settings();
        // Effects use channel 1 and music channel 0, matching the SoundManager's layout.
        world.settings.audio = new AudioChannel(sounds.channels[1]);
        world.settings.track = new AudioChannel(sounds.channels[0]);
        world.settings.option = new Option();
        world.options = new Option();
        GameLogic.game.volume = new Slider();
        // The volume starts at the maximum, 255.
        GameUtils.setVolume((short) 255, GameLogic.game.volume);
        world.selector = new Selector();
        world.status = new Status();
        world.score = new Score();
        world.focus = new Focus();
        world.counter = new Counter();
        world.flags = new Flags();
        world.scene = new Scene();
        // A non-null step marks loading as pending; step and destroyApp check it.
        world.step = new Step();
        world.slotPair = new SlotPair();
        // Two save slots, risk0 and risk1, share SAVE_LAYOUT; showBattle reads the saved game from
        // current.
        world.slotPair.current = new Reader(new Cursor(GameLogic.fromString("risk0"), SAVE_LAYOUT));
        world.slotPair.candidate = new Reader(new Cursor(GameLogic.fromString("risk1"), SAVE_LAYOUT));
        world.battle = new Battle();
        world.input = new Input();
        world.panel = new Panel();
        world.panel.views = GameUtils.newActorArray(5);
        // The panel gets five views, each a fresh actor.
        for (int i = 0; i < 5; i++) {
            world.panel.views[i] = new Actor(0);
        }
        world.panel.content = new Choice();
        // An empty Toggle array, so the content starts with no items.
        world.panel.content.items = new Toggle[0];
        MapView board = new MapView(0, 720918);
        // The board and the Screen are linked both ways: board.world is the Screen and
        // Screen.world is the board.
        board.world = world;
        world.world = board;
    }

    // Entry 0 the settings, 1 the selection, 2 the saved game (see restoreState and
    // readBattleState).
    public static final int[] SAVE_LAYOUT = { 18, 4, 1659 };

    // The first screen: the board, the battle window with its HUD and dialogs, and a saved game
    // if the slot holds one.
    public void showBattle(Screen world) {
        Actor root = GameLogic.game.root;
        Context context = new Context();
        context.config = world.config;
        // The created entity must be a Window; storing it in battleScreen keeps step from calling
        // this again.
        Window window = (Window) GameLogic.createEntity(14, context);
        battleScreen = window;
        window.world = world;
        GameLogic.setBounds((short) 0, (short) 0, root.width, root.height, window);
        Battle battle = world.battle;
        // Sub-panels are enabled before their layers are used below.
        GameLogic.enableSubPanels(battle);
        // The board comes from the header panel's layer and is placed inside the window.
        loadBoard(world.world, battle.headerPanel.layer, window);
        window.layer = GameUtils.loadPanel(window.flags).layer;
        GameLogic.refreshUnitGrid(window);
        // The root actors of the window, the list panel and the detail panel are attached in that
        // order.
        attachRoot(window.layer, window);
        attachRoot(battle.listPanel.layer, window);
        attachRoot(battle.detailPanel.layer, window);
        // The window joins the root only after its contents are in place.
        GameLogic.setParent(root, window);
        // The saved game is read last, into the fully built battle.
        GameLogic.readBattleState(world.slotPair.current, battle);
    }

    // The last element of a pack node holds the node's actors.
    public static void attachRoot(Layer layer, Actor parent) {
        // With 10 objects in the layer, element 9 is fetched.
        GameLogic.setParent(parent, (Actor) GameLogic.fetchElement(layer.objectCount - 1, layer));
    }

    // The board view from the pack's board node: per cell its icon, overlay, label and marker
    // (element 170 + n: x, y, continent, six links), per continent its bonus and cells (212 + c),
    // a label per continent and six link markers. The view starts at the board's top left.
    public static void loadBoard(MapView board, Layer layer, Actor parent) {
        // The label font is element 3 of the panel loaded by that id.
        Font font = (Font) GameLogic.fetchElement(3, GameUtils.loadPanel(786456).layer);
        GameLogic.setBounds((short) 0, (short) 0, parent.width, parent.height, board);
        board.view = board;
        board.background = new Actor(0);
        GameLogic.setParent(board, board.background);
        // right and bottom grow to the board's total extent over all cells.
        int right = 0;
        int bottom = 0;
        for (int n = 0; n < 42; n++) {
            // The continent value at index 2 is not read here; the links are copied from indexes 3
            // to 8.
            int[] values = ((Buffer) GameLogic.fetchElement(170 + n, layer)).intData;
            Cell cell = new Cell();
            cell.id = n;
            cell.cells = board.cells;
            cell.links = new int[6];
            System.arraycopy(values, 3, cell.links, 0, 6);
            // Every cell is given six neighbours.
            cell.neighborCount = 6;
            // All four actors share the cell's position; the icon and overlay animations are
            // elements 1 and 2 of the layer.
            cell.icon = boardActor(values[0], values[1], (Animation) GameLogic.fetchElement(1, layer), board);
            cell.overlay = boardActor(values[0], values[1], (Animation) GameLogic.fetchElement(2, layer), board);
            cell.marker = boardActor(values[0], values[1], null, board);
            cell.label = boardActor(values[0], values[1], null, board);
            cell.label.font = font;
            // The overlay and marker start hidden, while the icon and label show.
            GameUtils.setHidden(true, cell.overlay);
            GameUtils.setHidden(true, cell.marker);
            board.cells[n] = cell;
            // A cell at x 200 with a 40-wide icon pushes right to at least 240.
            right = Math.max(right, values[0] + cell.icon.width);
            bottom = Math.max(bottom, values[1] + cell.icon.height);
        }
        board.territoryCount = 42;
        GameUtils.setSize((short) right, (short) bottom, board.background);
        for (int c = 0; c < 6; c++) {
            // values[1] is the cell count, and the ids follow from index 2: {5, 4, 10, 11, 12, 13}
            // is a bonus of 5 over cells 10 to 13.
            int[] values = ((Buffer) GameLogic.fetchElement(212 + c, layer)).intData;
            Continent continent = new Continent();
            continent.bonus = values[0];
            continent.territoryCount = values[1];
            continent.territoryIds = new int[values[1]];
            System.arraycopy(values, 2, continent.territoryIds, 0, values[1]);
            continent.map = board.cells;
            board.continents[c] = continent;
            Actor first = board.cells[continent.territoryIds[0]].icon;
            // The bonus label sits 12 above the icon of the continent's first listed cell, so
            // every continent needs at least one cell.
            board.hudItems[c] = boardActor(first.x, first.y - 12, null, board);
            board.hudItems[c].font = font;
            GameUtils.setText(new Buffer(continent.bonus, 0), board.hudItems[c]);
        }
        board.continentCount = 6;
        for (int i = 0; i < 6; i++) {
            board.markers[i] = boardActor(0, 0, null, board);
            GameUtils.setHidden(true, board.markers[i]);
        }
        // The centre stays half a view from each edge: a 240-wide view over a 600-wide board gives
        // minX 120 and maxX 480, and a board narrower than the view gives maxX equal to minX, so
        // it cannot scroll.
        board.minX = board.width / 2;
        board.minY = board.height / 2;
        board.maxX = Math.max(board.minX, right - board.minX);
        board.maxY = Math.max(board.minY, bottom - board.minY);
        board.posX = board.minX;
        board.posY = board.minY;
        // A page is one view width.
        board.pageWidth = board.width;
        GameLogic.setParent(parent, board);
    }

    /**
     * Shared builder for cell, continent and marker actors: each gets board.world, the given
     * animation (null for text or marker actors), frame 0, and the board as its parent.
     */
    public static Actor boardActor(int x, int y, Animation animation, MapView board) {
        Actor actor = new Actor(0);
        actor.world = board.world;
        actor.animation = animation;
        GameLogic.setPosition((short) x, (short) y, actor);
        GameLogic.setFrame(0, actor);
        GameLogic.setParent(board, actor);
        return actor;
    }

    // Product mode follows the MG_Impl variant, the licensed names are the first text of the
    // menu texts; on exit the first product with a category URI is opened.
    public void setCategoryUrl() {
        ProductHolder products = new ProductHolder();
        products.config = new ConfigBlock();
        products.config.layer = GameUtils.loadResource(-2146500583);
        // The mode comes from matching MG_Impl against the four variant texts.
        GameLogic.setProductMode(GameLogic.lookupValue(new TextMatcher()), products);
        Category category = new Category();
        // Mode 0 skips the loop, which leaves openUrlOnExit false.
        for (int i = 0; products.mode != 0 && i < products.productCount; i++) {
            Buffer name = products.products[i];
            if (GameLogic.isCategoryUri(name, category)) {
                openUrlOnExit = true;
                // The URL is the app property whose key concat builds from the product name and
                // MG_CATURI_.
                exitUrl = GameUtils.toJavaString(GameLogic.getAppProperty(GameLogic.concat(name, GameLogic.fromString("MG_CATURI_"))));
                // The search stops at the first match; later products are ignored.
                return;
            }
        }
    }
}
