// A product category; type 2 has no category URI.
public class Category {
    public byte type;
}
