import javax.microedition.media.PlayerListener;

// Channel 0 plays the music track, channel 1 the sound effects; sounds are kept by id.
public class SoundManager {
    public Channel[] channels = { new Channel(), new Channel() };
    public PlayerListener listener;
    /**
     * Room for 17 sounds by id; both channels exist from construction.
     */
    public Sound[] sounds = new Sound[17];
}
