public class Holder extends Entity {}
