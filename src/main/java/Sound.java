public class Sound extends Entity {}
