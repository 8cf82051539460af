// The locale setting (2: the device's), and a list of entries kept in node 0 with the index of
// the current one.
public class ConfigBlock {
    public short locale = 2;
    public int current;
    /**
     * loadConfig reads node 0 again when this is null or its ref is no longer valid.
     */
    public Layer layer;
}
