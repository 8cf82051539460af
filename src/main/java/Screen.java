public class Screen {}
