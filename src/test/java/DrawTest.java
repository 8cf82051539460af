/*
 * Draws into offscreen MIDP images and reads pixels back, checking that drawTiled and drawFrame
 * paint exactly their area. The second test checks that frame numbers wrap and that a keyframe
 * track moves its target. canvas() blacks out an image and wraps it in Bounds, so any nonzero
 * pixel was drawn, and px() reads one pixel's RGB.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// Animation and drawing.
public class DrawTest {
    /**
     * The clip spans the whole image unless a test narrows it.
     */
    static Bounds canvas(Image img) {
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        Bounds t = new Bounds();
        t.graphics = g;
        t.clipWidth = (short) img.getWidth();
        t.clipHeight = (short) img.getHeight();
        return t;
    }

    static int px(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so a pixel compares as plain RGB.
        return p[0] & 0xffffff;
    }

    @Test
    public void tilesAndFramesDrawInsideTheirArea() {
        Emu.start();
        Image red = Image.createImage(4, 4);
        Graphics g = red.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 4, 4);
        Bounds src = new Bounds();
        src.image = red;
        Image img = Image.createImage(20, 20);
        Bounds t = canvas(img);
        t.clipWidth = 12;
        // 4x4 source tiled every 8 from (2, 2) over 12x12, clipped at x 12
        GameLogic.drawTiled(src, (short) 8, (short) 8, (short) 0, (short) 0, (short) 0, (short) 0, (short) 4,
                (short) 4, (short) 2, (short) 2, (short) 12, (short) 12, t);
        assertFalse(t.tiling);
        // Tiles cover 2–5 and 10–13 on each axis and 6–9 stays black. The clip cuts x 12 and
        // beyond, and y 14 lies outside the 12-pixel area.
        assertEquals(0xff0000, px(img, 2, 2));
        assertEquals(0xff0000, px(img, 5, 5));
        assertEquals(0, px(img, 6, 5));
        assertEquals(0, px(img, 1, 2));
        assertEquals(0xff0000, px(img, 10, 10));
        assertEquals(0xff0000, px(img, 11, 13));
        assertEquals("clipped", 0, px(img, 12, 10));
        assertEquals(0, px(img, 10, 14));
        // a board icon frame: 32x32 of the blank image at (10, 10)
        Animation anim = GameLogic.game.root.world.world.cells[0].icon.animation;
        int blank = px(anim.image.image, 0, 0);
        img = Image.createImage(64, 64);
        GameLogic.drawFrame(2, canvas(img), (short) 10, (short) 10, (short) 32, (short) 32, false, false, false, false,
                anim);
        // The 32-pixel frame at 10 covers pixels 10 through 41.
        assertEquals(blank, px(img, 10, 10));
        assertEquals(blank, px(img, 41, 41));
        assertEquals(0, px(img, 42, 41));
        assertEquals(0, px(img, 9, 10));
    }

    @Test
    public void framesWrapAndTracksInterpolate() {
        Emu.pause();
        Actor icon = GameLogic.game.root.world.world.cells[0].icon;
        try {
            // Each frame takes 8 entries, so frame number frames + 2 wraps to frame 2, and the
            // width comes from entry 6 of that frame.
            int frames = icon.animation.frames.length / 8;
            GameLogic.setFrame(frames + 2, icon);
            assertEquals(2, GameLogic.getFrameIndex(icon));
            assertEquals(icon.animation.frames[2 * 8 + 6], icon.width);
        } finally {
            GameLogic.setFrame(0, icon);
        }
        // two keyframes at 0 and 10 for x and y: (10, 20) and (35, 60), played on a target
        Actor track = new Actor(17);
        track.values = new short[] { 2, 2, 2, 0, 1, 0, 0, 0, 10, 10, 20, 35, 60 };
        track.result = new int[12];
        Actor target = new Actor(0);
        GameLogic.setPosition((short) 100, (short) 50, target);
        track.track = target;
        try {
            // At time 5, halfway between the keys, x is 10 + 25/2 = 22.5, rounded to 23, and y is
            // 40. These are added to the target's start (100, 50), giving (123, 90).
            GameLogic.stepMotion(5, 0, track);
            assertEquals("22.5 rounds up", 23, track.result[0]);
            assertEquals(40, track.result[1]);
            assertEquals(123, target.x);
            assertEquals(90, target.y);
            // At time 13, past the last key, the values hold at (35, 60), giving (135, 110).
            GameLogic.stepMotion(13, 0, track);
            assertEquals(135, target.x);
            assertEquals(110, target.y);
        } finally {
            // The loop paused at the start is resumed here, since this test does not call newGame.
            Emu.resume();
        }
    }
}
