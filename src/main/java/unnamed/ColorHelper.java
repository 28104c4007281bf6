/*
 * Holds the two fonts used for drawing and maps colors for the display: color screens take the
 * value as given, others get a gray level or the palette's white. Font lookups, widths and heights
 * all index the same array, and text metrics for each font are measured once on first use and then
 * reused to center text in rows.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ColorHelper {

    // font 0: lists and dialogs, font 1: tab labels and soft keys
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    private static final TextMetrics[] metrics = new TextMetrics[fonts.length];

    public static final void setColor(Graphics g, int color) {
        int dev = Device.features;
        if ((dev & Device.FEATURE_COLOR) != 0)
            g.setColor(color);
        else {
            // Pure white is handled apart so that a reversed palette can turn it black instead of
            // mapping it through brightness.
            if (color != 0xFFFFFF) {
                int bright = MiscUtils.getBrightness(color);
                g.setGrayScale(dev > color ? bright : bright > 0x7F ? 0x00 : 0xFF);
            } else {
                g.setColor(Device.reversedPalette ? 0x000000 : 0xFFFFFF);
            }
        }
    }

    /**
     * Every font-taking method indexes the fonts array directly, so only 0 and 1 are valid
     * arguments.
     */
    public static final Font getFont(int font) {
        return fonts[font];
    }

    public static final int getFontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int stringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static final void applyFont(Graphics g, int font) {
        g.setFont(fonts[font]);
    }

    // Top of a text line of the given font, centered in the row y..y+height
    public static final int getTextBaseline(int font, int y, int height) {
        return getMetrics(font).centerOffset(y, height);
    }

    public static final boolean needsExtraPixel(int font, int height) {
        return getMetrics(font).isOddOffset(height);
    }

    /**
     * Synchronized so that two threads asking at the same time measure the font once and share the
     * cached result.
     */
    private static final synchronized TextMetrics getMetrics(int font) {
        if (metrics[font] == null) {
            metrics[font] = TextMetrics.measure(fonts[font], "azwsxecrvnumo");
        }
        return metrics[font];
    }

}
