import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Named list of items: a screen layout read from a .uid file, whose items are its widgets.
 */
final class ItemList {
    String name;
    Vector items = new Vector(10);
    /**
     * Defaults every widget of a loaded layout starts from (font, colour).
     */
    Item style;

    public ItemList() {
    }

    public final void add(Item item) {
        this.items.addElement(item);
    }

    /**
     * The widget called name, or null when the layout has none.
     */
    public final Item getItem(String name) {
        for (int i = 0; i < this.items.size(); i++) {
            Item item = (Item) this.items.elementAt(i);
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Draws every widget in file order, shifted by (x, y).
     */
    public final void paint(Graphics g, int x, int y) {
        for (int i = 0; i < this.items.size(); i++) {
            ((Item) this.items.elementAt(i)).paint(g, x, y);
        }
    }

    /**
     * Lets every widget take up the text set since the last call.
     */
    public final void update() {
        for (int i = 0; i < this.items.size(); i++) {
            ((Item) this.items.elementAt(i)).update();
        }
    }

    /**
     * Number of button widgets, the entries a cursor can move over.
     */
    final int buttonCount() {
        int count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (((Item) this.items.elementAt(i)).kind == Item.BUTTON) {
                count++;
            }
        }
        return count;
    }

    /**
     * The index-th button in file order, or null.
     */
    final Item button(int index) {
        for (int i = 0; i < this.items.size(); i++) {
            Item item = (Item) this.items.elementAt(i);
            if (item.kind == Item.BUTTON) {
                if (index == 0) {
                    return item;
                }
                index--;
            }
        }
        return null;
    }

    /**
     * Marks the index-th button as the focused one and returns it (null when there is none).
     */
    final Item focus(int index) {
        Item focused = null;
        int n = 0;
        for (int i = 0; i < this.items.size(); i++) {
            Item item = (Item) this.items.elementAt(i);
            if (item.kind == Item.BUTTON) {
                item.focused = n == index;
                if (item.focused) {
                    focused = item;
                }
                n++;
            }
        }
        return focused;
    }

    /**
     * Reads a layout file; this list only lends its style to the new one.
     *
     * The .uid format: UTF-8 text, one widget per line, read with TableReader.readStrings.
     * Empty lines and lines starting with '#' are skipped. A line is eight fields separated by
     * single spaces, the last of which takes the rest of the line (it may hold spaces or be empty):
     *
     *   kind name x y w h color value text
     *
     * kind   label | text | image | bar | box | button
     * name   what the game finds the widget by (getItem), e.g. textbox0, label20, progress0
     * x y    top-left corner on the 320x240 screen; w h its size (a text box wraps to w and shows
     *        h / line height lines, scrolling through longer text)
     * color  RGB in hex, e.g. ffffff; "-" takes the style colour
     * value  a whole number: for a button the state or action it opens, for a bar the colour of
     *        its empty part (decimal), otherwise 0
     * text   the starting text; for an image the picture path (e.g. /ui/map.png); for a bar the
     *        filled percentage
     *
     * Example:  button item0 40 60 80 16 ffffff 27 道具
     *
     * A name without a leading '/' is looked up in /ui/ (sound.uid is /ui/sound.uid). A missing
     * or unreadable file gives an empty layout.
     */
    public final ItemList loadLayout(String file) {
        String path = file.startsWith("/") ? file : "/ui/" + file;
        ItemList layout = new ItemList();
        layout.name = file;
        layout.style = this.style;
        String[] lines = TableReader.readStrings(path);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] fields = new String[9];
            int start = 0;
            int n = 0;
            // The first eight fields end at a space; the ninth is whatever is left.
            while (n < 8 && start <= line.length()) {
                int end = line.indexOf(' ', start);
                if (end < 0) {
                    end = line.length();
                }
                fields[n++] = line.substring(start, end);
                start = end + 1;
            }
            if (n < 8) {
                continue;
            }
            fields[8] = start < line.length() ? line.substring(start) : "";
            Item item = new Item(this.style);
            String kind = fields[0];
            item.kind = kind.equals("text") ? Item.TEXT : kind.equals("image") ? Item.IMAGE : kind.equals("bar") ? Item.BAR : kind.equals("box") ? Item.BOX : kind.equals("button") ? Item.BUTTON : Item.LABEL;
            item.name = fields[1];
            item.x = Item.parseInt(fields[2]);
            item.y = Item.parseInt(fields[3]);
            item.w = Item.parseInt(fields[4]);
            item.h = Item.parseInt(fields[5]);
            if (!fields[6].equals("-")) {
                try {
                    item.color = Integer.parseInt(fields[6], 16);
                } catch (Exception e) {
                    item.color = this.style.color;
                }
            }
            item.value = Item.parseInt(fields[7]);
            item.setText(fields[8]);
            layout.add(item);
        }
        return layout;
    }

    /**
     * The loader list: no widgets, the default font and white text.
     */
    static ItemList createLoader() {
        ItemList loader = new ItemList();
        loader.name = "";
        loader.style = new Item();
        loader.style.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loader.style.color = 0xffffff;
        return loader;
    }
}
