/*
 * Draws a full-screen about page and closes it on a key or a tap. The constructor resolves the
 * locale flag image, the Bluetooth and file API status strings and four fonts once, and caches
 * each font's height. paint then lays out everything from those values and the current screen
 * size. Fire, soft key 3 or clear returns to the previous screen, and so does a pointer release
 * that follows a press on this screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen extends ReturnableScreen {

    private Font bodyFont;
    private Font titleFont;
    private Font boldFont;
    private Font linkFont;
    private int bodyHeight;
    private int titleHeight;
    private int boldHeight;
    private String btApiStatus;
    private String fileApiStatus;
    /**
     * Drawn centred above the locale flag near the bottom-left corner.
     */
    private String footerText = LanguageCatalog.getLocale();
    private Image logo;
    private boolean pointerDown;

    public AboutScreen() {
        super();
        // The flag image is picked by the current language index, so it matches the locale text
        // shown beside it.
        final int index = Resources.getInstance().getLanguageIndex();
        logo = MiscUtils.loadImage(
                LanguageCatalog.getInstance().getFlagPath(index));
        // Either status may come back null, and paint then draws "(none)" in red in its place.
        btApiStatus = MiscUtils.getBluetoothApiVersion();
        fileApiStatus = MiscUtils.getFileConnectionVersion();
        linkFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        bodyFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Heights are cached here because paint uses them on every repaint to place the rows.
        bodyHeight = bodyFont.getHeight();
        titleHeight = titleFont.getHeight();
        boldHeight = boldFont.getHeight();
    }

    protected final void paint(final Graphics graphics) {
        // White background
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // Println #1: Title
        graphics.setFont(titleFont);
        graphics.setColor(0x00000000);
        // Title and version are centred at half the width. The version line sits one title height
        // below the title's top of 10.
        graphics.drawString(
                "Bluetooth File Transfer", (getWidth() >> 1), 10, Graphics.HCENTER
                | Graphics.TOP);

        // Println #2: Version
        graphics.drawString("v" + MiscUtils.formatVersion(
                        24182528), (getWidth() >> 1),
                10 + titleHeight, Graphics.HCENTER | Graphics.TOP);

        // Print #3: URL
        graphics.setFont(linkFont);
        graphics.setColor(0x000000FF);
        // The link line starts at twice (10 + titleHeight), which leaves a gap below the version
        // line.
        graphics.drawString("http://www.lumenlabs.example",
                (getWidth() >> 1), (10 + titleHeight) << 1,
                Graphics.HCENTER | Graphics.TOP);

        // Print #4: Copyrights
        graphics.setFont(bodyFont);
        graphics.setColor(0x00777777);
        graphics.drawString("\u00a9 Lumen Labs", getWidth() - 1,
                getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);

        // Print #5: Selected locale
        graphics.setColor(0x00000000);
        graphics.drawImage(logo, 4, getHeight() - 4,
                Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(footerText, 4 + (logo.getWidth() >> 1),
                getHeight() - 4 - logo.getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);

        // Prints #6: Bluetooth / File API
        final int yStart = ((10 + titleHeight) << 1) + bodyHeight;
        final int vSpace = getHeight() - yStart - bodyHeight - (boldHeight << 1);
        final int boldY1 = yStart + (vSpace >> 1);
        final int boldY2 = boldY1 + bodyHeight;
        final int xOffset = 10;
        // Labels are right-aligned at boldX and values left-aligned just past it. boldX is the
        // wider label plus 10, but never less than half the screen width.
        int boldX = Math.max(
                bodyFont.stringWidth("Bluetooth API:"),
                bodyFont.stringWidth("File & PIM API:")) + xOffset;
        if (boldX < (getWidth() >> 1)) {
            boldX = getWidth() >> 1;
        }

        graphics.setColor(0x00000000);
        graphics.drawString("Bluetooth API:", boldX, boldY1,
                Graphics.TOP | Graphics.RIGHT);
        graphics.drawString("File & PIM API:", boldX, boldY2,
                Graphics.TOP | Graphics.RIGHT);

        if (btApiStatus != null) {
            graphics.setColor(0x000000FF);
            graphics.drawString(btApiStatus, boldX + 1, boldY1,
                    Graphics.TOP | Graphics.LEFT);
            // The ON/OFF suffix starts one pixel past the end of the version string.
            final int statusX = boldX + 2 + bodyFont.stringWidth(btApiStatus);
            if (MiscUtils.isBluetoothAvailable()) {
                graphics.setColor(0x0000AF00);
                graphics.drawString(
                        " (ON)", statusX, boldY1, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0x00EF0000);
                graphics.drawString(" (OFF)", statusX, boldY1,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setColor(0x00FF0000);
            graphics.drawString("(none)", boldX + 1, boldY1,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (fileApiStatus != null) {
            graphics.setColor(0x000000FF);
            graphics.drawString(fileApiStatus, boldX + 1, boldY2,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0x00FF0000);
            graphics.drawString("(none)", boldX + 1, boldY2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final boolean handleAction(final KeyInfo key,
                                         final int action) {
        if (super.handleAction(key, action)) {
            return true;
        }

        // Only action value 1 dismisses. The three key tests use non-short-circuit '|', so every
        // predicate is evaluated.
        if (action == 1) {
            if (key.isFire() | key.isSoftKey3() | key.isClear()) {
                dismiss(true);
                return true;
            }
        }
        return false;
    }

    protected final boolean handlePointer(final int x, final int y,
                                          final int action) {
        if (super.handlePointer(x, y, action)) {
            return true;
        }
        // 1: pressed, 3: released
        if (action == 1) {
            // Remembers that a press happened here, so a release with no earlier press on this
            // screen does not dismiss it.
            pointerDown = true;
        }
        // A release is always consumed, whether or not it dismisses, and it clears the pressed
        // state for the next gesture.
        if (action == 3) {
            if (pointerDown) {
                dismiss(true);
            }
            pointerDown = false;
            return true;
        }
        return false;
    }
}
