// The sound last played on a channel.
public class AudioChannel {
    public Sound sound;
    public Channel channel;

    /**
     * There is no sound until GameUtils.play puts one on the channel.
     */
    public AudioChannel(Channel channel) {
        this.channel = channel;
    }
}
