/*
 * Bridges the device canvas to the game: each key, pointer and hide callback becomes a
 * short-valued event on GameLogic.app's queue, and paint draws GameLogic.game.root's tree over a
 * black screen. Event codes are 1 for a key press and 2 for a key release. Code 3 is a pointer
 * event whose fourth value is 0 for press, 1 for drag or 2 for release, and code 6 means hidden.
 * Showing the canvas instead clears suspended and calls GameLogic.startSession directly. draw
 * recurses through children, moving a shared Bounds origin down and back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's canvas: its input goes to the MIDlet's event queue, paint draws the actor tree.
public class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int key) {
        GameLogic.postEvent((short) 1, (short) key, (short) 0, (short) 0, GameLogic.app);
    }

    protected void keyReleased(int key) {
        GameLogic.postEvent((short) 2, (short) key, (short) 0, (short) 0, GameLogic.app);
    }

    protected void pointerPressed(int x, int y) {
        GameLogic.postEvent((short) 3, (short) x, (short) y, (short) 0, GameLogic.app);
    }

    protected void pointerDragged(int x, int y) {
        GameLogic.postEvent((short) 3, (short) x, (short) y, (short) 1, GameLogic.app);
    }

    protected void pointerReleased(int x, int y) {
        GameLogic.postEvent((short) 3, (short) x, (short) y, (short) 2, GameLogic.app);
    }

    protected void hideNotify() {
        GameLogic.app.suspended = true;
        GameLogic.postEvent((short) 6, (short) 0, (short) 0, (short) 0, GameLogic.app);
    }

    protected void showNotify() {
        GameLogic.app.suspended = false;
        GameLogic.startSession(GameLogic.app);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Origin 0, 0 and a clip of the full canvas; draw shifts the origin as it descends.
        Bounds target = new Bounds();
        target.graphics = g;
        target.clipWidth = (short) getWidth();
        target.clipHeight = (short) getHeight();
        draw(GameLogic.game.root, target);
    }

    // Draws a visible actor (sprite, animation frame, text) and then its children, each at its
    // place inside its parent.
    public static void draw(Actor actor, Bounds target) {
        // An invisible actor hides its whole subtree.
        if (!actor.visible) {
            return;
        }
        // The children's origin: for a target origin of 10, actor x 5 and offsetX 3, children
        // start at 10 + 5 - 3 = 12.
        short x = (short) (target.originX + actor.x);
        short y = (short) (target.originY + actor.y);
        Bounds sprite = actor.rect;
        if (sprite != null && sprite.image != null) {
            GameLogic.drawTiled(sprite, sprite.clipWidth, sprite.clipHeight, (short) 0, (short) 0, sprite.clipX, sprite.clipY,
                    sprite.clipWidth, sprite.clipHeight, actor.x, actor.y, actor.width, actor.height, target);
        }
        if (actor.animation != null) {
            GameLogic.drawFrame(GameLogic.getFrameIndex(actor), target, actor.x, actor.y, actor.width, actor.height,
                    false, false, false, false, actor.animation);
        }
        if (actor.text != null && actor.font != null) {
            GameLogic.drawText(actor.text, actor.x, actor.y, actor.font, target);
        }
        short originX = target.originX;
        short originY = target.originY;
        target.originX = (short) (x - actor.offsetX);
        target.originY = (short) (y - actor.offsetY);
        for (Actor child = actor.firstChild; child != null; child = child.nextSibling) {
            draw(child, target);
        }
        // Restoring the origin lets the next sibling start from the parent's origin.
        target.originX = originX;
        target.originY = originY;
    }
}
