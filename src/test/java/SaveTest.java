/*
 * Tests saving through the MIDP record store. A Reader wraps a Cursor named after a store and laid
 * out by risk.SAVE_LAYOUT; updateSlot(1, ...) writes its entries and updateSlot(0, ...) reads them
 * back. The tests check the version counter, the restored settings and battle fields, and that a
 * missing or unmarked store leaves the reader unavailable.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Save and load through the record store.
public class SaveTest {
    /**
     * Each call builds a fresh reader over the named store, so a second call sees only what was
     * written to the store and not the first reader's memory.
     */
    static Reader slot(String name) {
        return new Reader(new Cursor(GameLogic.fromString(name), risk.SAVE_LAYOUT));
    }

    @Test
    public void settingsRoundTripThroughTheStore() {
        Emu.pause();
        Screen world = GameLogic.game.root.world;
        SlotPair pair = world.slotPair;
        int selection = world.selector.selection;
        short status = world.status.value;
        try {
            int version = pair.current.cursor.version;
            world.selector.selection = 77;
            world.status.value = 5;
            // updatePair(1) saves the settings and raises the cursor version by one. The values
            // are then zeroed and the cursor reset, so the load in updatePair(0) must bring 77 and
            // 5 back from the store.
            GameLogic.updatePair(1, pair);
            assertEquals(version + 1, pair.current.cursor.version);
            world.selector.selection = 0;
            world.status.value = 0;
            GameLogic.resetAll(pair.current.cursor);
            GameLogic.updateSlot(0, pair.current);
            GameLogic.updatePair(0, pair);
            assertEquals(77, world.selector.selection);
            assertEquals(5, world.status.value);
            assertEquals(version + 1, pair.current.version);
            assertEquals(3, world.palette.mode);
        } finally {
            world.selector.selection = selection;
            world.status.value = status;
            Emu.resume();
        }
    }

    @Test
    public void savedGameLoadsAndBadStoresLoadNothing() throws Exception {
        Emu.start();
        Reader r = slot("risktest");
        RecordEntry e = GameUtils.getEntry(2, r.cursor);
        // The three ints go into entry 2 in the order readBattleState reads them back: playTime,
        // then mode, then state.
        GameUtils.writeInt(1234, e);
        GameUtils.writeInt(2, e);
        GameUtils.writeInt(13, e);
        GameLogic.toggleFlag(true, e);
        GameLogic.updateSlot(1, r);
        Reader loaded = slot("risktest");
        GameLogic.updateSlot(0, loaded);
        assertTrue(loaded.available);
        assertEquals(1, loaded.version);
        Battle b = new Battle();
        GameLogic.readBattleState(loaded, b);
        assertEquals(1234, b.playTime);
        assertEquals(2, b.mode);
        assertEquals(13, b.state);
        // a missing store leaves the entries as they are
        Reader missing = slot("nostore");
        missing.cursor.entries[0].data[0] = 9;
        GameLogic.toggleFlag(true, missing.cursor.entries[0]);
        GameLogic.updateSlot(0, missing);
        assertEquals(9, missing.cursor.entries[0].data[0]);
        assertTrue(missing.cursor.entries[0].enabled);
        assertFalse(missing.available);
        // a store without the marker loads as empty
        RecordStore rs = RecordStore.openRecordStore("badstore", true);
        rs.addRecord(new byte[40], 0, 40);
        rs.closeRecordStore();
        Reader bad = slot("badstore");
        bad.cursor.entries[0].data[0] = 9;
        // Unlike the missing store, a store without the marker clears entry 0's data back to 0.
        GameLogic.toggleFlag(true, bad.cursor.entries[2]);
        GameLogic.updateSlot(0, bad);
        assertEquals(0, bad.cursor.entries[0].data[0]);
        assertFalse(bad.available);
        b.playTime = 5;
        GameLogic.readBattleState(bad, b);
        assertEquals("nothing read from an empty slot", 5, b.playTime);
    }
}
