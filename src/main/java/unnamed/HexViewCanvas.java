package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A canvas that displays the contents of a file in hex.
 */
public final class HexViewCanvas extends MediaResource {

    /**
     * The character offsets of the hex frames within the
     * hex font sprite.
     */
    private static final int[] hexFrameIds = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    /** The sprite with digits and letters to display the hex dump. */
    private Sprite glyphs;
    /** The glyph cell size, and the width the font was picked for. */
    private int glyphHeight, glyphWidth, halfGlyphWidth, cachedWidth;

    /** The number of 8-byte rows in the dump. */
    private int rowCount;

    /** The loaded data, in 8192-byte chunks. */
    private Vector chunks = new Vector();
    /** The number of bytes in the loaded data. */
    private int dataLength;

    /** The current scroll position, in bytes. */
    private int scrollOffset;
    /** The maximum scroll position, in bytes. */
    private int maxScroll;

    /** The number of rows visible on the screen. */
    private int visibleRows, partialRow;

    /** The width of the hex dump area, i.e., everything except the ascii area. */
    private int hexWidth;
    /** The width of the ascii dump area. */
    private int asciiWidth;

    /** The width of the scroll bar area. */
    private int scrollBarWidth;
    /** The height of the scroll bar thumb. */
    private int thumbHeight;

    /** The x coordinate where the hex dump area starts. */
    private int hexX;

    /** What the pointer drags: 0 the rows, 1 the scroll bar, -1 nothing. */
    private int dragState, dragStartY;
    /**
     * Time of the last tap, used to detect a double tap.
     */
    private long lastTapTime;

    // Constructors/Finalizer.
    /**
     * Creates a new <code>HexViewCanvas</code> for the file at
     * a specified location.
     *
     * @param location the file's location
     */
    public HexViewCanvas(String location) {
        // The font depends on the width, so it is picked as soon as the view exists.
        super(location);
        updateFont();
    }


    // Public instance methods.
    /**
     * Loads the contents of a data file into this view.
     *
     * @param file the file connection
     * @throws IOException if the file could not be read
     */
    public final void loadFromFile(FileConnection file) throws IOException {
        InputStream in = null;
        try {
            in = file.openInputStream();
            loadFromStream(in);
        } finally {
            // Only the connection is closed here; loadFromStream always closes the stream.
            MiscUtils.closeConnection(file);
        }
    }

    /**
     * Loads data from an input stream.
     *
     * @param in the input stream
     * @throws IOException if the stream could not be read
     */
    public final void loadFromStream(InputStream in) throws IOException {
        // Calls updateFont so glyph sizes match the current width before the layout is computed.
        int len = -1;

        updateFont();
        dataLength = 0;
        chunks.removeAllElements();

        try {
            do {
                byte[] data = new byte[8192];
                // Fills the whole chunk: paintRows takes every chunk as full.
                int n;
                // A single read may return less than asked, so reads repeat until the chunk is
                // full or the stream ends.
                len = 0;
                while (len < 8192 && (n = in.read(data, len, 8192 - len)) > 0)
                    len += n;
                // Only the last chunk can be partly filled; bytes past dataLength are never
                // painted. An empty stream leaves no chunks and zero rows.
                if (len > 0) {
                    dataLength += len;
                    chunks.addElement(data);
                }
            } while (len > 0);
        } finally {
            MiscUtils.closeInputStream(in);
        }
        // Rounds up to whole 8-byte rows: 20 bytes gives 3 rows.
        rowCount = dataLength / 8 +
                (((dataLength % 8) > 0) ? 1 : 0);

        updateLayout();
    }


