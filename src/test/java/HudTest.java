/*
 * Drives the HUD builders directly on a paused battle, then reads HUD and dialog actors back
 * through Emu to check their labels and visibility for each battle state. Each test changes the
 * battle's state, counts or card slots, so each one restores the game with Emu.newGame in its
 * finally block.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The battle HUD.
public class HudTest {
    @Test
    public void hudFollowsTurnArmiesCardsAndPhase() {
        Battle b = Emu.pause();
        Input input = b.view.input;
        int p = b.currentPlayer;
        try {
            b.state = 36;
            b.armiesToPlace[p] = 7;
            b.cardCounts[p] = 3;
            // In state 36 with 7 armies and 3 cards, the roster, turn panel and slot count show 7
            // and 3 and the charge dialog, and they show hud 176 rather than 174 or 175.
            GameLogic.buildRoster(input);
            GameLogic.buildTurnPanel(input);
            GameLogic.showSlotCount(input);
            assertEquals("7", Emu.text(Emu.hud(214)));
            assertTrue("charge shown", Emu.dialog(12).visible);
            assertEquals("3", Emu.text(Emu.hud(146)));
            assertTrue(Emu.hud(176).visible);
            assertFalse(Emu.hud(174).visible);
            assertFalse(Emu.hud(175).visible);
            GameLogic.updateHud(GameLogic.fromString("msg"), input);
            assertEquals("msg", Emu.text(Emu.hud(196)));
            assertFalse(Emu.hud(195).visible);
            b.state = 4;
            b.armiesToPlace[p] = 0;
            GameLogic.buildRoster(input);
            GameLogic.buildTurnPanel(input);
            assertEquals("0", Emu.text(Emu.hud(214)));
            assertFalse("charge hidden", Emu.dialog(12).visible);
            assertTrue(Emu.hud(174).visible);
            assertFalse(Emu.hud(176).visible);
            GameLogic.updateHud(GameLogic.fromString("other"), input);
            assertEquals("claiming keeps the text", "msg", Emu.text(Emu.hud(196)));
            // A slot value of -1 hides hud 241, and a value of 2 shows it again.
            b.cardSlots[1] = -1;
            GameLogic.updateCardSlot(1, null);
            assertFalse(Emu.hud(241).visible);
            b.cardSlots[1] = 2;
            GameLogic.updateCardSlot(1, null);
            assertTrue(Emu.hud(241).visible);
        } finally {
            Emu.newGame();
        }
    }

    @Test
    public void actionHudWithNothingSelectedNamesOnlyTheUser() {
        Battle b = Emu.pause();
        try {
            b.state = 31;
            GameUtils.refreshBattle(b);
            // In state 31 nothing is selected, so the action panel's first child holds just the
            // two joined keys, and body panel 184 stays hidden.
            assertEquals("hud.99hud.98", Emu.text(Emu.hud(185).children[0]));
            assertFalse(Emu.hud(184).visible);
            b.state = 2;
            GameUtils.refreshBattle(b);
            assertTrue("a dialog after it shows its body again", Emu.hud(184).visible && !Emu.hud(185).visible);
            assertEquals("hud.23", Emu.text(Emu.hud(184).children[0]));
        } finally {
            Emu.newGame();
        }
    }
}
