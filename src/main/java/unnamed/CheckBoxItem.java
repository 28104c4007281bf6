/*
 * Extends a text panel with a checkbox row drawn in the panel's bottom inset. The row's sizes are
 * fixed once from the shared on/off images and the font. Layout paints the row, and both key and
 * pointer input flip the synchronized checked flag and redraw it. Listeners receive the flag as a
 * Boolean tag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends TextPanel {

    private static final Image offImage = MiscUtils.loadImage("/media/off.png");
    private static final Image onImage = MiscUtils.loadImage("/media/on.png");

    /**
     * Both images are placed using a box sized from the on image alone.
     */
    private static final int imageWidth = onImage.getWidth();
    private static final int imageHeight = onImage.getHeight();
    private static final int imageY;
    private static final int rowHeight;
    private static final int textY;

    private final String label;
    private final int labelWidth;
    private boolean checked;

    static {
        // Worked example: with 16-pixel images and a 14-pixel font, lineHeight is 16, rowHeight is
        // 2 + 16 + 1 = 19 and imageY is 2, so the image sits 2 pixels below the row's top
        // separator line.
        int fontHeight = ColorHelper.getFontHeight(0);
        int lineHeight = Math.max(imageHeight, fontHeight);
        rowHeight = (2 + lineHeight) + 1;
        imageY = (2 + ((lineHeight - imageHeight) >> 1));
        textY = ColorHelper.getTextBaseline(0, 2, lineHeight);
    }

    public CheckBoxItem(BaseCanvas host, String label, String title, String text, int widthPercent, int heightPercent, int buttons, int alertType) {
        super(host, title, text, widthPercent, heightPercent, buttons, alertType);
        this.label = label;
        this.labelWidth = ColorHelper.stringWidth(0, this.label);
    }

    // Process key pressed events
    public final boolean accepts(KeyInfo key, int type) {
        if (key.isFire()) {
            toggle();
            if (isActive() && isShown()) {
                paintCheckBox(true);
            }
            return true;
        }
        return super.accepts(key, type);
    }

    // Handle pointer events
    public final boolean handlePointer(int x, int y, int type) {
        // The hit box repeats paintCheckBox's centering (image, 2-pixel gap, label) and spans the
        // bottom rowHeight pixels of the inner area, with inclusive edges.
        int itemWidth = (imageWidth + 2) + this.labelWidth;
        int left = getX() + ((getWidth() - itemWidth) >> 1);
        int right = left + itemWidth;
        int bottom = getInnerBottom();
        int top = bottom - getBottomInset() + 1;
        // Only pointer type 1 inside that box toggles; other types and points fall through to the
        // panel.
        if (type == 1) {
            if (x >= left && x <= right && y >= top && y <= bottom) {
                toggle();
                if (isActive() && isShown()) {
                    paintCheckBox(true);
                }
                return true;
            }
        }
        return super.handlePointer(x, y, type);
    }

    // Draws the checkbox row after the base layout
    protected final void layout() {
        super.layout();
        // Paints without a region repaint, since layout is part of a full draw.
        paintCheckBox(false);
    }

    // Rectangle will be a little larger to hold bitmap
    protected final int getBottomInset() {
        return rowHeight;
    }

    protected final Object getListenerTag() {
        return this.isChecked() ? Boolean.TRUE : Boolean.FALSE;
    }

    private final synchronized boolean isChecked() {
        return this.checked;
    }

    private final synchronized void toggle() {
        this.checked = !this.checked;
    }

    private final void paintCheckBox(boolean repaint) {
        Graphics g = getGraphics();
        // Same top edge as the pointer hit box, so the drawn row and the tappable row match.
        int y = getInnerBottom() - getBottomInset() + 1;
        int totalItemWidth = (imageWidth + 2) + this.labelWidth;
        g.setColor(0xFFFFC0);
        g.setClip(getX(), y, getWidth(), rowHeight);
        g.fillRect(getX(), y, getWidth(), rowHeight);
        g.setColor(0x808000);
        g.drawLine(getX(), y, getInnerRight(), y);
        g.setColor(0);
        if (isRtl()) {
            // In right-to-left mode x is the right edge of the centered item, so the image is
            // right-anchored there and the label ends 2 pixels left of it.
            int x = getX() + ((getWidth() + totalItemWidth) >> 1);
            g.drawImage(isChecked() ? onImage : offImage, x, y + imageY, Graphics.TOP | Graphics.RIGHT);
            g.drawString(label, x - imageWidth - 2, y + textY, Graphics.TOP | Graphics.RIGHT);
        } else {
            int x = getX() + ((getWidth() - totalItemWidth) >> 1);
            g.drawImage(isChecked() ? onImage : offImage, x, y + imageY, Graphics.TOP | Graphics.LEFT);
            g.drawString(label, x + imageWidth + 2, y + textY, Graphics.TOP | Graphics.LEFT);
        }
        flush();
        if (repaint) {
            repaintRegion(getX(), y, getWidth(), rowHeight);
        }
    }

}
