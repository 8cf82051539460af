public class Settings {}
