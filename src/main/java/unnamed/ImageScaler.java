/*
 * Scales images by nearest-neighbour sampling. scaleImage reads the source pixels with getRGB,
 * resample picks one source pixel for each destination pixel, and a new RGB image is built from
 * the result, keeping alpha only when hasTransparency is true.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageScaler
{
    int scaleX;

    int scaleY;

    public ImageScaler(final int oldWidth, final int oldHeight, final int newWidth, final int newHeight)
    {
        // Stores old-to-new size ratios in thousandths, so 200 scaled to 100 gives 2000.
        this.scaleX = (oldWidth * 1000) / newWidth;
        this.scaleY = (oldHeight * 1000) / newHeight;
    }

    /**
     * Nearest-neighbour resampling of a srcWidth x srcHeight pixel array into a
     * dstWidth x dstHeight pixel array. Used for fast stretching a source.
     */
    private static int[] resample(final int[] src, final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight)
    {
        final int[] output = new int[dstWidth * dstHeight];
        int offset;

        for (int y = 0; y < dstHeight; y++)
        {
            // The source row is y * srcHeight / dstHeight, rounded down, and columns follow the
            // same rule. Widening 4 pixels to 8 samples columns 0,0,1,1,2,2,3,3.
            offset = (y * srcHeight / dstHeight) * srcWidth;
            for (int x = 0; x < dstWidth; x++)
            {
                output[y * dstWidth + x] = src[offset + ((x * srcWidth / dstWidth))];
            }
        }

        return output;
    }

    /**
     * Sizes are given in thousandths of a pixel.
     */
    public static Image scaleImage(final Image src, final int newWidth, final int newHeight, final boolean hasTransparency)
    {
        // Truncates to whole pixels and forces at least 1, so 64500 becomes 64 and 800 becomes 1.
        int x = newWidth / 1000;
        int y = newHeight / 1000;

        if (x < 1)
        {
            x = 1;
        }
        if (y < 1)
        {
            y = 1;
        }

        final int[] srcData = new int[src.getWidth() * src.getHeight()];

        src.getRGB(srcData, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        final int[] dstData = resample(srcData, src.getWidth(), src.getHeight(), x, y);

        return Image.createRGBImage(dstData, x, y, hasTransparency);
    }
}
