import static org.junit.Assert.assertTrue;

// Starts the real MIDlet once per JVM under MicroEmulator's headless host; tests drive it and
// read its objects. ZExitTest ends it, so it runs last (surefire runOrder alphabetical).
public class Emu {
    public interface Cond {
        boolean ok();
    }

    /**
     * The emulator can start only once per JVM, so the flag and synchronized keep later calls from
     * starting it again.
     */
    static boolean started;

    public static synchronized risk start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "src/test/resources/test.jad", "risk" });
        }
        // Startup gets 20 seconds; later calls return at once, because the battle screen is
        // already up.
        waitFor("battle screen", 20000, () -> GameLogic.app != null && GameLogic.app.battleScreen != null
                && GameLogic.app.shownState >= 0);
        return GameLogic.app;
    }

    public static void waitFor(String what, long ms, Cond c) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition already true never fails,
        // and it is polled every 20 ms.
        while (!c.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Holds the frame loop so that a test changes the program's objects alone.
    public static Battle pause() {
        start().suspended = true;
        // The sleep gives a frame already under way time to end before the test touches state.
        sleep(150);
        return GameLogic.game.root.world.battle;
    }

    public static void resume() {
        GameLogic.app.suspended = false;
    }

    // Back to a new game on the first screen, as the start leaves it, then the loop runs on.
    public static void newGame() {
        Battle b = GameLogic.game.root.world.battle;
        // Tests set players to automatic; all 6 are cleared so that no computer turn leaks into
        // the next test.
        for (int i = 0; i < 6; i++) {
            b.players[i].automatic = false;
        }
        GameUtils.reset(b);
        b.state = 2;
        MapView board = b.view.world;
        for (int i = 0; i < 42; i++) {
            Cell c = board.cells[i];
            c.opened = c.marked = c.highlighted = false;
        }
        board.origin = board.cursor = null;
        GameLogic.setScrollVelocity(false, 0, 0, board);
        board.scrollX = board.scrollY = 0;
        board.offset = board.step = 0;
        GameUtils.refreshBattle(b);
        resume();
    }

    public static Actor hud(int n) {
        return (Actor) GameLogic.fetchElement(n, GameLogic.game.root.world.battle.listPanel.layer);
    }

    public static Actor dialog(int n) {
        return (Actor) GameLogic.fetchElement(n, GameLogic.game.root.world.battle.detailPanel.layer);
    }

    public static String text(Actor a) {
        return a.text == null ? null : GameUtils.toJavaString(a.text);
    }

    // Scrolls the board so that the cell's icon lies under the centre of the view.
    public static void centre(Cell cell, MapView board) {
        Actor icon = cell.icon;
        // The scroll moves the icon's centre to the view's centre: with a view 240 wide, x 300 and
        // width 32, dx = 120 - 300 - 16 = -196.
        GameLogic.scrollBy((short) (board.view.width / 2 - icon.x - icon.width / 2),
                (short) (board.view.height / 2 - icon.y - icon.height / 2), board);
    }
}
