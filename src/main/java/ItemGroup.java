/**
 * Creates size Items up front, so each slot starts non-null.
 */
public class ItemGroup {
    public boolean active;
    public Item[] items;

    public ItemGroup(int size) {
        items = new Item[size];
        for (int i = 0; i < size; i++) {
            items[i] = new Item();
        }
    }
}
