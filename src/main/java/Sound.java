import javax.microedition.media.Player;

// A sound: its data, the data's MIME type and, once created, its player.
public class Sound extends Entity {
    public byte[] data;
    public String mimeType;
    /**
     * Null until a player is created for this sound.
     */
    public Player player;

    public Sound(int kind, int flags, int duration) {
        super(kind, flags);
    }
}
