/*
 * pauseApp marks the app as exiting, saves the settings once and clears the entry's dirty flag.
 * After the frame loop ends, a hide notification adds one queued event that stays in the queue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Exit: ends the program, so this class runs last.
public class ZExitTest {
    @Test
    public void pauseAppSavesTheSettingsAndExits() {
        risk app = Emu.start();
        Cursor saved = GameLogic.game.root.world.slotPair.current.cursor;
        int version = saved.version;
        GameLogic.game.root.world.selector.selection = 3;
        app.pauseApp();
        assertTrue(app.exiting);
        assertEquals("settings written once", version + 1, saved.version);
        assertFalse(saved.entries[1].dirty);
        // the frame loop ends
        Emu.sleep(200);
        int count = app.eventCount;
        GameLogic.display.hideNotify();
        Emu.sleep(200);
        assertEquals(count + 1, app.eventCount);
    }
}
