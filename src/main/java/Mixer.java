import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Listens to the players: a player that starts takes its channel's volume.
public class Mixer implements PlayerListener {
    public void playerUpdate(Player player, String event, Object data) {
        Channel[] channels = GameUtils.getSoundManager().channels;
        // The volume is applied under the game lock so it doesn't interleave with other channel
        // changes.
        synchronized (GameUtils.getLock()) {
            for (int i = 0; i < channels.length; i++) {
                // Only STARTED counts, so the volume is reapplied every time a player starts.
                if (channels[i].handle == player && PlayerListener.STARTED.equals(event)) {
                    GameUtils.applyVolume(channels[i]);
                }
            }
        }
    }
}
