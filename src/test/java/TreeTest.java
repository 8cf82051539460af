/*
 * Tests the actor tree with the emulator paused. setParent links children into a sibling list,
 * marks them active once the chain reaches the root, and unlinks them when given a null parent.
 * Bounds, offsets and positions then combine into absolute coordinates. The finally blocks detach
 * the test actors and reset the root's color.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The actor tree and layout.
public class TreeTest {
    @Test
    public void parentsOrderChildrenAndPlaceThem() {
        Emu.pause();
        Actor root = GameLogic.game.root;
        Actor box = new Actor(0);
        Actor a = new Actor(0), c = new Actor(0), d = new Actor(0);
        try {
            GameLogic.setParent(box, a);
            GameLogic.setParent(box, c);
            GameLogic.setParent(box, d);
            assertFalse("not on the root yet", a.active);
            GameLogic.setParent(root, box);
            assertTrue(box.active && a.active && d.active);
            GameLogic.setParent(box, a); // again: to the end
            assertSame(c, box.firstChild);
            assertSame(d, c.nextSibling);
            assertSame(a, box.lastChild);
            assertNull(a.nextSibling);
            // Removing the last child makes d the new last child with no next sibling, and it also
            // deactivates a.
            GameLogic.setParent(null, a);
            assertSame(d, box.lastChild);
            assertNull(d.nextSibling);
            assertFalse(a.active);
            GameLogic.setParent(null, c);
            assertSame(d, box.firstChild);
            GameLogic.setBounds((short) 10, (short) 20, (short) 50, (short) 40, box);
            GameLogic.offsetBy((short) 4, (short) 6, box);
            GameLogic.setPosition((short) 3, (short) 5, d);
            // Absolute X adds the box's x of 10 and d's x of 3, then subtracts the box's offset of
            // 4, giving 9. Y likewise gives 20 + 5 - 6 = 19.
            assertEquals(10 + 3 - 4, GameLogic.absoluteX(d));
            assertEquals(20 + 5 - 6, GameLogic.absoluteY(d));
        } finally {
            GameLogic.setParent(null, box);
            Emu.resume();
        }
    }

    @Test
    public void lastVisibleChildIsTheOneTheFilterNames() {
        Actor widget = new Actor(0), a = new Actor(0), b = new Actor(0);
        widget.children = new Actor[] { a, b };
        widget.childCount = 2;
        a.parent = b.parent = widget;
        a.visible = b.visible = true;
        // Even though b is visible after a, the child named by the filter, a, is returned.
        widget.filter = a;
        assertSame(a, GameLogic.findLastVisibleChild(widget));
    }

    @Test
    public void theRootTakesAllThreeColorComponents() {
        Emu.pause();
        Actor root = GameLogic.game.root;
        try {
            GameLogic.setColor(new short[] { 1, 2, 3 }, root);
            assertArrayEquals(new short[] { 1, 2, 3 }, root.color);
        } finally {
            GameLogic.setColor(new short[3], root);
            Emu.resume();
        }
    }
}
