import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A clip rectangle with a drawing origin; holds the image it stands for or the graphics it draws to.
public class Bounds {
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    /**
     * GameCanvas.draw moves this per actor for its children and restores it afterwards.
     */
    public short originX;
    public short originY;
    public short[] rect;
    public boolean tiling;
    public Image image;
    public Graphics graphics;
}
