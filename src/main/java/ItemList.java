import java.util.Vector;

/**
 * Named list of items.
 */
final class ItemList {
    String name;
    Vector items = new Vector(10);

    public ItemList() {
    }

    public final void add(Item item) {
        this.items.addElement(item);
    }
}
