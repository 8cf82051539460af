/*
 * Tests key handling from the canvas through the running frame loop to a test list actor, and also
 * checks mapKeyAction and setSelection directly. The list is built while the emulator is paused,
 * so the loop never sees it half attached, and the emulator is then resumed so that queued events
 * get handled. Because the loop handles events asynchronously, the test polls with Emu.waitFor
 * instead of asserting at once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// Key input, from the canvas through the event queue and the actor tree.
public class KeyTest {
    @Test
    public void keysMoveTheListSelectionAndPressItsButton() {
        Emu.pause();
        Actor root = GameLogic.game.root;
        Actor list = new Actor(0);
        // The three children go both into the children array and through setParent, so the list
        // can reach them by index and through the tree links.
        list.type = 5;
        list.mode = 4; // pressed buttons stay down until the key is released
        list.childCount = 3;
        list.children = new Actor[3];
        for (int i = 0; i < 3; i++) {
            list.children[i] = new Actor(0);
            GameLogic.setParent(list, list.children[i]);
        }
        GameLogic.setParent(root, list);
        // Pointing the root's target at the list routes key actions to it. The finally block
        // resets the target, the remap and the list's parent so that later tests get the plain
        // root back.
        root.target = list;
        root.keyRemap[20] = 5; // the fire key acts as the select key
        Emu.resume();
        try {
            GameCanvas d = GameLogic.display;
            d.keyPressed(d.getKeyCode(Canvas.DOWN));
            d.keyReleased(d.getKeyCode(Canvas.DOWN));
            // A down press and release moves selectedIndex from 0 to 1, and root.current drops
            // back to 0 once no key is held.
            Emu.waitFor("selection moved down", 2000, () -> list.selectedIndex == 1 && root.current == 0);
            assertSame(list.children[1], list.focused);
            assertSame(list.children[1], list.selection);
            d.keyPressed(d.getKeyCode(Canvas.FIRE));
            Emu.waitFor("button pressed", 2000, () -> list.children[1].pressed);
            assertFalse(list.children[0].pressed);
            d.keyReleased(d.getKeyCode(Canvas.FIRE));
            Emu.waitFor("button released", 2000, () -> !list.children[1].pressed && root.current == 0);
        } finally {
            Emu.pause();
            root.target = root;
            root.keyRemap[20] = 0;
            GameLogic.setParent(null, list);
            Emu.resume();
        }
    }

    @Test
    public void keyMappingRemapAndHeldKeys() {
        Emu.start();
        GameCanvas d = GameLogic.display;
        // Special codes map to fixed actions: -5 gives 20, and -6 and -7 give 26 and 27. '0' gives
        // 7 and '9' gives 16, while unknown codes such as -10, 0 or 1000 give 0.
        assertEquals(1, GameLogic.mapKeyAction(-9996, d));
        assertEquals(4, GameLogic.mapKeyAction(-9999, d));
        assertEquals(20, GameLogic.mapKeyAction(-5, d));
        assertEquals(26, GameLogic.mapKeyAction(-6, d));
        assertEquals(27, GameLogic.mapKeyAction(-7, d));
        assertEquals(17, GameLogic.mapKeyAction('*', d));
        assertEquals(18, GameLogic.mapKeyAction('#', d));
        assertEquals(7, GameLogic.mapKeyAction('0', d));
        assertEquals(16, GameLogic.mapKeyAction('9', d));
        assertEquals(0, GameLogic.mapKeyAction(-10, d));
        assertEquals(0, GameLogic.mapKeyAction(0, d));
        assertEquals(1, GameLogic.mapKeyAction(d.getKeyCode(Canvas.UP), d));
        assertEquals(2, GameLogic.mapKeyAction(d.getKeyCode(Canvas.DOWN), d));
        assertEquals(3, GameLogic.mapKeyAction(d.getKeyCode(Canvas.LEFT), d));
        assertEquals(4, GameLogic.mapKeyAction(d.getKeyCode(Canvas.RIGHT), d));
        assertEquals(0, GameLogic.mapKeyAction(1000, d));

        Battle b = Emu.pause();
        Actor root = GameLogic.game.root;
        try {
            // Key 0 is not taken, so setSelection returns false and nothing changes.
            assertFalse(GameLogic.setSelection(0, false, root));
            // key 8 remapped to the confirm key: no actor takes it, the battle's first dialog does
            root.keyRemap[8] = 20;
            assertTrue(GameLogic.setSelection(8, false, root));
            assertEquals(8, root.current);
            assertEquals(1, b.state);
            // a second key while one is held only releases the held one
            GameLogic.setSelection(9, false, root);
            assertEquals(0, root.current);
            // releasing another key releases the held one
            GameLogic.setSelection(10, false, root);
            GameLogic.setSelection(11, true, root);
            assertEquals(0, root.current);
        } finally {
            root.keyRemap[8] = 0;
            Emu.newGame();
        }
    }
}
