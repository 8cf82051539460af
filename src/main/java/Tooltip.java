public class Tooltip extends Entity {}
