/*
 * Sets up a known ownership layout on the paused game and drives map selection through handleMove,
 * setSelection and markConnected, and board motion through stepActor and updateScrollSnap. Each
 * test checks the board's cells, markers, velocities and scroll fields, then restores a new game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Map selection; board view motion.
public class BoardTest {
    // Player 0 holds 0, 1, 2 and 9 (a chain), player 1 holds 7 and 8; the rest is free.
    static Battle chain() {
        Battle b = Emu.pause();
        for (int i = 0; i < 42; i++) {
            // Every one of the 42 cells is first freed (-1), so only the chain and player 1's two
            // cells are owned.
            b.owners[i] = -1;
        }
        for (int c : new int[] { 0, 1, 2, 9 }) {
            b.owners[c] = 0;
            // Chain cells get 3 armies each, more than the single army that stays home.
            b.armies[c] = 3;
        }
        b.owners[7] = b.owners[8] = 1;
        return b;
    }

    @Test
    public void fortifySelectsAConnectedPairWithKeys() {
        Battle b = chain();
        MapView board = b.view.world;
        Cell[] cells = board.cells;
        try {
            b.state = 36;
            // The timer is zeroed, so its reset to 20000 shows that the selection restarted it.
            board.timer.remaining = 0;
            Emu.centre(cells[1], board);
            // Confirming cell 1 in state 36 makes it the origin and marks exactly the cells
            // reachable through player 0's own cells: 0, 1, 2 and 9.
            assertTrue(GameLogic.handleMove(20, board));
            assertSame(cells[1], board.origin);
            assertEquals(1, b.cursorCell);
            assertEquals(20000, board.timer.remaining);
            for (int c = 0; c < 42; c++) {
                assertEquals("marked " + c, c == 0 || c == 1 || c == 2 || c == 9, cells[c].marked);
            }
            // link markers show toward own cells: 1 links 2 (slot 2) and 0 (slot 5), not 8 and 7
            assertTrue(board.markers[2].visible);
            assertFalse(board.markers[3].visible);
            assertFalse(board.markers[4].visible);
            assertTrue(board.markers[5].visible);
            // Action 1 sets a vertical velocity of 7. Action 4 sets a horizontal velocity of -7
            // and clears the vertical one, so only one direction moves at a time.
            assertTrue(GameLogic.handleMove(1, board));
            assertEquals(7, board.velocityY);
            assertTrue(GameLogic.handleMove(4, board));
            assertEquals(-7, board.velocityX);
            assertEquals(0, board.velocityY);
            Actor root = GameLogic.game.root;
            // Pressing selection 1 restarts the vertical motion at 7.
            GameLogic.setSelection(1, false, root);
            assertEquals(7, board.velocityY);
            GameLogic.setSelection(1, true, root);
            assertEquals("the release stops the board", 0, board.velocityY);
            Emu.centre(cells[9], board);
            // Confirming a marked cell makes it the cursor and records the pair as origin 1 and
            // destination 9.
            assertTrue(GameLogic.handleMove(20, board));
            assertSame(cells[9], board.cursor);
            assertEquals(9, b.cursorTarget);
            assertEquals(1, b.origin);
            assertEquals(9, b.destination);
            // confirming the origin again drops the selection
            Emu.centre(cells[1], board);
            assertTrue(GameLogic.handleMove(20, board));
            assertNull(board.origin);
            assertNull(board.cursor);
            assertEquals(-1, b.cursorCell);
            assertEquals(-1, b.cursorTarget);
            assertFalse(cells[9].marked);
            assertFalse(board.markers[2].visible);
            // With no selection left, action 5 moves to state 42.
            assertTrue(GameLogic.handleMove(5, board));
            assertEquals(42, b.state);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void attackStartsFromAnOwnCellWithArmiesAndAnEnemyNeighbour() {
        Battle b = chain();
        MapView board = b.view.world;
        Cell cell = board.cells[1];
        try {
            b.state = 21;
            int neighbour = -1;
            // Negative links are empty slots. Every real neighbour of cell 1 becomes player 0's,
            // and the last one is kept for the enemy case.
            for (int i = 0; i < cell.neighborCount; i++) {
                if (cell.links[i] >= 0) {
                    b.owners[neighbour = cell.links[i]] = 0;
                }
            }
            Emu.centre(cell, board);
            // Without an enemy neighbour the confirm is still handled, but no origin is set.
            assertTrue(GameLogic.handleMove(20, board));
            assertNull("no enemy neighbour", board.origin);
            // The kept neighbour turns hostile, yet a single army at cell 1 still blocks the
            // attack. With 3 armies the cell becomes the origin and the enemy neighbour is
            // highlighted.
            b.owners[neighbour] = 1;
            b.armies[1] = 1;
            GameLogic.handleMove(20, board);
            assertNull("one army stays home", board.origin);
            b.armies[1] = 3;
            GameLogic.handleMove(20, board);
            assertSame(cell, board.origin);
            assertTrue(board.cells[neighbour].highlighted);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void connectedTerritories() {
        Battle b = chain();
        Cell[] cells = b.view.world.cells;
        try {
            // From cell 0, target 9 is reached along the chain and the whole chain is marked.
            assertTrue(GameLogic.markConnected(9, true, cells[0]));
            for (int c = 0; c < 42; c++) {
                assertEquals("marked " + c, c == 0 || c == 1 || c == 2 || c == 9, cells[c].marked);
            }
            // a target bordering the chain counts as reached, whoever holds it
            assertTrue(GameLogic.markConnected(16, true, cells[0]));
            // Target 14 is not reached, and with false passed, cell 9 ends unmarked.
            assertFalse(GameLogic.markConnected(14, false, cells[0]));
            assertFalse(cells[9].marked);
            // a start cell without an own neighbour reaches nothing, not even its neighbours
            b.owners[2] = 1;
            assertFalse(GameLogic.markConnected(16, true, cells[9]));
            assertFalse(cells[9].marked);
            // Cell 7 is reached from cell 0, while cell 9, now cut off, stays unmarked.
            assertTrue(GameLogic.markConnected(7, true, cells[0]));
            assertFalse(cells[9].marked);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void boardScrollsClampsBobsAndSnaps() {
        Battle b = Emu.pause();
        MapView board = b.view.world;
        Actor icon = board.cells[0].icon;
        try {
            // a scroll moves at most 28 a frame while the player is active, and lands exactly
            board.posX = board.minX;
            board.scrolling = true;
            board.scrollX = -30;
            short x = icon.x;
            GameLogic.stepActor(40, board);
            assertEquals(x - 28, icon.x);
            assertEquals(board.minX + 28, board.posX);
            assertTrue(board.scrolling);
            GameLogic.stepActor(40, board);
            assertEquals(x - 30, icon.x);
            assertFalse(board.scrolling);
            assertEquals(icon.x, board.cells[0].label.x);
            // past the right edge the view is put back
            board.posX = board.maxX + 5;
            x = icon.x;
            GameLogic.stepActor(40, board);
            assertEquals(board.maxX, board.posX);
            assertEquals(x + 5, icon.x);
            // markers bob: direction 3 moves on x, direction 1 up; the offset swings back at 2
            board.directions[0] = 3;
            board.directions[1] = 1;
            board.offset = 1;
            board.step = 1;
            Actor m0 = board.markers[0], m1 = board.markers[1];
            short x0 = m0.x, y0 = m0.y, x1 = m1.x, y1 = m1.y;
            // Offset 1 with step 1: marker 0 moves right one pixel and marker 1 moves up one. The
            // step then reverses to -1, while the offset ends at 1.
            GameLogic.stepActor(40, board);
            assertEquals(x0 + 1, m0.x);
            assertEquals(y0, m0.y);
            assertEquals(x1, m1.x);
            assertEquals(y1 - 1, m1.y);
            assertEquals(1, board.offset);
            assertEquals(-1, board.step);
            // released left of the page: scroll on to the next page
            board.offset = -10;
            board.dragDelta = -3;
            // With offset -10 and a leftward drag, scrollX becomes the rest of a page, −pageWidth
            // + 10, and the drag and offset are cleared.
            GameLogic.updateScrollSnap(true, board);
            assertTrue(board.scrolling);
            assertEquals(-board.pageWidth + 10, board.scrollX);
            assertEquals(0, board.dragDelta);
            assertEquals(0, board.offset);
        } finally {
            Emu.newGame();
        }
    }
}
