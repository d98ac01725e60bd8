import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One widget of a layout (ItemList): a label, a text box, an image, a progress bar, a filled box
 * or a selectable button. Its kind, name, place, colour and value come from the .uid file (see
 * ItemList.loadLayout); the game changes its text or image while it is shown.
 */
final class Item {
    static final int LABEL = 0;
    static final int TEXT = 1;
    static final int IMAGE = 2;
    static final int BAR = 3;
    static final int BOX = 4;
    static final int BUTTON = 5;

    int kind;
    String name;
    int x;
    int y;
    int w;
    int h;
    int color;
    /**
     * Button: the state or action it stands for. Box: unused. Bar: the colour of the empty part.
     */
    int value;
    String text = "";
    Image image;
    Font font;
    boolean focused;
    /**
     * Text box lines wrapped to the width, rebuilt by update() after setText.
     */
    private String[] wrapped;
    private boolean dirty = true;
    /**
     * First wrapped line shown; a text box longer than its height scrolls one line every
     * SCROLL_TICKS updates and starts again from the top.
     */
    private int firstLine;
    private int ticks;
    private static final int SCROLL_TICKS = 20;

    Item() {
    }

    /**
     * A widget with the defaults of style (font and colour).
     */
    Item(Item style) {
        this.font = style.font;
        this.color = style.color;
    }

    public final void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.text)) {
            this.text = text;
            this.dirty = true;
        }
        // An image widget given a text path shows that picture; a missing picture leaves none.
        if (this.kind == IMAGE) {
            this.image = null;
            if (text.length() > 0) {
                try {
                    this.image = Image.createImage(text);
                } catch (Exception e) {
                    this.image = null;
                }
            }
        }
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    /**
     * Re-wraps a changed text box and advances its scrolling.
     */
    final void update() {
        if (this.kind != TEXT) {
            return;
        }
        if (this.dirty) {
            this.wrapped = wrap(this.text, this.font, this.w);
            this.firstLine = 0;
            this.ticks = 0;
            this.dirty = false;
        }
        int rows = this.h / lineHeight();
        if (rows < 1) {
            rows = 1;
        }
        if (this.wrapped.length > rows) {
            this.ticks++;
            if (this.ticks >= SCROLL_TICKS) {
                this.ticks = 0;
                this.firstLine++;
                if (this.firstLine > this.wrapped.length - rows) {
                    this.firstLine = 0;
                }
            }
        }
    }

    private int lineHeight() {
        return this.font.getHeight() + 2;
    }

    final void paint(Graphics g, int ox, int oy) {
        int px = ox + this.x;
        int py = oy + this.y;
        g.setFont(this.font);
        switch (this.kind) {
            case BOX:
                g.setColor(this.color);
                g.fillRect(px, py, this.w, this.h);
                return;
            case IMAGE:
                if (this.image != null) {
                    g.drawImage(this.image, px, py, Graphics.LEFT | Graphics.TOP);
                }
                return;
            case BAR: {
                // The text is the filled percentage, 0 to 100.
                int percent = parseInt(this.text);
                if (percent < 0) {
                    percent = 0;
                } else if (percent > 100) {
                    percent = 100;
                }
                g.setColor(this.value);
                g.fillRect(px, py, this.w, this.h);
                g.setColor(this.color);
                g.fillRect(px, py, this.w * percent / 100, this.h);
                return;
            }
            case TEXT: {
                if (this.dirty) {
                    update();
                }
                g.setColor(this.color);
                int rows = this.h / lineHeight();
                if (rows < 1) {
                    rows = 1;
                }
                for (int i = 0; i < rows && this.firstLine + i < this.wrapped.length; i++) {
                    g.drawString(this.wrapped[this.firstLine + i], px, py + i * lineHeight(), Graphics.LEFT | Graphics.TOP);
                }
                return;
            }
            default:
                // A label or button; an image set on it is drawn first, the text beside it.
                if (this.image != null) {
                    g.drawImage(this.image, px, py, Graphics.LEFT | Graphics.TOP);
                    px += this.image.getWidth() + 2;
                }
                if (this.focused) {
                    g.setColor(this.color);
                    g.drawRect(ox + this.x - 2, py - 1, this.w + 3, this.font.getHeight() + 1);
                }
                g.setColor(this.color);
                g.drawString(this.text, px, py, Graphics.LEFT | Graphics.TOP);
                return;
        }
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Breaks text into lines no wider than width; '\n' always breaks. Chinese text has no
     * spaces, so lines break between any two characters.
     */
    static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (lineWidth + cw > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += cw;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
