public class ConfigBlock {}
