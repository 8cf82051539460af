/*
 * Checks the volume keys, the making and closing of sound players, and vibration, all with the
 * emulator paused. The sound manager's channels and the game's volume slider are reached through
 * GameUtils and GameLogic, and the volume is reset to 255 in finally.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Sound and volume.
public class SoundTest {
    @Test
    public void volumeKeysStepTheChannelsWithinLimits() {
        Emu.pause();
        Actor root = GameLogic.game.root;
        Slider volume = GameLogic.game.volume;
        Channel[] channels = GameUtils.getSoundManager().channels;
        try {
            GameUtils.setVolume((short) 255, volume);
            // Action 24 is taken but leaves the value at 255, the top of the range. Action 25
            // lowers it by 51 to 204 and copies that value to both channels.
            assertTrue(GameLogic.setSelection(24, false, root));
            assertEquals(255, volume.value);
            assertTrue(GameLogic.setSelection(25, false, root));
            assertEquals(204, volume.value);
            assertEquals(204, channels[0].volume);
            assertEquals(204, channels[1].volume);
            assertTrue("release is taken but changes nothing", GameLogic.setSelection(25, true, root));
            assertEquals(204, volume.value);
            // Four steps of 51 bring 204 down to 0, and the fifth leaves it at 0, so the value
            // never goes negative; root.current is 0 because no key is held.
            for (int i = 0; i < 5; i++) {
                GameLogic.setSelection(25, false, root);
            }
            assertEquals(0, volume.value);
            assertEquals(0, root.current);
        } finally {
            GameUtils.setVolume((short) 255, volume);
            Emu.resume();
        }
    }

    @Test
    public void playersAreMadeFromSoundDataAndClosed() {
        Emu.pause();
        try {
            Sound s = GameUtils.getSound(16, GameUtils.getSoundManager());
            assertTrue(s.data.length > 44);
            boolean made = GameLogic.createPlayer(s);
            // Whether the host can build a player varies, so the test only checks that the
            // returned flag matches whether s.player was set.
            assertEquals(made, s.player != null);
            GameLogic.closePlayer(s);
            assertNull(s.player);
            AudioChannel audio = GameLogic.game.root.world.settings.audio;
            audio.sound = s;
            assertFalse(GameLogic.isPlaying(audio));
            // a type the host cannot play leaves no player behind
            Sound bad = (Sound) GameLogic.createEntity(-7, null);
            bad.data = s.data;
            bad.mimeType = "text/plain";
            assertFalse(GameLogic.createPlayer(bad));
            assertNull(bad.player);
            GameLogic.closePlayer(bad);
            Settings settings = GameLogic.game.root.world.settings;
            settings.vibrationEnabled = false;
            GameLogic.vibrate(100, settings);
            settings.vibrationEnabled = true;
            GameLogic.vibrate(100, settings);
        } finally {
            Emu.resume();
        }
    }
}
