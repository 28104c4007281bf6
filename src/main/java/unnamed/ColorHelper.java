package unnamed;

import javax.microedition.lcdui.Graphics;

final class ColorHelper {

    public static final void setBackground(Graphics g, int color) {
        int dev = Device.features;
        if ((dev & Device.FEATURE_COLOR) != 0)
            g.setColor(color);
        else {
            if (color != 0xFFFFFF) {
                int bright = MiscUtils.getBrightness(color);
                g.setGrayScale(dev > color ? bright : bright > 0x7F ? 0x00 : 0xFF);
            } else {
                g.setColor(Device.reversedPalette ? 0x000000 : 0xFFFFFF);
            }
        }
    }

}
