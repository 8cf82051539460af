// Sound and device settings: the effects and music channels, an on/off flag and vibration.
public class Settings {
    /**
     * Per createWorld, audio wraps channel 1 (effects) and track wraps channel 0 (music).
     */
    public AudioChannel audio;
    public AudioChannel track;
    public boolean enabled = true;
    public Option option;
    public boolean vibrationEnabled = true;
}
