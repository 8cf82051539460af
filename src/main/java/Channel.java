import javax.microedition.media.Player;

// A playback channel: its volume (0 to 255) and the player now on it.
public class Channel {
    /**
     * applyVolume scales it to the player's 0 to 100 range: 255 gives 100, 128 gives 50.
     */
    public short volume;
    public Player handle;
}
