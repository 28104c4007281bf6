/*
 * Packs a line's four values into two ints. extent holds top in the low 16 bits and width in the
 * high 16. header holds height in the low 12 bits and the first segment index in the high 20.
 */
package unnamed;

/**
 * A line of a TextLayout: its first segment, width, height and top, packed into bit fields.
 */
class TextLine
{
    private int header;
    private int extent;
    
    public TextLine(int firstSegment, int width, int height,
            int top)
    {
        setFirstSegment(firstSegment);
        setWidth(width);
        setHeight(height);
        setTop(top);
    }
    
    public final int getTop()
    {
        return this.extent & 0xFFFF;
    }
    
    public final void setTop(int value)
    {
        // Values outside a field are masked, not checked: setTop(-1) reads back 65535, and
        // setHeight(4097) reads back 1.
        this.extent = (this.extent & 0xFFFF0000) | (value & 0xFFFF);
    }
    
    public final int getWidth()
    {
        return this.extent >>> 16 & 0xFFFF;
    }
    
    public final void setWidth(int value)
    {
        this.extent = this.extent & 0xFFFF | (value & 0xFFFF) << 16;
    }
    
    public final int getHeight()
    {
        return this.header & 0xFFF;
    }
    
    public final void setHeight(int value)
    {
        this.header = (this.header & 0xFFFFF000) | (value & 0xFFF);
    }
    
    public final int getFirstSegment()
    {
        return this.header >>> 12 & 0xFFFFF;
    }
    
    public final void setFirstSegment(int value)
    {
        this.header = this.header & 0xFFF | (value & 0xFFFFF) << 12;
    }
}
