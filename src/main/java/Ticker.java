public class Ticker extends Entity {}
