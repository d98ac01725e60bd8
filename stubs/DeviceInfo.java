import java.util.Vector;

/**
 * Stand-in for the device-information helper GameCanvas reads (channel id, platform, profiles,
 * configuration, locale, encoding, string tables). It is not the helper's own code. The platform
 * values are the MIDP system properties; the channel id and the string tables come from the data
 * file /sms.txt (TableReader's string groups): group 0 holds the channel id, group n string table
 * n (the lines SmsController sends: message text, address).
 */
public final class DeviceInfo {
    public static int getChannelId() {
        String[] value = loadStrings(0);
        try {
            return value.length == 0 ? 0 : Integer.parseInt(value[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public static String getProfiles() {
        return System.getProperty("microedition.profiles");
    }

    public static String getConfiguration() {
        return System.getProperty("microedition.configuration");
    }

    public static String getLocale() {
        return System.getProperty("microedition.locale");
    }

    public static String getEncoding() {
        return System.getProperty("microedition.encoding");
    }

    /**
     * String table index; empty when the data file has no such group.
     */
    public static String[] loadStrings(int index) {
        String[][] groups = TableReader.readStringTable("/sms.txt");
        return index < groups.length ? groups[index] : new String[0];
    }

    static String[] splitLines(String value) {
        Vector lines = new Vector();
        if (value != null) {
            int start = 0;
            while (true) {
                int end = value.indexOf('|', start);
                if (end < 0) {
                    end = value.length();
                }
                lines.addElement(value.substring(start, end));
                if (end == value.length()) {
                    break;
                }
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
