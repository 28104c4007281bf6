package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text viewer.
 * <p>
 * This class does not load any data, which needs to be done explicitly,
 * via either {@link #loadFromStream(InputStream)} or {@link #loadFromFile(FileConnection)}.
 */
public final class TextView extends MediaResource {

    /**
     * The index of text lines.
     */
    private LineIndex lines;

    /**
     * The number of fully visible lines.
     */
    private int visibleLines;

    /**
     * Whether there is a partially visible line (0 or 1).
     */
    private int partialLine;

    /**
     * The width of the gutter where line numbers are drawn to the left.
     */
    private int gutterWidth;

    /**
     * The x coordinate where the text background starts, right after the separator.
     */
    private int separatorX;

    /**
     * The x coordinate of the text when unscrolled.
     */
    private int textX;

    /**
     * The top line.
     */
    private int topLine;

    /**
     * The horizontal scroll position.
     */
    private int scrollX;

    /**
     * The width of the widest visible line.
     */
    private int maxTextWidth;

    /**
     * The font of the text.
     */
    private static Font font;

    /**
     * The font height of <code>font</code>.
     */
    private static int lineHeight;

    /**
     * The x coordinate from the previous pointer event.
     */
    private int lastPointerX;

    /**
     * The y coordinate from the previous pointer event.
     */
    private int lastPointerY;

    /**
     * The time when the previous pointer press was received.
     */
    private long lastPressTime;

    static {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }

    /**
     * Creates a new text view.
     * @param location the location of the text
     */
    public TextView(String location) {
        super(location);
        lines = new LineIndex();
        // Only the vertical metrics are set here; the gutter and text offsets stay zero until text
        // is loaded.
        updateLayout();
    }

    /**
     * Loads and displays the specified file.
     * @param connection the handle of the file to read from
     * @throws IOException if the file cannot be opened
     */
    public final void loadFromFile(FileConnection connection) throws IOException {
        try {
            loadFromStream(connection.openInputStream());
        } finally {
            // The connection is closed after loading, even when opening or reading fails.
            MiscUtils.closeConnection(connection);
        }
    }

    /**
     * Loads and displays text from the specified stream.
     * @param input the stream to read from
     */
    public final void loadFromStream(InputStream input) {
        // read
        try {
            lines.read(input);
        } finally {
            MiscUtils.closeInputStream(input);
        }
        // measure
        computeGutter();
        measureLines();
    }

    @Override
    protected final void sizeChanged(int w, int h) {
        updateLayout();
    }

    @Override
    protected final boolean handleAction(KeyInfo key, int action) {
        if (super.handleAction(key, action)) {
            return true;
        }

        // scroll to the end or the beginning of the widest visible line
        if (key.isSoftKey2()) {
            // The limit is negative when the widest line fits, and then scrollX, which never goes
            // below 0, is left alone.
            int max = maxTextWidth - (getWidth() - textX);
            if (scrollX < max) {
                scrollX = max;
                repaint();
            }
            return true;
        } else if (key.isSoftKey1()) {
            if (scrollX > 0) {
                scrollX = 0;
                repaint();
            }
            return true;
        }

        // jump to the last or the first line
        if (key.isStar() || key.isHash()) {
            // The top moves to the last full page and only when the text is longer than one page.
            if (lines.size() > visibleLines && topLine < lines.size() - visibleLines) {
                topLine = lines.size() - visibleLines;
                measureLines();
                repaint();
            }
            return true;
        } else if (key.isDigit(1) || key.isDigit(3)) {
            if (lines.size() > visibleLines && topLine > 0) {
                topLine = 0;
                measureLines();
                repaint();
            }
            return true;
        }

        // navigation; a repeated key moves by a page
        if (key.isDown()) {
            if (lines.size() - topLine > visibleLines) {
                // A repeated key moves a page and is then clamped; with 100 lines, 20 visible and
                // top 75, the top becomes 95 and is clamped to 80.
                if (action == 2) {
                    topLine += visibleLines;
                } else {
                    topLine++;
                }
                if (lines.size() - topLine < visibleLines) {
                    topLine = lines.size() - visibleLines;
                }
                measureLines();
                repaint();
            }
            return true;

        } else if (key.isUp()) {
            if (topLine > 0) {
                if (action == 2) {
                    topLine -= visibleLines;
                } else {
                    topLine--;
                }
                if (topLine < 0) {
                    topLine = 0;
                }
                measureLines();
                repaint();
            }
            return true;

        } else if (key.isRight()) {
            int max = maxTextWidth - (getWidth() - textX);
            if (scrollX < max) {
                if (action == 2) {
                    scrollX += (getWidth() - textX) >> 1;
                } else {
                    scrollX += 10;
                }
                if (scrollX > max) {
                    scrollX = max;
                }
                repaint();
            }
            return true;

        } else if (key.isLeft()) {
            if (scrollX > 0) {
                if (action == 2) {
                    scrollX -= (getWidth() - textX) >> 1;
                } else {
                    scrollX -= 10;
                }
                if (scrollX < 0) {
                    scrollX = 0;
                }
                repaint();
            }
            return true;
        }

        // any other key press closes the viewer
        if (action == 1) {
            // The viewer is closed only on a press, and false is still returned afterwards.
            ScreenManager.popScreen();
        }
        return false;
    }

    @Override
    protected final boolean handlePointer(int x, int y, int action) {
        if (super.handlePointer(x, y, action)) {
            return true;
        }

        // a quick second press closes the viewer
        if (action == 1) {
            long time = System.currentTimeMillis();
            // A second press within 600 ms, or a press on the OK area, closes the viewer.
            if (time - lastPressTime <= 600L || isOkHit(x, y)) {
                ScreenManager.popScreen();
            }
            lastPointerX = x;
            lastPointerY = y;
            lastPressTime = time;
            return true;
        }
        // check if the pointer is being dragged
        else if (action == 2) {
            int dx = lastPointerX - x;
            int dy = lastPointerY - y;
            int oldX = scrollX;
            int oldY = topLine;
            int maxX = maxTextWidth - (getWidth() - textX);

            // scroll horizontally if possible
            if (dx != 0) {
                // Horizontal dragging applies only when the widest visible line is wider than the
                // text area.
                if (maxTextWidth + textX > getWidth()) {
                    lastPointerX = x;
                    scrollX += dx;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    if (scrollX > maxX) {
                        scrollX = maxX;
                    }
                }
            }

            // scroll vertically by whole lines
            int rows = dy / lineHeight;
            if (rows != 0) {
                if (lines.size() > visibleLines) {
                    lastPointerY -= rows * lineHeight;
                    topLine += rows;
                    if (topLine < 0) {
                        topLine = 0;
                    }
                    if (topLine + visibleLines > lines.size()) {
                        topLine = lines.size() - visibleLines;
                    }
                }
            }

            // dx and dy are reused as change flags; the widths are remeasured only when the top
            // line moved.
            dx = oldX != scrollX ? 1 : 0;
            dy = oldY != topLine ? 1 : 0;

            if (dy != 0 || dx != 0) {
                if (dy != 0) {
                    measureLines();
                }
                repaint();
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void paint(Graphics g) {
        // paint the background of the gutter
        g.setColor(0xffa4eda3);
        g.fillRect(0, 0, gutterWidth, getHeight());

        // paint the vertical line that divides the gutter and the text
        g.setColor(0xff4040ff);
        g.fillRect(gutterWidth, 0, 1, getHeight());

        // paint the text background
        g.setColor(0xffffffff);
        g.fillRect(separatorX, 0, getWidth() - separatorX, getHeight());

        // determine the number of lines to paint
        int count = Math.min(visibleLines + partialLine, lines.size() - topLine);
        g.setFont(font);

        // render line numbers
        for (int i = 0, j = topLine, y = 0; i < count; i++, j++, y += lineHeight) {
            g.setColor(0xff5c5c5c);
            g.drawString(Integer.toString(j + 1), gutterWidth - 1, y, Graphics.TOP | Graphics.RIGHT);
        }

        // render the text itself
        // only the visible lines are drawn, so only x clipping is needed
        g.setClip(textX, 0, getWidth(), getHeight());
        for (int i = 0, j = topLine, y = 0; i < count; i++, j++, y += lineHeight) {
            g.setColor(0xff000000);
            g.drawString(lines.lineAt(j), textX - scrollX, y, Graphics.TOP | Graphics.LEFT);
        }
        drawOkIcon(g);
    }

    /**
     * Measures the width of the widest visible line. This must be done
     * every time <code>topLine</code> changes.
     */
    private final void measureLines() {
        maxTextWidth = 0;
        int count = Math.min(visibleLines + partialLine, lines.size() - topLine);
        for (int i = 0, j = topLine; i < count; i++, j++) {
            maxTextWidth = Math.max(maxTextWidth, font.stringWidth(lines.lineAt(j)));
        }
    }

    /**
     * Calculates the width of the gutter based on the number of digits
     * in the line count.
     */
    private final void computeGutter() {
        // The gutter is as wide as a run of nines with as many digits as the line count, so 1234
        // lines measure "9999" plus 1 pixel on each side.
        int longestNum = Integer.toString(lines.size()).length();
        String longestDigits = "";
        for (int i = 0; i < longestNum; i++) {
            longestDigits += "9";
        }
        gutterWidth = 1 + font.stringWidth(longestDigits) + 1;
        separatorX = gutterWidth + 1;
        textX = separatorX + 2;
    }

    /**
     * Recalculates the layout after changing the canvas height.
     */
    private final void updateLayout() {
        visibleLines = getHeight() / lineHeight;
        // A leftover height adds one partial line; a 100 pixel view with 12 pixel lines gives 8
        // full lines and 1 partial.
        partialLine = getHeight() % lineHeight > 0 ? 1 : 0;
    }

}
