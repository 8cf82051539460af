import static org.junit.Assert.*;

import org.junit.Test;

// Start and lifecycle.
public class StartTest {
    @Test
    public void startRunsTheLoadSequenceWithTheJadProperties() {
        // start returns the running midlet.
        risk app = Emu.start();
        Screen world = GameLogic.game.root.world;
        assertSame(app, GameLogic.game.midlet);
        assertTrue(app.startTime != -1);
        assertNull("load sequence done", world.step);
        // Force-Locale auto-fr: "au" names no locale and the host has none, so "fr" (3) is taken
        assertEquals(3, GameLogic.locale);
        assertEquals(3, world.palette.mode);
        // MG_Impl 1 picks variant 1
        assertEquals(1, GameLogic.detectImplementation(new TextMatcher()));
        // product mode 1: text.0 is licensed and listed; risk is the first product with a category URI
        assertTrue(app.openUrlOnExit);
        assertEquals("http://localhost/", app.exitUrl);
    }

    @Test
    public void hideAndShowPauseAndResumeTheSession() {
        risk app = Emu.start();
        Actor root = GameLogic.game.root;
        GameLogic.display.hideNotify();
        assertTrue(app.suspended);
        Emu.waitFor("hidden", 2000, () -> root.activated);
        // While hidden, the root's extent takes the scaled size.
        short[] scaled = GameUtils.scaleSize(root.width, root.height);
        assertEquals(scaled[0], root.extent[0]);
        assertFalse(root.world.battle.resumed);
        GameLogic.display.showNotify();
        assertFalse(app.suspended);
        // Showing again clears both activated and stopped.
        Emu.waitFor("shown", 2000, () -> !root.activated && !app.stopped);
    }

    @Test
    public void eventQueueKeepsRoomForControlEvents() {
        risk app = Emu.start();
        // holding the queue keeps the frame loop from taking the events
        synchronized (app.events) {
            app.eventCount = 0;
            for (int i = 0; i < 6; i++) {
                // Type 1 is a key press. Each event packs type << 48 | a << 32 | b << 16 | c, with
                // each part taken as 16 unsigned bits, so -1 becomes 0xffff.
                GameLogic.postEvent((short) 1, (short) -1, (short) 0, (short) 0, app);
            }
            assertEquals("key presses stop at 5", 5, app.eventCount);
            assertEquals(1L << 48 | 0xffffL << 32, app.events[0]);
            // Type 3 is a pointer event. Here -2 is packed as 0xfffe.
            GameLogic.postEvent((short) 3, (short) 7, (short) -2, (short) 2, app);
            GameLogic.postEvent((short) 3, (short) 7, (short) -2, (short) 2, app);
            assertEquals("pointer events stop at 6", 6, app.eventCount);
            assertEquals(3L << 48 | 7L << 32 | 0xfffeL << 16 | 2, app.events[5]);
            // Type 6 is a hide event.
            GameLogic.postEvent((short) 6, (short) 0, (short) 0, (short) 0, app);
            GameLogic.postEvent((short) 6, (short) 0, (short) 0, (short) 0, app);
            GameLogic.postEvent((short) 6, (short) 0, (short) 0, (short) 0, app);
            assertEquals("hide events stop at 8", 8, app.eventCount);
            // a start empties the queue and stops it: then only hide events get in
            GameLogic.postEvent((short) 5, (short) 0, (short) 0, (short) 0, app);
            assertTrue(app.stopped);
            assertEquals(1, app.eventCount);
            assertEquals(5L << 48, app.events[0]);
            GameLogic.postEvent((short) 1, (short) 50, (short) 0, (short) 0, app);
            assertEquals(1, app.eventCount);
        }
        // Once the lock is released, the frame loop runs the start event and empties the queue.
        Emu.waitFor("start event run", 2000, () -> !app.stopped && app.eventCount == 0);
    }
}
