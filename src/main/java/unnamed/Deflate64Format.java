/*
 * A DeflateParams variant with a maximum length of 65536, window size 64 and distance counts from
 * 1 to 32. Its constructor overwrites three inherited table slots.
 */
package unnamed;

final class Deflate64Format extends DeflateParams
{
    public Deflate64Format()
    {
        // Only these entries change; every other table slot keeps its inherited value.
        lengthBase[28] = -3;
        lengthExtraBits[28] = 16;
        distanceBase[30] = 32769;
        distanceExtraBits[30] = 14;
        distanceBase[31] = 49153;
        distanceExtraBits[31] = 14;
    }
    
    public final String getName()
    {
        return "Delfate64";
    }
    
    public final int getMaxLength()
    {
        return 65536;
    }
    
    public final int getWindowSize()
    {
        return 64;
    }
    
    public final int getMinDistances()
    {
        return 1;
    }
    
    public final int getMaxDistances()
    {
        return 32;
    }
}
