import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the configuration helper built from the MIDlet (UrlLauncher makes it; GameCanvas
 * reads its text table through getLines). It is not the helper's own code. Entry n of the text
 * table is the MIDlet's app property "Lines<n>", its lines separated by '|'.
 */
public final class MidletConfig {
    private MIDlet midlet;

    public MidletConfig(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The lines of entry index from line first on; empty when the property is not set.
     */
    public String[] getLines(int index, int first) {
        String[] lines = DeviceInfo.splitLines(this.midlet.getAppProperty("Lines" + index));
        String[] result = new String[first < lines.length ? lines.length - first : 0];
        System.arraycopy(lines, first, result, 0, result.length);
        return result;
    }
}
