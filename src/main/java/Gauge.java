public class Gauge extends Actor {}
