package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * LPlayer's drawing helpers (fonts, translucent fill) and its level hook.
 */
public final class LPlayerKit {

	/** [0] titles and labels, [1] values. */
	public static Font[] fonts = {
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};

	/** Fills the rectangle with rgb at alpha 0..255 over what is drawn. */
	public static void drawFade(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		// Alpha goes in the top byte of ARGB, e.g. alpha 128 on black gives 0x80000000.
		g.drawImage(MiscUtils.createColorImage(w, h, (alpha << 24) | (rgb & 0xFFFFFF)), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The player level of setting 0, applied once a VolumeControl is there; no phone API for it is known here. */
	public static void applyLevel(int level) {
	}
}
