public class Continent {}
