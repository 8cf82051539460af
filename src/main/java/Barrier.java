public class Barrier extends Entity {}
