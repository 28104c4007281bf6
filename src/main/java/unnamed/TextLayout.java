package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The rich text engine's intermediate stage for text rendering. This class exists to separate
 * the laying-out process from the rendering process itself. Without an intermediate stage,
 * each text would have to be laid out each time it is rendered.
 */
public class TextLayout {

    /**
     * The string to be laid out.
     */
    private String str;

    /**
     * The list of metadata that describe how segments of <code>str</code>
     * should be rendered.
     */
    private Vector segs;

    /**
     * The list of line layouts.
     */
    private Vector lines;

    /**
     * The mode that was passed to {@link #parse(String, int)}.
     */
    private int mode;

    /**
     * The total height of this layout.
     */
    private int totalHeight;

    /**
     * Parse the given string and generate its layout.
     * @param string the string to parse and lay out
     * @param mode the layout mode passed on to the wrapper
     * @return a layout object that represents the resulting layout
     */
    public static final TextLayout parse(String string, int mode) {
        TextLayout layout = new TextWrapper().wrap(string, mode);
        if (layout.lines.size() > 0) {
            layout.totalHeight += layout.lastLine().getHeaderLow12();
        }
        layout.mode = mode;
        return layout;
    }

    /**
     * Return the total height of this layout.
     * @return {@link #totalHeight}
     */
    public final int getHeight() {
        return totalHeight;
    }

    /**
     * Return the resulting Y position of the line at the specified index.
     * @param number the index of the line to calculate
     * @return the Y position of that line, or -1 if no such line exists
     * @see #getLineCount
     */
    public final int getLineY(int number) {
        if (number >= 0 && number < getLineCount()) {
            return totalHeight - ((PackedRecord) lines.elementAt(number)).getExtentLow();
        }
        return -1;
    }

    /**
     * Return the number of lines in this layout.
     */
    public final int getLineCount() {
        return lines.size();
    }

    /**
     * Return the number of text segments in this layout.
     */
    public final int getSegmentCount() {
        return segs.size();
    }

    /**
     * Render this layout with the specified graphics context.
     * @param g the graphics context to render the string
     * @param offset the X coordinate to draw the string from
     * @param baseLine the Y coordinate to draw the string from
     * @param startAt the line that should be rendered on top;
     *        negative values start at the first line
     * @param align either {@link Graphics#HCENTER}, {@link Graphics#LEFT},
     *        or {@link Graphics#RIGHT}
     * @param rtl {@code true} to flow from right to left;
     *        {@code false} to flow from left to right
     */
    public final void paint(Graphics g, int offset, int baseLine, int startAt, int align, boolean rtl) {
        if (g == null) {
            return;
        }
        int x = offset, y = baseLine, line = startAt;
        if (line < 0) {
            line = 0;
        }
        PackedRecord l = null;
        PackedEntry segment = null;

        // cache the clip bounds
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth(), clipBottom = clipY + g.getClipHeight();

        for (int segNum = ((PackedRecord) lines.elementAt(line)).getHeaderHigh20(); segNum < segs.size(); segNum++) {
            segment = (PackedEntry) segs.elementAt(segNum);

            // a segment that starts a new line moves to the next line record
            if (segment.isHidden()) {
                l = (PackedRecord) lines.elementAt(line++);
                if (rtl) {
                    switch (align) {
                        case Graphics.LEFT:
                            x = offset + l.getExtentHigh();
                            break;
                        case Graphics.RIGHT:
                            x = offset;
                            break;
                        case Graphics.HCENTER:
                            x = offset + (l.getExtentHigh() >> 1);
                            break;
                    }
                } else {
                    switch (align) {
                        case Graphics.RIGHT:
                            x = offset - l.getExtentHigh();
                            break;
                        case Graphics.LEFT:
                            x = offset;
                            break;
                        case Graphics.HCENTER:
                            x = offset - (l.getExtentHigh() >> 1);
                            break;
                    }
                }
                int now = y;
                y += l.getHeaderLow12();
                if (now >= clipBottom) {
                    return;
                }
            }

            // don't paint strings that wouldn't appear within the clip anyway
            if (y > clipY && x <= clipRight) {
                applyStyle(g, segment);
                int offset1 = segment.getSize(),
                    offset2 = offset1 + segment.getKind();
                if (rtl) {
                    g.drawString(str.substring(offset1, offset2), x, y, Graphics.BOTTOM | Graphics.RIGHT);
                    x -= segment.getOffset();
                } else {
                    g.drawString(str.substring(offset1, offset2), x, y, Graphics.BOTTOM | Graphics.LEFT);
                    x += segment.getOffset();
                }
            } else {
                x += rtl ? -segment.getOffset() : segment.getOffset();
            }
        }
    }

    /**
     * Create a new, empty layout.
     * @param string the string to be rendered
     */
    TextLayout(String string) {
        str = string;
        segs = new Vector();
        lines = new Vector();
    }

    /**
     * Adds a segment to this layout. This method is used by
     * {@link TextWrapper#wrap(String, int)} while shaping text.
     */
    final void addSegment(PackedEntry segment, int segmentWidth, int segmentHeight) {
        if (lines.size() > 0 && (segment == null || !segment.isHidden())) {
            PackedRecord l = lastLine();
            if (l.getExtentHigh() < segmentWidth) {
                l.setExtentHigh(segmentWidth);
            }
            if (l.getHeaderLow12() < segmentHeight) {
                l.setHeaderLow12(segmentHeight);
            }
        }

        // a null segment only updates the metrics of the last line
        if (segment == null) {
            return;
        }
        segs.addElement(segment);
        if (segment.isHidden()) {
            if (lines.size() > 0) {
                totalHeight += lastLine().getHeaderLow12();
            }
            lines.addElement(new PackedRecord(segs.size() - 1, segmentWidth, segmentHeight, totalHeight));
        }
    }

    /**
     * Apply the given text style on the specified graphics context.
     */
    private static final void applyStyle(Graphics g, PackedEntry segment) {
        g.setColor(segment.getCount());
        g.setFont(Font.getFont(segment.isDirectory() ? Font.FACE_MONOSPACE : Font.FACE_PROPORTIONAL,
                               (segment.isReadOnly() ?  Font.STYLE_BOLD : Font.STYLE_PLAIN)
                               | (segment.isSystem() ?  Font.STYLE_UNDERLINED : Font.STYLE_PLAIN)
                               | (segment.isArchive() ? Font.STYLE_ITALIC : Font.STYLE_PLAIN),
                               SizeCodes.styleToSizeCode(segment)));
    }

    /**
     * Return a reference to the last line in this layout.
     */
    private final PackedRecord lastLine() {
        return (PackedRecord) lines.lastElement();
    }

}
