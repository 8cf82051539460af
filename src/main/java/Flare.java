public class Flare extends Entity {}
