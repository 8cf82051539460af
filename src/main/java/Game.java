// The running game: root actor, MIDlet, random seed, sound and device settings.
public class Game {
    public Actor root;
    public risk midlet;
    public Mixer mixer;
    public int randomSeed;
    public Settings settings;
    public Slider volume;
    /**
     * Created on first use by GameUtils.getSoundManager.
     */
    public SoundManager sounds;
}
