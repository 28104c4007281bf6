package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Features of the phone's display, read from the MIDlet's display when first used.
 */
final class Device {

    public static final int FEATURE_COLOR = 1;

    /**
     * A set of FEATURE_ bits, fixed when the class loads.
     */
    public static int features;

    // gray palette running from white to black (MIDP cannot tell, so off)
    public static boolean reversedPalette;

    static {
        Display display = ScreenManager.getDisplay();
        // A display not yet available counts as colour.
        if (display == null || display.isColor()) {
            features |= FEATURE_COLOR;
        }
    }
}
