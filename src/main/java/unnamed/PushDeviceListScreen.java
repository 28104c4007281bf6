/*
 * A device list for pushing files. Picking a device swaps in a SendFileTask aimed at that device,
 * and stopping the search returns to the file browser. layout paints a header band with a message
 * above a dotted divider.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PushDeviceListScreen extends DeviceListScreen
{
    /**
     * Field initializers run after super(...), so getIndent() is read once the superclass is
     * built; the divider sits 2 pixels above the header band's bottom edge.
     */
    private final int dividerOffset = getIndent() - 2;
    
    public PushDeviceListScreen(BaseCanvas host)
    {
        super(host, true, false, ColorHelper.getFontHeight(0) + 2 + 2);
    }
    
    protected final void onStopSearch()
    {
        getHost().setItem(0, ServiceRegistry.getFileBrowser());
    }
    
    protected final void onDeviceSelected(BluetoothDeviceInfo device)
    {
        final SendFileTask pane = new SendFileTask(getHost());
        getHost().setItem(0, pane);
        pane.setTarget(device);
    }
    
    protected final void layout()
    {
        super.layout();
        
        final Graphics g = getGraphics();
        // The clip keeps drawing inside the header band; the message is anchored 3 pixels from the
        // right edge in right-to-left layouts, and from the left edge otherwise.
        g.setClip(this.getX(), this.getY(), this.getWidth(), this.getIndent());
        g.setColor(0xFFFFFF);
        g.fillRect(getX(), getY(), getWidth(), getIndent());
        g.setColor(0xAF4040);
        ColorHelper.applyFont(g, 0);
        if (isRtl())
            g.drawString(Resources.getInstance().getString("gcld", "opp_message"), getX() + getWidth() - 3, ColorHelper.getTextBaseline(0,
                    getY(), dividerOffset), Graphics.RIGHT | Graphics.TOP);
        else
            g.drawString(Resources.getInstance().getString("gcld", "opp_message"), getX() + 3, ColorHelper.getTextBaseline(0,
                    getY(), dividerOffset), Graphics.LEFT | Graphics.TOP);
        g.setColor(0x666666);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(getX(), getY() + dividerOffset, getX() + getWidth(), getY() + dividerOffset);
        g.setStrokeStyle(Graphics.SOLID);
        
        flush();
    }
}
