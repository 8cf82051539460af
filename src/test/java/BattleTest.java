/*
 * Drives the running game through Emu: each test pauses the frame loop, sets Battle fields
 * directly, calls GameLogic handlers, and checks the resulting state, HUD texts and counts. Steps
 * that need frames to pass resume the loop, poll with Emu.waitFor, then pause again before reading
 * objects. Every test ends in Emu.newGame, which resets the battle and lets the loop run on, so no
 * test's state leaks into the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// Battle dialogs and the army slider; the rules.
public class BattleTest {
    @Test
    public void dialogOverlayOpensAndClosesOnConfirm() {
        // Pausing first stops the frame loop from changing state while the test sets it up.
        Battle b = Emu.pause();
        Input input = b.view.input;
        // Detail-panel element 6 is the overlay; its width and height show how far it has opened.
        Actor overlay = Emu.dialog(6);
        try {
            b.state = 18;
            // From state 18, action 20 is handled, moves to state 14 and sets the input stage to
            // 1. Growing the overlay takes frames, so the loop runs until stage 2.
            assertTrue(GameLogic.handleAction(20, input));
            assertEquals(14, b.state);
            assertEquals(1, input.stage);
            Emu.resume();
            Emu.waitFor("overlay open", 3000, () -> input.stage == 2);
            assertEquals(320, overlay.width);
            assertEquals(320, overlay.height);
            Emu.pause();
            // With the overlay open, action 4 is not handled, while action 12 moves to state 10;
            // the loop then shrinks the overlay back to zero at stage 0.
            assertFalse("other keys leave it open", GameLogic.handleAction(4, input));
            assertTrue(GameLogic.handleAction(12, input));
            assertEquals(10, b.state);
            Emu.resume();
            Emu.waitFor("overlay shut", 3000, () -> input.stage == 0);
            assertEquals(0, overlay.width);
            assertEquals(0, overlay.height);
        } finally {
            // The loop is paused before the reset so that frames do not run while newGame rewrites
            // the battle; newGame resumes it.
            Emu.pause();
            Emu.newGame();
        }
    }

    @Test
    public void fireOnTheLoadedGameDialogsReachesClaiming() {
        Battle b = Emu.pause();
        risk app = GameLogic.app;
        GameCanvas d = GameLogic.display;
        try {
            b.state = 10;
            // Real FIRE key events only take effect while frames run, so the loop is resumed
            // before they are sent.
            Emu.resume();
            d.keyPressed(d.getKeyCode(Canvas.FIRE));
            d.keyReleased(d.getKeyCode(Canvas.FIRE));
            Emu.waitFor("state 7 shown", 3000, () -> app.shownState == 7);
            Emu.pause();
            // The label is element 17 plus the active player's faction in the battle's layer. The
            // expected text wraps it in fixed pieces, so a wrong faction or a wrong order fails
            // here.
            String label = GameUtils.toJavaString((Buffer) GameLogic.fetchElement(17 + b.faction[b.activeIndex],
                    GameUtils.getLayer(b)));
            assertEquals("the active player's label", "hud.31" + label + "hud.98hud.30",
                    Emu.text(Emu.hud(184).children[0]));
            assertTrue("the body shows in the info box", Emu.hud(184).visible && !Emu.hud(185).visible);
            Emu.resume();
            // A second FIRE press and release moves on from state 7 to state 4.
            d.keyPressed(d.getKeyCode(Canvas.FIRE));
            d.keyReleased(d.getKeyCode(Canvas.FIRE));
            Emu.waitFor("state 4 shown", 3000, () -> app.shownState == 4);
        } finally {
            Emu.pause();
            Emu.newGame();
        }
    }

    @Test
    public void armySliderStaysWithinItsLimits() {
        Battle b = Emu.pause();
        Input input = b.view.input;
        try {
            // Source cell 5 holds 5 armies and destination 6 holds 1, with the slider at 1.
            b.state = 37;
            b.sourceCell = 5;
            b.destination = 6;
            b.armies[5] = 5;
            b.armies[6] = 1;
            b.sliderValue = 1;
            // Action 4 raises the slider by one, to 2, and the two HUD counts follow it (3 and 2).
            GameLogic.handleAction(4, input);
            assertEquals(2, b.sliderValue);
            assertEquals("3", Emu.text(Emu.hud(167)));
            assertEquals("2", Emu.text(Emu.hud(165)));
            // Action 1 jumps to the top, 4, which is the source's 5 armies less one. Action 13 at
            // the top and action 11 at the bottom leave the value unchanged, and action 2 drops it
            // to 1.
            GameLogic.handleAction(1, input);
            assertEquals("jump to all but one", 4, b.sliderValue);
            GameLogic.handleAction(13, input);
            assertEquals(4, b.sliderValue);
            GameLogic.handleAction(2, input);
            assertEquals(1, b.sliderValue);
            GameLogic.handleAction(11, input);
            assertEquals(1, b.sliderValue);
            // The slider goes back to 2, and action 20 moves those 2 armies: cell 5 keeps 5 − 2 =
            // 3, cell 6 gets 1 + 2 = 3, and the state becomes 26.
            GameLogic.handleAction(4, input);
            assertTrue(GameLogic.handleAction(20, input));
            assertEquals(26, b.state);
            assertEquals(3, b.armies[5]);
            assertEquals(3, b.armies[6]);
            // after a conquest the lower bound is the number of attack dice (here 2)
            b.state = 25;
            b.armies[5] = 5;
            b.attackDice[0] = 6;
            b.attackDice[1] = 3;
            // A third die of -1 leaves two dice counted.
            b.attackDice[2] = -1;
            b.sliderValue = 3;
            // Action 15 lowers the slider from 3 to 2, and action 3 cannot take it below 2.
            GameLogic.handleAction(15, input);
            assertEquals(2, b.sliderValue);
            GameLogic.handleAction(3, input);
            assertEquals(2, b.sliderValue);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void cardTradesPayOnTheSchedule() {
        Battle b = Emu.pause();
        try {
            int[] pays = { 4, 6, 8, 10, 12, 15, 20, 25 };
            int points = b.armiesToPlace[b.currentPlayer];
            for (int i = 0; i < pays.length; i++) {
                // Each trade sets tradeBonus to the scheduled value and nextTradeBonus to the one
                // after, which is 30 after the eighth trade.
                GameLogic.advanceCardTrade(b);
                assertEquals(pays[i], b.tradeBonus);
                assertEquals(i < 7 ? pays[i + 1] : 30, b.nextTradeBonus);
                points += pays[i];
            }
            // Each bonus is also added to the current player's armies to place, 100 in total over
            // the eight trades.
            assertEquals(points, b.armiesToPlace[b.currentPlayer]);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void handSortingDiscardAndCounts() {
        Battle b = Emu.pause();
        int p = b.currentPlayer;
        try {
            short[] hand = { 1, 4, 2, 3 };
            // Only the first four of the hand's nine slots are filled.
            System.arraycopy(hand, 0, b.cards[p], 0, 4);
            b.cardCounts[p] = 4;
            // no card named: the first card that is not a wild one goes
            GameLogic.removeCard((short) 0, b);
            // The three cards left are stored high to low, with zeros filling the free slots.
            assertArrayEquals(new short[] { 4, 3, 2, 0, 0, 0, 0, 0, 0 }, b.cards[p]);
            assertEquals(3, b.cardCounts[p]);
            GameLogic.removeCard((short) 4, b);
            assertArrayEquals(new short[] { 3, 2, 0, 0, 0, 0, 0, 0, 0 }, b.cards[p]);
            // After removing card 4, the hand 3, 2 holds one card 2 and no card 4.
            assertEquals(1, GameLogic.countCards((short) 2, b));
            assertEquals(0, GameLogic.countCards((short) 4, b));
            // a lone wild card at the end is taken only when nothing follows it
            b.cards[p][0] = 4;
            b.cards[p][1] = 0;
            b.cardCounts[p] = 1;
            GameLogic.removeCard((short) 0, b);
            assertEquals(0, b.cardCounts[p]);
            b.cards[p][0] = 3;
            b.cards[p][1] = 2;
            b.cardCounts[p] = 2;
            // discardCards appends the discarding player's hand to the deck at deckSize, putting 3
            // and 2 at 42 and 43, and empties the hand.
            b.deckSize = 42;
            b.discardingPlayer = p;
            GameLogic.discardCards(b);
            assertEquals(0, b.cardCounts[p]);
            assertEquals(0, b.cards[p][0]);
            assertEquals(3, b.deck[42]);
            assertEquals(2, b.deck[43]);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void continentCaptureNeedsEveryCell() {
        Battle b = Emu.pause();
        MapView board = b.view.world;
        try {
            Continent c = board.continents[1];
            for (int i = 0; i < c.territoryCount; i++) {
                // Player 1 is given every territory of continent 1.
                b.owners[c.territoryIds[i]] = 1;
            }
            b.attacker = 1;
            b.capturedTerritory = c.territoryIds[0];
            b.capturedBonus = -1;
            // The captured cell lies in the continent, so attacker 1 completes it and
            // capturedBonus takes the continent's bonus. For attacker 2, or with one territory
            // handed to player 2, the check fails.
            assertTrue(GameLogic.checkContinentCapture(b));
            assertEquals(c.bonus, b.capturedBonus);
            b.attacker = 2;
            assertFalse(GameLogic.checkContinentCapture(b));
            b.attacker = 1;
            b.owners[c.territoryIds[c.territoryCount - 1]] = 2;
            assertFalse(GameLogic.checkContinentCapture(b));
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void claimingACellPassesTheTurnToTheComputer() {
        Battle b = Emu.pause();
        MapView board = b.view.world;
        try {
            b.state = 4;
            b.players[1].active = false;
            b.players[2].automatic = true;
            Cell cell = board.cells[8];
            // Centring cell 8 makes action 20 act on it.
            Emu.centre(cell, board);
            int points = b.armiesToPlace[0];
            assertTrue(GameLogic.handleMove(20, board));
            // Claiming gives player 0 the cell with one army, costs one army to place, opens the
            // cell, shows its marker and records it as player 0's last cell.
            assertEquals(0, b.owners[8]);
            assertEquals(1, b.armies[8]);
            assertEquals(points - 1, b.armiesToPlace[0]);
            assertTrue(cell.opened);
            assertTrue(cell.marker.visible);
            assertEquals(8, b.lastCell[0]);
            // player 1 is out, so player 2, a computer, plans to claim a free cell
            assertEquals(2, b.currentPlayer);
            int pick = b.selection.selectedCell;
            assertTrue(pick >= 0 && pick != 8 && b.owners[pick] == -1);
            // a computer's turn takes no moves from the keys, only a confirm
            assertFalse(GameLogic.handleMove(1, board));
        } finally {
            Emu.newGame();
        }
    }
}
