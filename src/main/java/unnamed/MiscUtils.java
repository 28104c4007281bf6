package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stateless helpers apart from two static caches, which are filled on first use and kept for the
 * rest of the run.
 */
public final class MiscUtils 
{
    
    // Caches:
    private static Boolean irPortCache = null;
    private static Boolean bluetoothCache = null;
    
    // The units used for formatting sizes:
    private static final String[] units = { "bytes", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb" };


    /**
     * Returns the reported version, or "1.0g" when none is reported but the Bluetooth API class
     * loads, or null otherwise.
     */
    public static final String getBluetoothApiVersion()
    {
        String s = null;
        try
        {
            s = System.getProperty("bluetooth.api.version");
        }
        catch (Error e) { }
        catch (Exception e) { }
        
        // Empty values and the literal text "null" count as not reported.
        if (!isValidString(s)) {
            s = null;
        }
        
        // The version is not reported, but the BT API is present:
        if (s == null && isBluetoothSupported())
        {
            // Fall back to a default version string:
            s = "1.0g";
            
            if (!isValidString(s)) {
                s = null;
            }
            
        }
        
        return s;
    }

    
    /**
     * Returns one part per delimiter plus one and keeps empty parts: "a,,b" gives {"a", "", "b"},
     * "a," gives {"a", ""}, and "" gives {""}.
     */
    public static final String[] splitString(String s, char c)
    {
        if (s == null) {
            return null;
        }
        
        final int len = s.length();

        // Count the number of delimiters in the string,
        // this gives us the dimension to use.
        // Successive delimiters give empty strings.
        int j = 1;
        for (int i = 0; i < len; ++i)
        {
            if (s.charAt(i) == c) {
                ++j;
            }
        }
        
        // Create the array:
        String[] parts = new String[j];
        
        // Now break the String:
        int k = 0;
        // Starting at -1 lets the pre-increment below begin the first search at index 0, and each
        // later search just past the previous delimiter.
        int p = -1;
        do
        {
            // Get the position of the next
            // delimiter after the last position:
            int q = s.indexOf(c, ++p);
            
            // Make a substring from the last position to the
            // position of the next delimiter found. The substring
            // starts after the last found delimiter:
            parts[k++] = s.substring(p, ((q != -1) ? q : len));
            // Once no delimiter is left, q is -1, the last part has run to the end of the string,
            // and the loop stops.
            p = q;
            
        } while (p != -1);
        
        return parts;
    }
    
    /**
     * Gets the file extension part from the given
     * file name or URL.
     * 
     * @param filename the full name or URL of the file
     * 
     * @return the file extension, without the last '.', if found,
     * otherwise null
     */
    public static final String getFileExtension(String filename)
    {
        if (filename == null) {
            return null;
        }
        
        // Only the last '.' counts: "a.tar.gz" gives "gz", and "name." gives the empty string.
        int pos = filename.lastIndexOf('.');
        if (pos == -1) {
            return null;
        }
        
        // Return the file extension,
        // take out the '.':
        return filename.substring(pos + 1);
    }

    
    /**
     * Returns true if the given extension
     * (does not have to be lowercase) is an
     * installable application extension, i.e. 
     * 
     * .JAR, .JAD, .SIS, .SISX, .COD
     */
    public static final boolean isInstallableExtension(String ext)
    {
        // The extension is expected without its dot; null gives false.
        return  "JAR".equalsIgnoreCase(ext)  ||
                "JAD".equalsIgnoreCase(ext)  ||
                "SIS".equalsIgnoreCase(ext)  ||
                "SISX".equalsIgnoreCase(ext) ||
                "COD".equalsIgnoreCase(ext);
    }

    /**
     * v packs major, minor, release stage and stage number into its four bytes, high to low, all
     * printed in hex. Example: 0x01028001 gives "1.02 (BETA 1)".
     */
    public static final String formatVersion(int v)
    {
        // A zero value means there is no version:
        if (v == 0) {
            return "(none)";
        }
        
        // Major version:
        int high  = (v >>> 24);

        // Minor version:
        int low   = ((v >>> 16) & 0xff);
        
        // String building:
        String s = Integer.toString(high, 16) + "." + ((low < 0x10) ? "0" : "") + Integer.toString(low, 16);
        
        // The third byte marks the release stage,
        // the lowest byte its number (omitted if zero):
        int mid   = ((v >>> 8) & 0xff);
        // Stage values other than the four below add no suffix; stage 0x00 means alpha, so
        // 0x01000000 reads "1.00 (ALPHA)".
        int shift = (v & 0xff);
        // release candidate
        if (mid == 0xc0) {
            s = s + " (RC" + ((shift != 0) ? (" " + Integer.toString(shift, 16)) : "") + ")";
        }
        // beta
        if (mid == 0x80) {
            s = s + " (BETA" + ((shift != 0) ? (" " + Integer.toString(shift, 16)) : "") + ")";
        }
        // alpha
        if (mid == 0x00) {
            s = s + " (ALPHA" + ((shift != 0) ? (" " + Integer.toString(shift, 16)) : "") + ")";
        }
        // bugfix
        if (mid == 0xe0) {
            s = s + " (BUGFIX" + ((shift != 0) ? (" " + Integer.toString(shift, 16)) : "") + ")";
        }
        
        // Return the version string:
        return s;
    }

    
    /**
     * The result is cached after the first call, so later changes to the property are not seen.
     */
    public static final boolean hasInfraredPort()
    {
        if (irPortCache != null) {
            // The cache only ever holds Boolean.TRUE or Boolean.FALSE, so comparing references is
            // enough.
            return (irPortCache == Boolean.TRUE);
        }
        
        String s = System.getProperty("microedition.commports");
        
        // An unset property gives null here, and the method then reports no port.
        String[] values = splitString(s, ',');
        if (values != null)
        {
            for (int i = 0; i < values.length; ++i) 
            {
                // Check for 3 or 4 character port names starting with "ir":
                String val = values[i].trim();
                // Matches names such as "IR0" or "ir10", in any case.
                if (val.length() == 3 || val.length() == 4)
                {
                    if (val.toLowerCase().startsWith("ir"))
                    {
                        // We found a "infrared"-like port:
                        irPortCache = Boolean.TRUE;
                        return true;
                    }
                }

            }
        }
        
        // There is no infrared port:
        irPortCache = Boolean.FALSE;

        return false;
    }

    /**
     * Returns the name of the "n"-th infrared port, given
     * by the number. If the number is negative, or no infrared
     * port exists, null is returned. If there are fewer ports,
     * the last infrared port found is returned.
     * @param ir_no the number of the ir port
     * (starts counting from 0)
     * @return the name of the port
     */
    public static final String getInfraredPort(int ir_no)
    {
        // The property is parsed again on every call; only the presence check is cached.
        if (!hasInfraredPort()) {
            return null;
        }
        if (ir_no < 0) {
            return null;
        }
        
        final String str = System.getProperty("microedition.commports");
        final String[] values = splitString(str, ',');
        
        String port = null;
        // Starts at -1 so the first infrared port found has number 0.
        int cntr = -1;
        
        // Search for the "ir_no"-th infrared port:
        if (values != null)
        {
            // Search all port elements:
            for (int i = 0; i < values.length; ++i) 
            {
                // Check for 3 or 4 character port names starting with "ir":
                String val = values[i].trim();
                if (val.length() == 3 || val.length() == 4)
                {
                    if (val.toLowerCase().startsWith("ir"))
                    {
                        // We found a "infrared"-like port.
                        // Is this the one we're looking for?
                        port = val;
                        // Every match is kept, so an ir_no beyond the number of ports yields the
                        // last infrared port.
                        if (++cntr == ir_no) {
                            break;
                        }
                            
                    }
                }
            } // for [values]
            
        }
        
        return port;
    }

    /**
     * This only checks that the JSR 82 class can be loaded and says nothing about a working radio.
     * Any Error or Exception while loading counts as unsupported.
     */
    public static final boolean isBluetoothSupported()
    {
        try
        {
            Class c = Class.forName("javax.bluetooth.LocalDevice");
            if (c != null)
            {
                return true;
            }
        }
        catch (Error e) { }
        catch (Exception e) { }
        
        return false;
    }
    
    /**
     * Cached after the first call, so a false result stays false for the rest of the run even if
     * the radio is switched on later.
     */
    public static final boolean isBluetoothAvailable()
    {
        if (bluetoothCache != null) {
            return (bluetoothCache == Boolean.TRUE);
        }
        
        boolean success = false;
        String address = null;
        
        try
        {
            
            // Test for an available Bluetooth device
            // by getting the local Bluetooth
            // device address.
            address = LocalDevice.getLocalDevice().getBluetoothAddress();
            
            // If getLocalDevice() throws, for example a BluetoothStateException when the stack
            // cannot start, the catch blocks below report the device as unavailable.
            if (!Platform.isNokia()) {
                // Getting the local device without an error is enough:
                success = true;
            }
            else {
                // Consider only the address on Nokia devices:
                success = (address != null);
            }
            
        }
        catch (Error ex) {
            success = false;
        }
        catch (Exception ex) {
            success = false;
        }
        
        // Stores the shared constants, which keeps the reference comparison above valid.
        bluetoothCache = success ? Boolean.TRUE : Boolean.FALSE;
        return success;
    }

    /**
     * Converts a byte array that represents a number
     * in radix 256 little-endian (i.e. lowest byte first)
     * format into a Java 32-bit integer. 
     * 
     * @param data the byte value to convert to a Integer
     * @return the Integer value, maximum 32 bits,
     * or 0 if data is null, empty or longer than 4 bytes
     */
    public static final int bytesToInt(byte[] data)
    {
        // More than four bytes are rejected, not truncated.
        if (data == null || data.length == 0 || data.length > 4) {
            return 0;
        }
        
        int value = 0;
        
        // Little endian (LSB order):
        int shift = 0;
        // The & 255 stops sign extension; without it a byte 0xFF would set all higher bits.
        // Example: {0x01, 0x02} gives 0x0201 = 513. Four bytes with the last one 0x80 or more give
        // a negative int.
        for (int i = 0; i < data.length; ++i)
        {
            // Take the unsigned byte value:
            value |= (data[i] & 255) << shift;
            shift += 8;
        }

        return value;
    }

    /**
     * Converts a byte array that represents a number
     * in radix 256 little-endian (i.e. lowest byte first)
     * format into a Java 64-bit long. 
     * 
     * @param data the byte value to convert to a long
     * @return the long value, maximum 64 bits,
     * or 0 if data is null, empty or longer than 8 bytes
     */
    public static final long bytesToLong(byte[] data)
    {
        if (data == null || data.length == 0 || data.length > 8) {
            return 0;
        }
        
        long value = 0;
        
        // Little endian (LSB order):
        int shift = 0;
        // The cast to long must come before the shift. An int shift distance is taken mod 32, so
        // bytes 4 to 7 would land on bits 0 to 31 again.
        for (int i = 0; i < data.length; ++i)
        {
            // Take the unsigned byte value:
            value |= (((long) data[i]) & 255) << shift;
            shift += 8;
        }

        return value;
    }

    /**
     * Converts the given number to 4 bytes,
     * in radix-256-little-endian format
     * (i.e. lowest byte first, then grows up).
     * 
     * @param value the value to convert to byte[]
     * @return array consisting of 4 bytes
     */
    public static final byte[] intToBytes(int value)
    {
        // We always use a 4-byte array,
        // independent of the actual size
        // of the number to represent:
        final int c_len = 4;
        // Example: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}, and bytesToInt turns that back into
        // the same value.
        byte[] data = new byte[c_len];
        
        // Little endian (LSB order):
        int shift = 0;
        for (int i = 0; i < data.length; ++i)
        {
            data[i] = (byte) ((value >>> shift) & 255);
            shift += 8;
        }
        
        return data;
    }

    /**
     * Converts the given number to 8 bytes,
     * in radix-256-little-endian format
     * (i.e. lowest byte first, then grows up).
     * 
     * @param value the value to convert to byte[]
     * @return array consisting of 8 bytes
     */
    public static final byte[] longToBytes(long value)
    {
        // We always use a 8-byte array,
        // independent of the actual size
        // of the number to represent:
        final int c_len = 8;
        // Inverse of bytesToLong for all 8 bytes.
        byte[] data = new byte[c_len];
       
        // Little endian (LSB order):
        int shift = 0;
        for (int i = 0; i < data.length; ++i)
        {
            data[i] = (byte) ((value >>> shift) & 255);
            shift += 8;
        }
       
        return data;
    }

    public static final byte[] hexToBytes(String s)
    {
        // Any character that is not a hex digit makes Integer.parseInt throw a
        // NumberFormatException, which is not caught here. The empty string gives an empty array.
        if (s == null) {
            return null;
        }

        // Get out the length:
        final int len = s.length();

        // Two hex digits per byte,
        // an odd trailing digit makes its own byte:
        final byte[] bytes = new byte[(len >> 1) + (len & 1)];

        // Convert:
        for (int i = 0; i < bytes.length; ++i)
        {
            int pos = (i << 1);
            // Pairs are read from the left, so "abc" gives {0xab, 0x0c}. Values above 0x7f wrap to
            // negative bytes; 0xab becomes -85.
            bytes[i] = (byte) Integer.parseInt(s.substring(pos, ((pos + 2 <= len) ? (pos + 2) : len)), 16);
        }

        return bytes;
    }
    
    /**
     * Returns the given long as String,
     * formatting the number with dots
     * every 3 digits.
     * 
     * @param l the long number to format
     * @return the number as formatted a String,
     * e.g. "4.396.934"
     */
    public static final String formatNumber(long l)
    {
        // Digits are grouped without the sign, which is put back in front on the next line.
        final String str = Long.toString(Math.abs(l));
        
        final StringBuffer sb = new StringBuffer(l < 0 ? "-" : "");
        final int len = str.length();
        
        // The first group holds the leftover digits,
        // so that all following groups have exactly 3 digits:
        final int mod = (len % 3);
        
        // "offset" marks the end of the current group.
        // "len" is never exceeded.
        int offset = mod;
        // Example: 4396934 has 7 digits and mod 1, giving the groups "4", "396", "934" and so
        // "4.396.934". 123456 has mod 0, so the empty first group is skipped and the result is
        // "123.456".
        int last_pos = 0;
        for (; offset < len; offset += 3)
        {
            // Append the finished group and a dot,
            // unless the group is empty:
            if (offset != last_pos)
            {
                sb.append(str.substring(last_pos, offset));
                sb.append('.');
            }
            last_pos = offset;
        }
        
        // The last group never gets a trailing dot.
        sb.append(str.substring(last_pos, str.length()));
        
        return sb.toString();
    }

    /**
     * Formats the given size in bytes with a binary unit
     * (where "K" is worth 1024) and two digits after the dot,
     * e.g. "4.11 Mb". Sizes up to 1024 are given in bytes.
     * @param size the size to convert
     * @return the text of the form "4.11 Mb"
     */
    public static final String formatSize(long size)
    {
        // Loops only while the value is above 1024, so exactly 1024 stays "1024 bytes" and 1025
        // becomes "1.00 Kb".
        int i = 0;
        // The value before the last shift,
        // its low 10 bits give the decimals:
        long csize = size;
        long v = size;
        while (v > 1024)
        {
            ++i;
            csize = v;
            v = (v >>> 10);
        }
        
        // 0.09765625 is 100/1024, which maps the remainder 0..1023 onto 0..99, truncated and not
        // rounded. Example: 4311744 bytes shift to 4210 and then 4; 4210 & 0x3ff = 114, and 114 *
        // 0.09765625 gives 11, so the result is "4.11 Mb".
        if (i > 0)
        {
            // Two digits after the dot (1024 steps mapped to 0..99):
            long decimals = (long) ((csize & 0x3ff) * 0.09765625);
            return ((Long.toString(v)) + "." + ((decimals < 10) ? "0" : "") + (Long.toString(decimals)) + " " + units[i]);
        }

        // Sizes of 1024 or less, including zero and negative values, are shown unscaled in bytes.
        // A long shifts at most six times, so the unit index stays within the array.
        return (Long.toString(v) + " " + units[i]);
    }

    /**
     * Computes the size of the given image when scaled
     * to the given display width, keeping its aspect ratio,
     * and limited to the given display height.
     * 
     * @param img the original image, if null 0 is returned
     * @param disp_w the display's width
     * @param disp_h the display's height
     * 
     * @return the new width in the upper 16 bits and the
     * new height in the lower 16 bits
     * 
     * @see computeFitSize
     */
    public static final int fitImageSize(Image img, int disp_w, int disp_h)
    {
        // Unpack the result as width = result >>> 16 and height = result & 0xffff.
        if (img == null) {
            return 0;
        }
        
        // The "true" dimensions:
        int w = img.getWidth();
        int h = img.getHeight();
        
        return computeFitSize(w, h, disp_w, disp_h);
    }


    /**
     * Computes the size an image with the given dimensions
     * gets when scaled to the display width, keeping its aspect ratio.
     * If the height then exceeds the display height, the image
     * is scaled to the display height instead.
     * 
     * @param img_w the original width of the image
     * @param img_h the original height of the image
     * @param disp_w the display's width
     * @param disp_h the display's height
     * 
     * @return two 16-bit integers packed into a 32-bit "Integer", 
     * the most-significant 16 bits are the computed width of the
     * image, the other 16 bits represent the new height
     */
    public static final int computeFitSize(int img_w, int img_h, int disp_w, int disp_h)
    {
        // Zoom by width:
        int new_w = disp_w;
        // Scales to the display width first, rounding to the nearest pixel. Example: a 200x100
        // image on a 176x208 display gives 176x88. Both results must stay below 65536 to survive
        // the 16-bit packing.
        int new_h = (int) ((disp_w * ((float) img_h / img_w)) + 0.5f);
        if (new_h > disp_h)
        {
            // Zoom by height:
            new_h = disp_h;
            // Example: a 100x200 image on a 176x208 display would be 352 high, so it becomes
            // 104x208.
            new_w = (int) ((disp_h / ((float) img_h / img_w)) + 0.5f);
        }
        
        // Pack the new width and height:
        return (new_w << 16) | (new_h & 0xffff);
    }

    /**
     * Creates an image of the given size
     * filled with the given ARGB color.
     */
    public static final Image createColorImage(int width, int height, int color)
    {
        // Needs width * height ints at once. processAlpha is true, so the top byte of color is
        // kept, and 0x00 there gives a fully transparent image.
        final int size = width * height;
        final int[] pixels = new int[size];
        for (int i = 0; i < size; ++i)
        {
            pixels[i] = color;
        }
        
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Returns the brightness (0-255) of the given RGB color.
     */
    public static final int getBrightness(int color)
    {
        // The weights 299, 587 and 114 are the ITU-R BT.601 luma factors. They sum to 1000, so the
        // result stays within 0..255, and the alpha byte is ignored. Example: white gives 255,
        // pure green 0x00FF00 gives 149.
        return (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
    }

    /**
     * Creates a new image of the given size on the given
     * background color, with the given image scaled onto it.
     */
    public static final Image scaleImage(Image img, int width, int height, int background)
    {
        // A new mutable image starts white and opaque. Filling it with background first makes the
        // transparent parts of img show that color.
        final Image scaled = Image.createImage(width, height);
        final Graphics g = scaled.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        drawScaledImage(g, img, 0, 0, width, height);
        
        return scaled;
    }

    /**
     * Draws the given image scaled to the given size,
     * using bilinear interpolation of all four ARGB channels.
     */
    public static final void drawScaledImage(Graphics g, Image img, int x, int y, int width, int height)
    {
        // width and height must be positive; zero makes the step division throw an
        // ArithmeticException.
        if (g == null || img == null) {
            return;
        }
        
        final int srcW = img.getWidth();
        final int srcH = img.getHeight();
        
        // No scaling needed:
        if (width == srcW && height == srcH)
        {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        
        // Two source rows and one destination row:
        final int[] src = new int[(srcW << 1) + 1];
        final int[] line = new int[width];
        
        // Steps in fixed point with 12 fraction bits:
        final int stepX = ((srcW - 1) << 12) / width;
        final int stepY = ((srcH - 1) << 12) / height;
        
        // Starting half a step in samples the centre of each destination pixel.
        int fy = (stepY >>> 1);
        for (int row = 0; row < height; ++row)
        {
            final int sy = (fy >>> 12);
            final int wy1 = (fy & 0xfff);
            final int wy0 = 4096 - wy1;
            // For sources of two or more rows, sy stays at most srcH - 2, so both rows exist. A
            // one-row source reads only one row; stepY is then 0, so wy1 is 0 and the unread
            // second row has no weight.
            img.getRGB(src, 0, srcW, 0, sy, srcW, Math.min(2, srcH));
            
            int fx = (stepX >>> 1);
            for (int col = 0; col < width; ++col)
            {
                final int sx = (fx >>> 12);
                final int wx1 = (fx & 0xfff);
                final int wx0 = 4096 - wx1;
                
                // The four neighbouring source pixels:
                final int p00 = src[sx];
                final int p01 = src[sx + 1];
                final int p10 = src[sx + srcW];
                final int p11 = src[sx + srcW + 1];
                
                // The four weights sum to 4096 * 4096 = 2^24, hence the shift by 24. The sum can
                // reach 255 * 2^24, which is above Integer.MAX_VALUE but below 2^32, so the
                // unsigned >>> is required; >> would give negative channels.
                final int alpha = (((p00 >>> 24) * wx0 + (p01 >>> 24) * wx1) * wy0
                        + ((p10 >>> 24) * wx0 + (p11 >>> 24) * wx1) * wy1) >>> 24;
                final int red = (((p00 >>> 16 & 0xff) * wx0 + (p01 >>> 16 & 0xff) * wx1) * wy0
                        + ((p10 >>> 16 & 0xff) * wx0 + (p11 >>> 16 & 0xff) * wx1) * wy1) >>> 24;
                final int green = (((p00 >>> 8 & 0xff) * wx0 + (p01 >>> 8 & 0xff) * wx1) * wy0
                        + ((p10 >>> 8 & 0xff) * wx0 + (p11 >>> 8 & 0xff) * wx1) * wy1) >>> 24;
                final int blue = (((p00 & 0xff) * wx0 + (p01 & 0xff) * wx1) * wy0
                        + ((p10 & 0xff) * wx0 + (p11 & 0xff) * wx1) * wy1) >>> 24;
                
                line[col] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                
                fx += stepX;
            }
            
            // processAlpha is true, so the interpolated transparency blends with whatever is
            // already drawn at the target.
            g.drawRGB(line, 0, line.length, x, y + row, width, 1, true);
            
            fy += stepY;
        }
    }

    /**
     * Internal method to check for a valid string,
     * a non-null, and a String longer than 0 chars
     * which is not equal to "null" in any case.
     * @param s The String to check
     * @return true if this string has > 0 characters
     * and is not equal to "null", false otherwise
     */
    protected static final boolean isValidString(String s)
    {
        // A value of "null" in any case is treated as absent, just like null or an empty string.
        return (s != null && s.length() > 0 && !(s.equalsIgnoreCase("null")));
    }

    /**
     * Returns the File Connection API (JSR 075) version string
     * that the current J2ME device reports,
     * or null if it is not reported.
     */
    public static final String getFileConnectionVersion()
    {
        // Null when the device does not report the version.
        return System.getProperty("microedition.io.file.FileConnection.version");
    }
    
    /**
     * Checks if the Java runtime environment 
     * supports the File Connection API (JSR 075),
     * by trying to load the FileSystemRegistry class.
     * 
     * @return true if the FileConnection API is supported,
     * false otherwise
     */
    public static final boolean isFileConnectionSupported()
    {
        try
        {
            // Only checks that the class loads; any Error or Exception counts as unsupported.
            Class fsr = Class.forName("javax.microedition.io.file.FileSystemRegistry");
            if (fsr != null)
            {
                return true;
            }
        }
        catch (Error ex) {
            return false;
        }
        catch (Exception ex) {
            return false;
        }
        
        return false;
    }

    /**
     * Returns true if the current runtime
     * supports video control.
     * 
     * @return true if the "VideoControl" class can be found,
     * false otherwise
     */
    public static final boolean isVideoControlSupported()
    {
        // Checks only that the class is present; no player is created.
        try
        {
            // See if we can load the VideoControl:
            final Class vcontrol = Class.forName("javax.microedition.media.control.VideoControl");
            if (vcontrol != null)
            {
                return true;
            }
        }
        catch (Error ex) { }
        catch (Exception ex) { }
        
        return false;
    }
    
    /**
     * Safely closes the given connection,
     * handling all exceptions.
     * 
     * @param conn the connection to close
     * @return true if closed without error
     */
    public static final boolean closeConnection(Connection conn)
    {
        // A null connection counts as closed successfully; false comes back only when close()
        // threw.
        boolean success = true;
        try
        {
            // Try to close the connection:
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (Error ex) {
            success = false;
            
        }
        catch (Exception ex) {
            success = false;
        }
        
        return success;
    }
    
    
    /**
     * Safely closes the given InputStream,
     * handling all exceptions.
     * 
     * @param i the InputStream to close
     * @return true if closed without error
     */
    public static final boolean closeInputStream(InputStream i)
    {
        // Same rule as closeConnection: null counts as success.
        boolean success = true;
        
        try
        {
            if (i != null)
            {
                i.close();
            }
        }
        catch (Error ex) {
            success = false;

        }
        catch (Exception ex) {
          success = false;
        }
        
        return success;
    }

    /**
     * Safely closes the given OutputStream,
     * handling all exceptions.
     * 
     * @param o the OutputStream to close
     * @return true if closed without error
     */
    public static final boolean closeOutputStream(OutputStream o)
    {
        boolean success = true;

        try
        {
            if (o != null)
            {
                o.close();
            }
        }
        catch (Error ex) {
            success = false;

        }
        catch (Exception ex) {
            success = false;
        }
        
        return success;
    }
    
    /**
     * Returns the Image
     * under the given name (resource) or
     * null, if the requested Image
     * can not be loaded. This is a
     * convenience method to get
     * hold of an image without
     * having to catch exceptions.
     * 
     * @param path the name of the
     * image (within the JAR root) to
     * load, e.g. "/icon.png"
     * 
     * @return the loaded Image or null
     * if the path is wrong, or the resource
     * could not be found
     */
    public static final Image loadImage(String path)
    {
        try
        {
            // Failures of any kind, including a null path or image data that cannot be decoded,
            // give null instead of an exception.
            return Image.createImage(path);
        }
        catch (Error ex)
        {
          return null;
        }
        catch (Exception ex)
        {
          return null;
        }
    }

    /**
     * Loads an image from the given resource
     * path and extracts the pixel RGB colors
     * of the image.
     * 
     * @return RGB colors of the image in the MIDP format:
     * Sets of 0xAARRGGBB packed in an int[],
     * or null if the image can not be loaded.
     */
    public static final int[] loadImagePixels(String path)
    {
        final Image img = loadImage(path);
        
        if (img == null) {
            return null;
        }
        
        // Get the pixels of the image,
        // which has RGB and Alpha components:
        final int[] pixels = new int[img.getWidth() * img.getHeight()];
        // The scan length equals the width, so rows are packed back to back: pixel (x, y) is at y
        // * width + x.
        img.getRGB(pixels, 0, img.getWidth(),
                           0, 0,
                           img.getWidth(), img.getHeight());
        
        return pixels;
    }
    
    /**
     * Counts how many bits of the number are
     * set, for the given number of relevant LSB,
     * from bit 0 to bit size - 1.
     * Example: bits equal 100011 (base 2), size equals 6
     * -> the function returns 3, for 3 bits are set.
     * @param bits the series of bits encoded in a long
     * @param size the maximum number of bits to take into
     * account for counting
     * @return number of bits set (value 1) for the first
     * size number bits
     */
    public static final int countBits(long bits, int size)
    {
        // The number:
        int c = 0;
        
        // Check every bit:
        for (int i = 0; i < size; ++i)
        {
            // The >> shift copies the sign bit, so for a negative value and a size above 64 every
            // extra position counts as set.
            if ((bits & 1) != 0) {
                ++c;
            }
        
            // Next bit:
            bits = (bits >> 1);
        }
        
        return c;
    }

    /**
     * Returns true if the bit at the given position
     * is set. Note that bits are counted from 0 and go up.
     * Thus, for the number 101001 (base 2),
     * position 0 gives "true" and position 1 gives "false".
     * 
     * @param bits the bits encoded in number
     * @param pos the bit's position, possible numbers
     * are 0, ..., (number of bits - 1)
     * @return value that indicates if test is positive
     */
    public static final boolean isBitSet(int bits, int pos)
    {
        // Java takes the shift distance mod 32, so pos 32 tests bit 0 and pos -1 tests bit 31.
        return (bits & (1 << pos)) != 0;
    }
    
    /**
     * Truncates the given text at the
     * middle, so that the parts to the left
     * and right end of the text fit
     * the given viewing pixel width when
     * rendered in the given font.
     * The cut out part is replaced by three dots.
     * 
     * @param text the text to be truncated
     * in the middle for displaying that part
     * 
     * @param font the font which will be used for
     * retrieving the character widths
     * 
     * @param width the number of pixels available for
     * displaying the text on the screen
     * 
     * @return the truncated text, the text unchanged if it
     * fits or can not be truncated enough, or the empty text
     * if text or font is null or width is not positive
     */
    public static final String truncateText(String text, Font font, int width)
    {
        // Return empty text when there is no room for text
        // or no text to be truncated:
        if ((text == null) || (font == null) || (width <= 0))
        {
            return "";
        }
        
        // Get out the total text width of the text:
        final int strWidth = font.stringWidth(text);
        
        // Return the text as is if it fits:
        if (strWidth <= width)
        {
            return text;
        }

        // Start right from the middle of the text
        // and proceed to both sides,
        // cutting out characters until
        // the text fits the given width:
        final int len = text.length();
        
        // The first pass below moves to l = len/2 - 1 and r = len/2, so the two middle characters
        // are cut first. Example: "abcdef" becomes "ab...ef" after one step if that fits.
        int l = (len >>> 1);
        int r = (l - 1);
        
        // The width of the text with the three dots added:
        int mw = (strWidth + font.stringWidth("..."));
        
        // Loop to both sides of text,
        // stop when width fits.
        for (;;)
        {
            // Widen the cut by one character on each side:
            --l;
            ++r;
            
            // Ran out of text - return it unchanged:
            if ((l < 0) || (r >= len))
            {
                // A one-character text ends here at once, since l drops below 0 on the first step.
                return text;
            }
            
            // Subtract the widths of the cut characters:
            mw -= (font.charWidth(text.charAt(l)) + font.charWidth(text.charAt(r)));
            
            // Enough space freed:
            if (mw <= width)
            {
                // The width is tracked by subtracting char widths, which assumes the width of the
                // string equals the sum of its char widths.
                return text.substring(0, l) + "..." + text.substring(r + 1);
            }
        } // for

    } // truncateText()
    
    /**
     * Checks if the given substring
     * occurs in the given string.
     * 
     * @param src the String to be checked for including given sub
     * @param sub the substring for which is looked
     * @param ignoreCase whether case should be ignored or not
     * when checking the including
     * 
     * @return true if the given sub
     * String was found in the String, or sub is null or empty,
     * false if there is no inclusion or src is null
     */
    public static final boolean containsSubstring(String src, String sub, boolean ignoreCase)
    {
        if (src == null) {
            return false;
        }
        if (sub == null) {
            return true;
        }

        final int subLen = sub.length();
        if (subLen == 0) {
            return true;
        }
        
        // Try every start position:
        for (int i = 0; i < src.length(); ++i)
        {
            // regionMatches returns false when the region would run past the end, so i needs no
            // bound other than the length.
            if (src.regionMatches(ignoreCase, i, sub, 0, subLen))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Fills the placeholder %1 with the given replacement.
     * 
     * @param org The text, containing placeholders
     * @param repl the replacement for the placeholder
     * 
     * @return The filled text, the original String
     * if there are no placeholders in the String
     * 
     * @see replaceAll
     */
    public static final String fillPlaceholder(String org, String repl)
    {
        // StringBuffer appends a null repl as the text "null".
        return replaceAll(org, "%1", repl);
    }
    

    /**
     * Fills the placeholder %1 with the given number.
     * Short-cut for: fillPlaceholder(org, Integer.toString(i)).
     * 
     * @param org The text, containing placeholders
     * 
     * @param i the number to be replaced for the placeholder
     * @return The filled text. Same as fillPlaceholder()
     * @see  fillPlaceholder
     * @see  replaceAll
     */
    public static final String fillPlaceholder(String org, int i)
    {
        return fillPlaceholder(org, Integer.toString(i));
    }
    
    /**
     * Fills the placeholders %1 and %2 with the given replacements.
     * 
     * @param org The text, containing placeholders
     * @param repl1 the replacement for the placeholder %1
     * @param repl2 the replacement for the placeholder %2
     * 
     * @return The filled text, the original String
     * if there are no placeholders in the String
     * 
     * @see replaceAll
     */
    public static final String fillPlaceholders(String org,
                                                String repl1,
                                                String repl2)
    {
        // The second pass runs over the result of the first, so a "%2" inside repl1 is replaced
        // too: ("%1 and %2", "%2", "x") gives "x and x".
        return replaceAll(replaceAll(org, "%1", repl1), "%2", repl2);
    }

    /**
     * Fills the placeholders %1 and %2 with the given numbers.
     * Short-cut for: fillPlaceholders(org, Integer.toString(i1), Integer.toString(i2)).
     * 
     * @param org The text, containing placeholders
     * @param i1 the number for the first placeholder to be replaced
     * @param i2 the number for the second placeholder to be replaced
     * 
     * @return The filled text. Same as fillPlaceholders()
     */
    public static final String fillPlaceholders(String org,
                                                int i1,
                                                int i2)
    {
        return fillPlaceholders(org, Integer.toString(i1), Integer.toString(i2));
    }
    
    /**
     * Replaces all occurrences of the given String in the given one
     * with the given replacement String.
     * 
     * @param o The String whose replaceable content to replace
     * 
     * @param search The search string, e.g. a placeholder like %1.
     * 
     * @param replacement The replacing string
     * 
     * @return the given String where all occurrences
     * of the search part are replaced, the unmodified
     * original String if no occurrence of search part is found
     */
    public static final String replaceAll(String o, String search, String replacement)
    {
        // Begin a new String building:
        StringBuffer b = new StringBuffer();
        
        // Elements from the current
        // searching position to this pattern-length:
        int pos_start = 0;
        // o and search must not be null, and search must not be empty, or pos_start would never
        // advance.
        int pos = o.indexOf(search);
        int len = search.length();
        
        // Replace all occurrences:
        while (pos != -1)
        {
            // "pos" is the next
            // position of the search string:
            b.append(o.substring(pos_start, pos));
            b.append(replacement);
            // Searching resumes in o after the match, so the replacement text is never searched
            // again; replacing "%1" with "%1%1" terminates.
            pos_start = (pos + len);
            
            pos = o.indexOf(search, pos_start);
        }
        
        // Finalize the string;
        // if none was substituted this is the entire String:
        b.append(o.substring(pos_start, o.length()));
        String str = b.toString();
        
        return str;
    }

    /**
     * Builds a directory name from the given name,
     * the given text and the given count, ending with a '/'.
     * If the count is 0 or less, the name is returned unchanged;
     * if it is 1, no count is added; otherwise the count
     * is appended in brackets.
     * 
     * @param i the count
     * @param text The directory name
     * @param number text appended to the name before the count
     * 
     * @return the directory name with a '/' appended
     */
    public static final String formatNameWithCount(int i,
                                                   String text,
                                                   String number)
    {
        // Zero-count handling:
        if (i <= 0) {
            
            // Returned as given: not normalized and with no '/' added.
            return text;
        }
        else if (i > 1)
        {
            // Example: i = 3 gives the normalized text, then number, then " (3)/".
            return ((FolderPath.normalize(text)) + number + " (" + Integer.toString(i) + ")" + "/");
        }
        else // i == 1
        {
            return ((FolderPath.normalize(text)) + number + "/");
        }
    }
    
    /**
     * Builds a file name from the given name,
     * the given text and the given count, inserted
     * before the extension (the part from the last '.').
     * If i is 0 or less the name is returned unchanged.
     * If i is 1, only the text is inserted, otherwise
     * the text and the count in brackets: e.g. "log.txt"
     * with text "" and i = 3 becomes "log (3).txt".
     * 
     * @param i the count
     * @param text The filename
     * @param number text to insert between the
     * body and the extension of the filename
     * 
     * @return the finalized file name
     */
    public static final String formatNameWithCountBeforeExtension(int i,
                                                                  String text,
                                                                  String number)
    {
        // No suffix should be appended:
        if (i <= 0)
        {
            // Returned as given; for any larger count, text must not be null.
            return text;
        }
        else // i > 0
        {
            // Cut out the extension of the name:
            String body = null;
            String suffix = null;

            // The extension includes the last '.':
            final int last_dot_pos = text.lastIndexOf('.');
            // A leading dot counts too: ".profile" has an empty body and ".profile" as its
            // extension.
            if (last_dot_pos != -1)
            {
                body = text.substring(0, last_dot_pos);
                suffix = text.substring(last_dot_pos);
            }
            else
            {
                // No suffix,
                // root filename only:
                body   = text;
                suffix = "";
            }
            
            if (i > 1)
            {
               return body + number + " (" + Integer.toString(i) + ")" + suffix;
            }
            else // i == 1
            {
                return body + number + suffix;
            }
        }
    }

    /**
     * Returns true if the last or the second last
     * character of the given String is a ':'.
     * 
     * @param s the String to test
     * @return true if one of the last two characters is a ':',
     * false in all other cases (null or shorter than 2 characters).
     */
    public static final boolean hasTrailingColon(String s)
    {
        if (s == null) {
            return false;
        }
        
        final int len = s.length();
        
        // Example: "C:" and "C:/" both give true; ":" alone gives false.
        return ((len >= 2) &&
                ((s.charAt(len - 1) == ':') || s.charAt(len - 2) == ':'));
    }

    /**
     * Returns a short class name description
     * of the given Exception. If the given
     * Exception is null, the String "(null)" is returned.
     * 
     * @param e the exception to describe
     * @return calls and returns getShortClassName on the
     * e.toString(), or "(null)"
     * @see getShortClassName
     */
    public static final String describeException(Exception e)
    {
        // Throwable.toString() gives the class name, followed by ": message" when a message is
        // set, so "java.io.IOException: msg" becomes "IOException".
        return ((e == null) ? "(null)" : MiscUtils.getShortClassName(e.toString()));
    }

    /**
     * Returns a short form of a class name as a String,
     * by cutting out the full packages (e.g. from
     * "javax.microedition.io.Connection" it'll make
     * "Connection"). If there is a ':', only the part before it
     * is taken into account.
     * @param name the classname under which to to search.
     * @return the short version without preceding packages
     * of the class name, or "(null)"
     * if the given String is null
     */
    private static final String getShortClassName(String name)
    {
        if (name == null) {
            return "(null)";
        }
        
        final int index = name.indexOf(':');
        if (index != -1)
        {
            // Looks for a '.' only before the colon, so dots in the message do not count: "a.b.C:
            // x.y" gives "C".
            final int index2 = name.lastIndexOf('.', index);
            
            return (index2 != -1) ? (name.substring(index2 + 1, index)) : (name.substring(0, index));
        }
        
        final int index1 = name.lastIndexOf('.');
        
        return (index1 != -1) ? name.substring(index1 + 1) : name;
    }

}
