public class SoundManager {}
