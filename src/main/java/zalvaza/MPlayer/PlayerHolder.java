package zalvaza.MPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/*
 * The player in use, its controls (null where the player has none) and the menu whose canvas shows its video.
 */
public final class PlayerHolder {
	Player player;
	RateControl rateControl;
	VolumeControl volumeControl;
	PitchControl pitchControl;
	VideoControl videoControl;
	FramePositioningControl framePositioningControl;
	boolean fullScreen;
	MainMenu view;

	PlayerHolder(MainMenu view) {
		this.view = view;
	}

	/** Fits the video into the lower half of the canvas, centred. */
	static void updateVideoLayout(PlayerHolder h) {
		Canvas c = h.view.canvas;
		try {
			// The result is read as width in the high 16 bits and height in the low 16, fitted to
			// the lower half of the canvas.
			int fit = unnamed.MiscUtils.computeFitSize(h.videoControl.getSourceWidth(), h.videoControl.getSourceHeight(), c.getWidth(), c.getHeight() / 2);
			h.videoControl.setDisplaySize(fit >> 16, fit & 0xFFFF);
			// For example, a canvas 240 wide and a width of 176 give x = 32. The top edge is at
			// half the height.
			h.videoControl.setDisplayLocation((c.getWidth() - (fit >> 16)) / 2, c.getHeight() / 2);
		} catch (Exception e) {
		}
	}
}
