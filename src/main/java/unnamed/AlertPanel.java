/*
 * Draws a centered modal box with a gradient title bar that holds an optional icon and one line of
 * truncated text, sized as percentages of the host canvas. The constructor builds the title-bar
 * gradient first, because the vertical layout needs its height, and then computes the horizontal
 * and vertical geometry. onSizeChanged recomputes only the axis that changed. Layout fields are
 * written under the object lock and read through the synchronized getters, or by drawBox from a
 * locked snapshot, so a paint uses one consistent geometry. While shown, the panel consumes all
 * key and pointer events, and the alertType constructor also picks a stock icon and plays a sound.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlertPanel extends Widget
{
    private String text;

    private Image icon;

    /**
     * Share of the host width in percent. The constructor keeps only values in 1..100 and uses 80
     * for anything else; heightPercent follows the same rule.
     */
    private int widthPercent;

    private int heightPercent;

    /**
     * Number of title-bar rows: the larger of the icon height and the font height, so the bar fits
     * whichever is taller.
     */
    private int gradientHeight;

    private int[] gradientColors;

    /**
     * Icon top relative to boxY: one pixel for the top border plus half the spare bar height,
     * which centers the icon vertically.
     */
    private int iconOffsetY;

    private int textOffsetY;

    private int boxX;

    private int boxY;

    private int boxWidth;

    private int boxHeight;

    /**
     * The inner area lies inside the one-pixel border and, vertically, below the title bar and its
     * separator. innerRight and innerBottom are inclusive pixel coordinates.
     */
    private int innerLeft;

    private int innerRight;

    private int innerTop;

    private int innerBottom;

    private int innerWidth;

    private int innerHeight;

    /**
     * Holds the text cut to fit the inner width after the icon. It stays null when no text was
     * given, and then no text is drawn.
     */
    private String wrappedText;

    /**
     * Horizontal gap from the inner edge to the text: the icon width plus one, plus two more;
     * without an icon it is just two.
     */
    private int textOffsetX;

    public AlertPanel(final BaseCanvas host, final String text, final int widthPercent, final int heightPercent, final Image icon)
    {
        super(host, true, false);

        this.text = text;
        this.icon = icon;
        // Zero, negative or over-100 percentages fall back to 80, so the box never exceeds the
        // host.
        this.widthPercent = ((widthPercent > 0) && (widthPercent <= 100)) ? widthPercent : 80;
        this.heightPercent = ((heightPercent > 0) && (heightPercent <= 100)) ? heightPercent : 80;

        // Must run before layoutVertical, which reads gradientHeight to place the inner area.
        // Without an icon, the bar height comes from the font alone.
        buildGradient(((this.icon != null) ? this.icon.getHeight() : 0));

        layoutHorizontal();
        layoutVertical();
    }

    public AlertPanel(final BaseCanvas host, final String text, final int widthPercent, final int heightPercent, final int alertType)
    {
        // The low 16 bits of alertType pick the stock icon. Unknown types give a null icon and a
        // text-only box.
        this(host, text, widthPercent, heightPercent, loadAlertIcon(alertType));

        playAlert(alertType);
    }

    public void onSizeChanged(final boolean widthChanged, final boolean heightChanged)
    {
        super.onSizeChanged(widthChanged, heightChanged);
        // Text is truncated again only on a width change, because the truncation depends on
        // innerWidth.
        if (widthChanged)
        {
            layoutHorizontal();
        }
        if (heightChanged)
        {
            layoutVertical();
        }

    }

    protected void layout()
    {
        drawBox(this.getGraphics());
        this.flush();
    }

    /**
     * <p>Attempts to handle the given key. If an AlertPanel is visible, all
     * actions should just be handled here.</p>
     */
    public boolean accepts(final KeyInfo key, final int action)
    {
        return true;
    }

    /**
     * <p>Attempts to handle a pointer event. If an AlertPanel is visible, all
     * actions should just be handled here.</p>
     */
    public boolean handlePointer(final int x, final int y, final int type)
    {
        return true;
    }

    /**
     * These getters share the lock with the layout methods, so a caller never reads half-updated
     * geometry during a resize.
     */
    protected final synchronized int getX()
    {
        return this.boxX;
    }

    protected final synchronized int getY()
    {
        return this.boxY;
    }

    protected final synchronized int getWidth()
    {
        return this.boxWidth;
    }

    protected final synchronized int getHeight()
    {
        return this.boxHeight;
    }

    protected final synchronized int getInnerLeft()
    {
        return this.innerLeft;
    }

    protected final synchronized int getInnerRight()
    {
        return this.innerRight;
    }

    protected final synchronized int getInnerWidth()
    {
        return this.innerWidth;
    }

    protected final synchronized int getInnerTop()
    {
        return this.innerTop;
    }

    protected synchronized int getInnerBottom()
    {
        return this.innerBottom;
    }

    protected synchronized int getInnerHeight()
    {
        return this.innerHeight;
    }

    protected final void clipToBox(final Graphics g)
    {
        g.setClip(getInnerLeft(), getInnerTop(), getInnerWidth(), getInnerHeight());
    }

    /**
     * Draws scroll arrows clipped to the inner area. They go on the left inner edge when isRtl is
     * true and on the right edge otherwise, anchored so the image lies inside. The up arrow's top
     * sits at innerTop + y1Offset + 1, the down arrow's bottom at innerBottom + y2Offset, and each
     * arrow is drawn only when its flag is set.
     */
    protected final void drawIcons(final Graphics g, final boolean upVisible, final boolean downVisible, final int y1Offset, final int y2Offset)
    {
        clipToBox(g);

        if (isRtl())
        {
            if (upVisible)
            {
                g.drawImage(upArrow, getInnerLeft(), getInnerTop() + y1Offset + 1, Graphics.LEFT | Graphics.TOP);
            }

            if (downVisible)
            {
                g.drawImage(downArrow, getInnerLeft(), getInnerBottom() + y2Offset, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        else
        {
            if (upVisible)
            {
                g.drawImage(upArrow, getInnerRight(), getInnerTop() + y1Offset + 1, Graphics.RIGHT | Graphics.TOP);
            }

            if (downVisible)
            {
                g.drawImage(downArrow, getInnerRight(), getInnerBottom() + y2Offset, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    private final void drawBox(final Graphics g)
    {
        final int ix1;
        final int ix2;
        final int iy;
        final int bx;
        final int by;
        final int bw;
        final int bh;
        final String wrappedTxt;
        final int tx;

        // Copies the layout under the lock and draws from the copies, so a concurrent resize
        // cannot mix old and new coordinates within one paint.
        synchronized (this)
        {
            ix1 = this.innerLeft;
            ix2 = this.innerRight;
            iy = this.innerTop;
            bx = this.boxX;
            by = this.boxY;
            bw = this.boxWidth;
            bh = this.boxHeight;
            wrappedTxt = this.wrappedText;
            tx = this.textOffsetX;
        }

        setClipTo(g);

        //Gradient
        for (int i = 0, y = by + 1; i < this.gradientHeight; i++, y++)
        {
            // Rows start one below boxY to skip the top border and span only the inner width,
            // leaving the border columns for drawRect.
            g.setColor(this.gradientColors[i]);
            g.drawLine(ix1, y, ix2, y);
        }

        //Border
        g.setColor(0);
        // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the border inside
        // boxWidth by boxHeight.
        g.drawRect(bx, by, bw - 1, bh - 1);

        //Separator
        g.setColor(0x777777);
        // The separator lands right under the last gradient row. Example: boxY 40 and
        // gradientHeight 16 give gradient rows 41..56, separator row 57 and innerTop 58.
        g.drawLine(ix1, iy - 1, ix2, iy - 1);

        //Icon
        if (this.icon != null)
        {
            if (isRtl())
            {
                g.drawImage(this.icon, ix2 - 1, by + this.iconOffsetY, Graphics.RIGHT | Graphics.TOP);
            }
            else
            {
                g.drawImage(this.icon, ix1 + 1, by + this.iconOffsetY, Graphics.LEFT | Graphics.TOP);
            }
        }

        //Text
        if (wrappedTxt != null)
        {
            g.setColor(0);
            ColorHelper.applyFont(g, 0);

            if (isRtl())
            {
                // Text starts textOffsetX from the same edge as the icon. A 12-pixel icon drawn at
                // ix1+1 ends at ix1+12, and the text starts at ix1+15, leaving a two-pixel gap.
                g.drawString(wrappedTxt, (ix2 - tx), (by + this.textOffsetY), Graphics.RIGHT | Graphics.TOP);
            }
            else
            {
                g.drawString(wrappedTxt, (ix1 + tx), (by + this.textOffsetY), Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Plays the sound of the alert type unless the no-sound flag (0x10000) is set.
     */
    private static final void playAlert(final int alertType)
    {
        // Bit 0x10000 only suppresses the sound. It is masked off before the type is matched, and
        // loadAlertIcon ignores it.
        if ((alertType & 0x10000) == 0)
        {
            // Types 1, 2, 3 and 4 play the INFO, WARNING, ALARM and ERROR sounds; any other value
            // plays nothing.
            switch (alertType & 0xFFFF)
            {
                case 1:
                {
                    AlertType.INFO.playSound(ScreenManager.getDisplay());
                    break;
                }
                case 4:
                {
                    AlertType.ERROR.playSound(ScreenManager.getDisplay());
                    break;
                }
                case 2:
                {
                    AlertType.WARNING.playSound(ScreenManager.getDisplay());
                    break;
                }
                case 3:
                {
                    AlertType.ALARM.playSound(ScreenManager.getDisplay());
                    break;
                }
            }
        }
    }

    private static final Image loadAlertIcon(final int alertType)
    {
        final Image ret;

        switch (alertType & 0xFFFF)
        {
            case 1:
            {
                ret = MediaTypes.loadCachedImage("/media/info.png");
                break;
            }
            case 4:
            {
                ret = MediaTypes.loadCachedImage("/media/error.png");
                break;
            }
            case 2:
            {
                ret = MediaTypes.loadCachedImage("/media/warn.png");
                break;
            }
            case 3:
            {
                ret = MediaTypes.loadCachedImage("/media/help.png");
                break;
            }
            default:
            {
                ret = null;
            }
        }

        return ret;
    }

    private final void buildGradient(final int iconHeight)
    {
        final int fHeight = ColorHelper.getFontHeight(0);
        final int maxHeight = Math.max(iconHeight, fHeight);
        final int minHeight;
        final int maxRadius;
        final int minRadius;

        // The shift binds after the subtraction, so this is half the spare height. Example: font
        // 16 and icon 12 give maxHeight 16, a spare of 4, minHeight 2 and iconOffsetY 3.
        minHeight = maxHeight - iconHeight >> 1;
        iconOffsetY = minHeight + 1;
        textOffsetY = ColorHelper.getTextBaseline(0, 1, maxHeight);
        this.gradientHeight = maxHeight;

        // The upper part gets the rounded-down half and the lower part the rest, so a 17-row bar
        // splits into 8 and 9 rows.
        maxRadius = this.gradientHeight >> 1;
        minRadius = this.gradientHeight - maxRadius;
        this.gradientColors = new int[this.gradientHeight];

        // upper and lower halves of the title bar use separate gradients
        ColorGradient.fillGradient(16439742, 16298342, maxRadius, this.gradientColors);
        ColorGradient.fillGradient(16158524, 16694334, minRadius, this.gradientColors, maxRadius);
    }

    private final synchronized void layoutHorizontal()
    {
        int val = this.getHost().getWidth();
        // Example: a host width of 240 at 80 percent gives boxWidth 192, boxX 24, innerLeft 25,
        // innerWidth 190 and innerRight 214, one pixel inside the right border at 215.
        this.boxWidth = val * this.widthPercent / 100;
        this.boxX = (val - this.boxWidth >> 1);
        this.innerLeft = this.boxX + 1;
        this.innerWidth = this.boxWidth - 2;
        this.innerRight = this.innerLeft + this.innerWidth -1;
        this.textOffsetX = ((this.icon != null) ? (this.icon.getWidth() + 1) : 0) + 2;
        if (this.text != null)
        {
            this.wrappedText = MiscUtils.truncateText(this.text, ColorHelper.getFont(0), (this.innerWidth - this.textOffsetX));
        }
    }

    private final synchronized void layoutVertical()
    {
        final int val = this.getHost().getHeight();
        // Vertical centering works like the horizontal case: a host height of 320 at 80 percent
        // gives boxHeight 256 and boxY 32.
        this.boxHeight = val * this.heightPercent / 100;
        this.boxY = (val - this.boxHeight >> 1);
        this.innerTop = this.boxY + this.gradientHeight + 2;
        // Besides the bar, three rows are reserved: the top border, the separator and the bottom
        // border. innerBottom therefore ends at boxY + boxHeight - 2, just above the bottom
        // border.
        this.innerHeight = this.boxHeight - (this.gradientHeight + 3);
        this.innerBottom = this.innerTop + this.innerHeight -1;
    }
}
