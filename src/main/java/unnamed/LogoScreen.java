package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the application logo.
 */
public class LogoScreen extends ReturnableScreen {
    // BEGIN TYPE_DECL
    /**
     * Background image.
     */
    private final Image logo;
    // END TYPE_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Default constructor.
     */
    public LogoScreen() {
        super();
        logo = MiscUtils.loadImage("/media/logo.png");
    }
    // END LIFECYCLE_DECL

    // BEGIN PAINT_DECL
    /**
     * Paints the logo screen.
     */
    protected final void paint(Graphics g) {
        // clear canvas
        g.setColor(0xFFFFFF);
        // Clears whatever was drawn before, because the logo may not cover the whole canvas.
        g.fillRect(0, 0, getWidth(), getHeight());

        // draw centered logo; the fitted size is packed as width << 16 | height
        final int logo_sz = MiscUtils.fitImageSize(logo, getWidth() - 10, getHeight() - 10);
        final int logo_width = logo_sz >>> 16, logo_height = logo_sz & 0x0000FFFF;
        // Subtraction binds before the shift, so this is (width - logo_width) / 2. A 240 px canvas
        // with a 200 px logo gives x = 20.
        MiscUtils.drawScaledImage(g, logo, getWidth() - logo_width >>> 1, getHeight() - logo_height >>> 1, logo_width, logo_height);
    }
    // END PAINT_DECL

} // END LogoScreen class
