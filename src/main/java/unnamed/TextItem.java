/*
 * A menu item that paints one block of wrapped text, centred on a white background. The text is
 * wrapped into a TextLayout at widthPercent of the item width. textX is the horizontal centre and
 * textY centres the layout vertically. The fields are swapped under lock so layout() paints a
 * matching layout and position. A width change rebuilds the layout, while a height change only
 * recomputes textY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends MenuScreen
{

    public TextItem(BaseCanvas host, String text, int widthPercent)
	{
        super(host);
        this.text = text;
        // Values of 0 or below, or 100 and above, fall back to 100. For example, 96 stays 96 and 0
        // becomes 100.
        this.widthPercent = widthPercent > 0 && widthPercent < 100 ? widthPercent : 100;
        // rebuildLayout must run first, because computeTextY reads the layout's height.
        rebuildLayout();
        computeTextY();
    }

    public final void setText(String text)
    {
        synchronized(lock)
        {
            this.text = text;
        }
        rebuildLayout();
        computeTextY();
    }

    public final void onSizeChanged(boolean widthChanged, boolean heightChanged)
    {
        super.onSizeChanged(widthChanged, heightChanged);
        if(widthChanged)
        {
            rebuildLayout();
            computeTextY();
        } else
        if(heightChanged)
        {
            computeTextY();
        }
    }

    protected final void layout()
    {
        int textX;
        int textY;
        TextLayout layout;
        synchronized(lock)
        {
            textX = this.textX;
            textY = this.textY;
            layout = this.layout;
        }
        Graphics g = getGraphics();
        setClipTo(g);
        g.setColor(16777215);
        g.fillRect(getX(), getY(), getWidth(), getHeight());
        layout.paint(g, textX, textY, 0, Graphics.HCENTER, isRtl());
        flush();
    }

    private final void rebuildLayout()
    {
        String text;
        synchronized(lock)
        {
            text = this.text;
        }
        // Parsing runs outside the lock, and only the swap is locked. A width of 200 at 96 percent
        // wraps at 192 pixels.
        TextLayout layout = TextLayout.parse(text, (getWidth() * widthPercent) / 100);
        synchronized(lock)
        {
            this.layout = layout;
            textX = getX() + (getWidth() >> 1);
        }
    }

    private final void computeTextY()
    {
        synchronized(lock)
        {
			// With a height of 60 and a layout height of 20, textY becomes getY() + 20.
			textY = getY() + ((getHeight() - layout.getHeight()) >> 1);
        }
    }

    private Object lock = new Object();
    private TextLayout layout;
    private String text;
    private int widthPercent;
    private int textX;
    private int textY;
}
