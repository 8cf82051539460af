public class Mixer {}
