// The products of MG_PRODUCTS and the licensed names of the config; mode 0 when none match.
public class ProductHolder {
    /**
     * risk.setCategoryUrl skips the product scan entirely when this is 0.
     */
    public int mode;
    public ConfigBlock config;
    public Buffer[] products;
    public int productCount;
    public int availableCount;
    public Buffer[] licensed;
    public int licensedCount;
}