    // Overriden instance methods.
    protected final void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        // The font must be updated before the layout, which uses the glyph sizes.
        updateFont();
        updateLayout();
    }

    protected final boolean handleAction(KeyInfo keys, int action) {
        if (super.handleAction(keys, action)) return true;
        boolean down = keys.isDown();

        // Keys other than up and down do not scroll; action 1 closes the view.
        if (!keys.isUp() && !down) {
            if (action == 1)
                ScreenManager.popScreen();
            return false;
        }
        // Also guarantees that maxScroll is positive for the clamping below.
        if (rowCount <= visibleRows)
            return true;

        // Scrolls by a single row, or by 16 rows.
        int prevOffset = scrollOffset;
        // Action 2 scrolls a page of 16 rows (128 bytes); anything else scrolls one row (8 bytes).
        int moveOffset = (action == 2) ? 8 * 16 : 8 * 1;

        if (down)
            scrollOffset += moveOffset;
        else
            scrollOffset -= moveOffset;

        if (scrollOffset < 0)
            scrollOffset = 0;
        if (scrollOffset > maxScroll)
            scrollOffset = maxScroll;

        // Repaints if something changed,
        if (scrollOffset != prevOffset)
            repaint();
        return true;
    }

    protected final boolean handlePointer(int x, int y, int action) {
        if (super.handlePointer(x, y, action)) return true;

        if (action == 3) {
            dragState = -1;
            return false;
        } else if (action == 1 && isOkHit(x, y)) {
            ScreenManager.popScreen();
            return true;
        } else if (x >= (getWidth() - scrollBarWidth)) {
            if (action == 1)
                dragState = 1;
            if (dragState != 1)
                return false;
            // Ignores dragging if the contents fit in one screen.
            if (rowCount <= visibleRows || glyphs == null) {
                return false;
            } else {
                int prevScroll = scrollOffset;
                int rangeEnd = getHeight() - thumbHeight;

                // Limits pen y.
                if (y > rangeEnd)
                    y = rangeEnd;
                // Finds where the point lands to the bar range,
                // that is the exact offset we should scroll to.
                scrollOffset = (int) (((long) maxScroll * y) / rangeEnd);

                if (scrollOffset > maxScroll)
                    scrollOffset = maxScroll;
                if (scrollOffset < 0)
                    scrollOffset = 0;
                if (prevScroll != scrollOffset)
                    repaint();
                return true;
            }
        } else if (action == 1) {
            long currentTapTime = System.currentTimeMillis();

            // A second tap within 600 ms closes the view.
            if ((currentTapTime - lastTapTime) <= 600L) {
                ScreenManager.popScreen();
            }
            dragState = 0;
            dragStartY = y;
            lastTapTime = currentTapTime;
            return true;
        } else if (dragState != 0)
            return false;
        else if (action != 2)
            return false;
        else if (rowCount <= visibleRows || glyphs == null)
            return false;
        int deltaY = dragStartY - y;
        // Example: a 12 px glyph height and a 30 px upward drag scroll 2 rows (16 bytes);
        // dragStartY moves 24 px, keeping 6 px for the next move.
        int fullRows = deltaY / glyphHeight;
        int prevScroll = scrollOffset;

        /* Scrolls by whole rows, keeping the rest
         * of the drag for later.
         */
        if (fullRows != 0) {
            dragStartY -= fullRows * glyphHeight;
            scrollOffset += (fullRows * 8);
            if (scrollOffset > maxScroll)
                scrollOffset = maxScroll;
            if (scrollOffset < 0)
                scrollOffset = 0;
        }
        if (prevScroll != scrollOffset)
            repaint();
        return true;
    }

    protected final void paint(Graphics g) {
        // MIDP setColor(int) ignores the top byte, so only the low 24 bits set the color.
        g.setColor(0xFFFFFFFF);
        g.fillRect(0, 0, hexX + hexWidth, getHeight());
        g.setColor(0xFF4040FF);
        g.drawLine(hexX + hexWidth, 0, hexX + hexWidth, getHeight());

        g.setColor(0xFFC0FFC0);
        g.fillRect(hexX + hexWidth + 1, 0, asciiWidth, getHeight());
        g.setColor(0xFF808080);
        g.drawLine(hexX + hexWidth + asciiWidth + 1, 0, hexX + hexWidth + asciiWidth + 1, getHeight());

        if (glyphs != null)
            paintRows(g);
        if (scrollBarWidth > 0)
            paintScrollBar(g);
        drawOkIcon(g);
    }


    // Private instance methods.
    /**
     * Paints the hex dump and the ASCII text.
     */
    private final void paintRows(Graphics g) {
        int row = 0;
        int rowY = 0;
        int offset = scrollOffset;

        // Paints the fully visible rows plus one clipped row, stopping at the end of the data.
        while (row < (visibleRows + partialRow) && offset < dataLength) {
            int remaining = dataLength - offset;
            byte[] bytes = null;
            int rowOffset = offset % 8192;

            // Relies on every chunk but the last being a full 8192 bytes.
            bytes = (byte[]) chunks.elementAt(offset / 8192);
            // The last row may hold fewer than 8 bytes.
            drawRow(g, rowY, bytes, rowOffset, (remaining < 8) ? remaining : 8);
            row++;
            rowY += glyphHeight;
            offset += 8;
        }
    }

    /**
     * Paints a single row.
     *
     * @param g the graphics context
     * @param y the y offset
     * @param bytes the buffer that holds the data
     * @param offset the offset within the buffer to get
     * the data from
     * @param remaining Количество байт.
     */
    private final void drawRow(Graphics g, int y, byte[] bytes, int offset, int remaining) {
        int i = 0;
        int hexOffset = hexX;
        // Each byte takes two digit glyphs plus a half-glyph gap: an 8 px glyph gives 20 px per
        // byte and 160 px per row.
        int incr = glyphWidth + glyphWidth + halfGlyphWidth;

        // Drawing is skipped for an empty or out-of-range row, or one longer than 8 bytes.
        if (bytes == null || offset < 0 || remaining <= 0 || remaining > 8) {
            return;
        } else {
            /* Draws the hex dump. */
            while (i < remaining) {
                int ch = bytes[offset + i] & 0x0FF;

                // High nibble first, then low nibble.
                glyphs.setFrame(hexFrameIds[(ch / 16)]);
                glyphs.setPosition(hexOffset, y);
                glyphs.paint(g);
                glyphs.setFrame(hexFrameIds[(ch % 16)]);
                glyphs.setPosition(hexOffset + glyphWidth, y);
                glyphs.paint(g);
                i++;
                hexOffset += incr;
            }
            /* Draws the plain-text dump. */
            i = 0;
            // The text column starts after the 8 hex cells and the 1 px separator line.
            hexOffset = hexX + incr * 8 + 1;
            while (i < remaining) {
                int ch = bytes[offset + i] & 0x0FF;

                // The byte value is the frame index, because the font sheet holds 16 x 16 = 256
                // glyphs.
                glyphs.setFrame(ch);
                glyphs.setPosition(hexOffset, y);
                glyphs.paint(g);
                i++;
                hexOffset += glyphWidth;
            }
        }
    }

    /**
     * Paints the scroll bar.
     *
     * @param g the graphics context
     */
    private final void paintScrollBar(Graphics g) {
        int xpos = hexX + hexWidth + asciiWidth + 2;
        int cornerArc;

        /* Paints the scroll bar area. */
        g.setColor(0xFFFFFFFF);
        g.fillRect(xpos, 0, scrollBarWidth, getHeight());

        /* Paints the scroll bar "thumb". */
        if (thumbHeight > 0) {
            // The thumb exists only when rowCount > visibleRows, which makes maxScroll positive,
            // so this division cannot divide by zero.
            int thumbY = (int) ((((long) (getHeight() - thumbHeight)) * scrollOffset) /
                    maxScroll);

            /* Fills the inner part of the thumb. */
            g.setColor(0x0FFDD3AD);
            g.fillRect(xpos + 1, thumbY + 1, scrollBarWidth - 2, thumbHeight - 2);

            /* Outlines the thumb. */
            g.setColor(0xFFFF861B);
            // The corner arc is at most 6 px, or half the thumb height for short thumbs.
            cornerArc = (thumbHeight >= 6) ? 6 : (thumbHeight >> 1);
            g.drawRoundRect(xpos, thumbY, scrollBarWidth - 1,
                    thumbHeight - 1, cornerArc, cornerArc);
        }
    }

    /**
     * Updates the layout fields in response to a
     * geometry change in the container.
     *
     */
    private final void updateLayout() {
        // Visible rows must be known before maxScroll and the thumb, which both depend on them.
        updateVisibleRows();
        updateMaxScroll();
        updateColumns();
        updateThumb();
    }

    /**
     * Обновляет количество видимой информации.
     */
    private final void updateVisibleRows() {
        // Precalculates how many rows can fit the screen.
        visibleRows = getHeight() / glyphHeight;
        // Counts a row that is only partly visible at the bottom, so that it is painted too.
        partialRow = ((getHeight() % glyphHeight) > 0) ? 1 : 0;
    }

    /**
     * Обновляет максимальное смещение прокрутки.
     */
    private final void updateMaxScroll() {
        int m = dataLength % 8;
        // Example: 100 bytes round up to 104; with 10 visible rows, maxScroll is 104 - 80 = 24.
        int roundedSize = dataLength + ((m == 0) ? 0 : (8 - m));

        // Negative when everything fits; callers check rowCount <= visibleRows before using it.
        maxScroll = roundedSize - visibleRows * 8;

    }

    /**
     * Обновляет ширину колонок и полосы прокрутки.
     */
    private final void updateColumns() {
        hexWidth = (glyphWidth + glyphWidth + halfGlyphWidth) * 8;
        asciiWidth = glyphWidth * 8;

        int widthMargin = getWidth() - (hexWidth + asciiWidth + 2);
        // With at least 10 px to spare, the bar gets 10 px and the dump is right-aligned;
        // otherwise the bar takes what is left, possibly nothing, and the dump starts at x 0.
        if (widthMargin >= 10) {
            scrollBarWidth = 10;
            hexX = getWidth() - scrollBarWidth - (hexWidth + asciiWidth + 2);
        } else {
            scrollBarWidth = widthMargin;
            hexX = 0;
        }
    }

    /**
     * Обновляет высоту ползунка прокрутки.
     */
    private final void updateThumb() {
        if (rowCount <= visibleRows)
            thumbHeight = 0;
        else {
            // Proportional to the visible share, at least 3 px: 300 px height, 25 visible rows and
            // 100 rows give 75 px.
            thumbHeight = (getHeight() * visibleRows) / rowCount;
            if (thumbHeight < 3)
                thumbHeight = 3;
        }
    }

    private final boolean updateFont() {
        // Calculates a proper font size for the current dimensions.
        if (cachedWidth != getWidth()) {
            // Cleared first so nothing is painted with a stale sprite if every size fails.
            glyphs = null;

            cachedWidth = getWidth();
            // One size step per 28 px of width: 240 px gives size 8; widths under 28 px start at 0
            // and give up at once.
            int fontSize = (int) (((float) cachedWidth) / 28.0);

            // Tries smaller fonts until one loads.
            for (;;) {
                try {
                    loadGlyphs(MiscUtils.fillPlaceholder("/media/font%1.png", fontSize));
                    break;
                } catch (Exception ex) {
                    // Tries the next smaller size until one loads; at size 0 it stops and leaves
                    // glyphs null.
                    fontSize--;
                }

                if (fontSize <= 0)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Loads the font image and builds the glyph sprite from it.
     *
     * @param fileName the font image file name
     */
    private final void loadGlyphs(String fileName) {
        Image font = MiscUtils.loadImage(fileName);

        // The font image is a 16 x 16 grid of equal cells, one per byte value.
        glyphHeight = font.getHeight() >> 4;
        glyphWidth = font.getWidth() >> 4;
        halfGlyphWidth = glyphWidth >> 1;

        /* Initializes the sprite. */
        glyphs = new Sprite(font, glyphWidth, glyphHeight);
    }
}
