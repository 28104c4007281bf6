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
     * The width that was passed to {@link #parse(String, int)}.
     */
    private int width;

    /**
     * The total height of this layout.
     */
    private int totalHeight;

    /**
     * Parse the given string and generate its layout.
     * @param string the string to parse and lay out
     * @param width the width to wrap the lines at
     * @return a layout object that represents the resulting layout
     */
    public static final TextLayout parse(String string, int width) {
        TextLayout layout = new TextWrapper().wrap(string, width);
        if (layout.lines.size() > 0) {
            // addSegment adds a line's height only when the next line starts, so the last line's
            // height is added here.
            layout.totalHeight += layout.lastLine().getHeight();
        }
        layout.width = width;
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
            // Tops are measured down from the first line, so this is the distance from a line's
            // top to the layout's bottom; heights 10 and 12 give tops 0 and 10, a total of 22, and
            // Y values 22 and 12.
            return totalHeight - ((TextLine) lines.elementAt(number)).getTop();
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
        TextLine l = null;
        TextSegment segment = null;

        // cache the clip bounds
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth(), clipBottom = clipY + g.getClipHeight();

        // Painting starts at the first segment of the start line; an empty layout, or a start line
        // past the end, makes elementAt throw.
        for (int segNum = ((TextLine) lines.elementAt(line)).getFirstSegment(); segNum < segs.size(); segNum++) {
            segment = (TextSegment) segs.elementAt(segNum);

            // a segment that starts a new line moves to the next line record
            if (segment.isLineStart()) {
                // The post-increment makes the next line-start segment pick the following line
                // record.
                l = (TextLine) lines.elementAt(line++);
                // In right-to-left flow x is the right edge of the line, so a line of width 80
                // aligned LEFT at offset 10 starts at x = 90.
                if (rtl) {
                    switch (align) {
                        case Graphics.LEFT:
                            x = offset + l.getWidth();
                            break;
                        case Graphics.RIGHT:
                            x = offset;
                            break;
                        case Graphics.HCENTER:
                            x = offset + (l.getWidth() >> 1);
                            break;
                    }
                } else {
                    switch (align) {
                        case Graphics.RIGHT:
                            x = offset - l.getWidth();
                            break;
                        case Graphics.LEFT:
                            x = offset;
                            break;
                        case Graphics.HCENTER:
                            x = offset - (l.getWidth() >> 1);
                            break;
                    }
                }
                // Strings are anchored at BOTTOM, so y becomes this line's bottom; painting stops
                // once a line's top is at or below the clip's bottom.
                int now = y;
                y += l.getHeight();
                if (now >= clipBottom) {
                    return;
                }
            }

            // don't paint strings that wouldn't appear within the clip anyway
            if (y > clipY && x <= clipRight) {
                applyStyle(g, segment);
                int start = segment.getStart(),
                    end = start + segment.getLength();
                if (rtl) {
                    g.drawString(str.substring(start, end), x, y, Graphics.BOTTOM | Graphics.RIGHT);
                    x -= segment.getWidth();
                } else {
                    g.drawString(str.substring(start, end), x, y, Graphics.BOTTOM | Graphics.LEFT);
                    x += segment.getWidth();
                }
            } else {
                // Skipped segments still advance x so the segments after them keep their
                // positions.
                x += rtl ? -segment.getWidth() : segment.getWidth();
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
    final void addSegment(TextSegment segment, int lineWidth, int lineHeight) {
        // A segment continuing the line, or a null one, can only grow the last line's width and
        // height.
        if (lines.size() > 0 && (segment == null || !segment.isLineStart())) {
            TextLine l = lastLine();
            if (l.getWidth() < lineWidth) {
                l.setWidth(lineWidth);
            }
            if (l.getHeight() < lineHeight) {
                l.setHeight(lineHeight);
            }
        }

        // a null segment only updates the metrics of the last line
        if (segment == null) {
            return;
        }
        segs.addElement(segment);
        if (segment.isLineStart()) {
            if (lines.size() > 0) {
                // The previous line's height is added first, so each new line records its top as
                // the sum of all lines above it.
                totalHeight += lastLine().getHeight();
            }
            // The line's first segment is the one just appended.
            lines.addElement(new TextLine(segs.size() - 1, lineWidth, lineHeight, totalHeight));
        }
    }

    /**
     * Apply the given text style on the specified graphics context.
     */
    private static final void applyStyle(Graphics g, TextSegment segment) {
        g.setColor(segment.getColor());
        g.setFont(Font.getFont(segment.isMonospace() ? Font.FACE_MONOSPACE : Font.FACE_PROPORTIONAL,
                               (segment.isBold() ?  Font.STYLE_BOLD : Font.STYLE_PLAIN)
                               | (segment.isUnderlined() ?  Font.STYLE_UNDERLINED : Font.STYLE_PLAIN)
                               | (segment.isItalic() ? Font.STYLE_ITALIC : Font.STYLE_PLAIN),
                               SizeCodes.fontSizeOf(segment)));
    }

    /**
     * Return a reference to the last line in this layout.
     */
    private final TextLine lastLine() {
        return (TextLine) lines.lastElement();
    }

}
