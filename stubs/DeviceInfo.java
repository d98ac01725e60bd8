import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the device-information helper GameCanvas reads (channel id, platform, profiles,
 * configuration, locale, encoding, string tables). It is not the helper's own code. The platform
 * values are the MIDP system properties; the channel id (app property "ChannelId", 0 when not set)
 * and string table n (app property "Strings<n>", lines separated by '|') come from the MIDlet,
 * which MidletConfig hands over when it is made.
 */
public final class DeviceInfo {
    static MIDlet midlet;

    public static int getChannelId() {
        String value = midlet == null ? null : midlet.getAppProperty("ChannelId");
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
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
     * String table index; empty when the property is not set.
     */
    public static String[] loadStrings(int index) {
        return splitLines(midlet == null ? null : midlet.getAppProperty("Strings" + index));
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
