import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the game's .txt data tables.
 *
 * File format (UTF-8 text; a byte-order mark at the start is skipped):
 * - The file is a list of lines. A line ends at '\n'; a '\r' before it is dropped. A last line
 *   needs no '\n', and a '\n' at the very end does not add an empty line. An empty file has no
 *   lines.
 * - A line holding only "---" separates groups. n separators make n + 1 groups, so an empty group
 *   is two separators in a row. An empty file has no groups.
 * - Number tables: one row per line, values are whole numbers that fit in a short, separated by
 *   commas; spaces and tabs around them are ignored. An empty line is an empty row, so rows may be
 *   ragged or empty.
 *     readShort2D: every line is a row, short[row][value].
 *     readShort3D: groups of rows, short[group][row][value], e.g. a frames file
 *     [frame][part] = {clip, dx, dy, transform}.
 * - String files: every line is one string, kept as it is (an empty line is an empty string).
 *     readStrings: every line, String[line].
 *     readStringTable: groups of lines, String[group][line] (talk files: one group per script,
 *     /t/chengju.txt: one group per field).
 * A missing file or a read error prints the path (or "table") and gives an empty array.
 */
public final class TableReader {
    private InputStream in;

    public TableReader(InputStream in) {
        this.in = in;
    }

    /**
     * Reads a table of groups of rows, short[group][row][value].
     */
    public final short[][][] readShort3D() {
        String[][] groups = toGroups(readAllLines(this.in, "table"));
        short[][][] table = new short[groups.length][][];
        for (int i = 0; i < groups.length; i++) {
            table[i] = new short[groups[i].length][];
            for (int j = 0; j < groups[i].length; j++) {
                table[i][j] = parseRow(groups[i][j]);
            }
        }
        return table;
    }

    /**
     * Reads a table of rows, short[row][value], beginning with row first (0 reads every row).
     */
    public final short[][] readShort2D(int first) {
        String[] lines = readAllLines(this.in, "table");
        short[][] table = new short[first < lines.length ? lines.length - first : 0][];
        for (int i = 0; i < table.length; i++) {
            table[i] = parseRow(lines[first + i]);
        }
        return table;
    }

    /**
     * Reads the resource at path as a flat list of strings, one per line.
     */
    public static String[] readStrings(String path) {
        return readAllLines(TableReader.class.getResourceAsStream(path), path);
    }

    /**
     * Reads the resource at path as groups of strings, String[group][line].
     */
    public static String[][] readStringTable(String path) {
        return toGroups(readAllLines(TableReader.class.getResourceAsStream(path), path));
    }

    private static String[] readAllLines(InputStream in, String name) {
        if (in == null) {
            System.out.println(new StringBuffer().append(name).append("  \u88c5\u8f7d\u9519\u8bef\uff01").toString());
            return new String[0];
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            System.out.println(new StringBuffer().append(name).append("  \u88c5\u8f7d\u9519\u8bef\uff01").toString());
            return new String[0];
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        int start = 0;
        if (text.length() > 0 && text.charAt(0) == '\ufeff') {
            start = 1;
        }
        Vector lines = new Vector();
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int stop = end;
            if (stop > start && text.charAt(stop - 1) == '\r') {
                stop--;
            }
            lines.addElement(text.substring(start, stop));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[][] toGroups(String[] lines) {
        if (lines.length == 0) {
            return new String[0][];
        }
        Vector groups = new Vector();
        Vector group = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals("---")) {
                groups.addElement(group);
                group = new Vector();
            } else {
                group.addElement(lines[i]);
            }
        }
        groups.addElement(group);
        String[][] result = new String[groups.size()][];
        for (int i = 0; i < result.length; i++) {
            group = (Vector) groups.elementAt(i);
            result[i] = new String[group.size()];
            group.copyInto(result[i]);
        }
        return result;
    }

    private static short[] parseRow(String line) {
        if (line.trim().length() == 0) {
            return new short[0];
        }
        Vector values = new Vector();
        int start = 0;
        while (true) {
            int end = line.indexOf(',', start);
            if (end < 0) {
                end = line.length();
            }
            values.addElement(line.substring(start, end).trim());
            if (end == line.length()) {
                break;
            }
            start = end + 1;
        }
        short[] row = new short[values.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = (short) Integer.parseInt((String) values.elementAt(i));
        }
        return row;
    }
}
