public class AudioChannel {}
