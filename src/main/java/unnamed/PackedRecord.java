package unnamed;

class PackedRecord
{
    private int header;
    private int extent;
    
    public PackedRecord(int headerHigh20, int extentHigh, int headerLow12,
            int extentLow)
    {
        setHeaderHigh20(headerHigh20);
        setExtentHigh(extentHigh);
        setHeaderLow12(headerLow12);
        setExtentLow(extentLow);
    }
    
    public final int getExtentLow()
    {
        return this.extent & 0xFFFF;
    }
    
    public final void setExtentLow(int value)
    {
        this.extent = (this.extent & 0xFFFF0000) | (value & 0xFFFF);
    }
    
    public final int getExtentHigh()
    {
        return this.extent >>> 16 & 0xFFFF;
    }
    
    public final void setExtentHigh(int value)
    {
        this.extent = this.extent & 0xFFFF | (value & 0xFFFF) << 16;
    }
    
    public final int getHeaderLow12()
    {
        return this.header & 0xFFF;
    }
    
    public final void setHeaderLow12(int value)
    {
        this.header = (this.header & 0xFFFFF000) | (value & 0xFFF);
    }
    
    public final int getHeaderHigh20()
    {
        return this.header >>> 12 & 0xFFFFF;
    }
    
    public final void setHeaderHigh20(int value)
    {
        this.header = this.header & 0xFFF | (value & 0xFFFFF) << 12;
    }
}
