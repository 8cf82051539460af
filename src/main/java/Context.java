/**
 * Carries a ConfigBlock; readValue fills it with the world's config before creating entities.
 */
public class Context {
    public ConfigBlock config;
}
