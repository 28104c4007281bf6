/*
 * Holds the rate, pitch and volume levels for one PlayerHolder and keeps them inside the limits
 * that the player's controls report. attachPlayer must run for each new player. It clears the
 * holder's control fields and fetches each control again, reading the initial values and limits.
 * It sets the volume from the stored setting and, for non-audio content, binds the video to the
 * holder's canvas. The setters clamp each value, then write it to both the control and the field.
 * play and applySettings send these values to the player again after it starts, and seekTo moves
 * by frame or by media time.
 */
package zalvaza.MPlayer;

import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import unnamed.LPlayerKit;
import unnamed.LPlayerSettings;

/*
 * Looks up the controls of a player and applies rate, pitch and volume settings to them.
 */
public final class MediaControls {
	/**
	 * These are defaults until a RateControl reports its own values. initialRate stays -1 without
	 * a control, so getRatePercent then gives 1000*100/-1 = -100000.
	 */
	int rate, initialRate, maxRate, minRate;
	int pitch;
	private int initialPitch;
	int maxPitch, minPitch;
	int volume;
	boolean videoReady;
	private PlayerHolder holder;
	
	public MediaControls(PlayerHolder holder) {
		this.holder=holder;
		rate=1000; initialRate=-1; maxRate=100000; minRate=500;
		pitch=1000; initialPitch=-1; maxPitch=100000; minPitch=500;
		volume=55;
		videoReady=false;
	}
	
	
	/**
	 * An unsupported control makes the next call fail, and the empty catch absorbs it; a null
	 * field makes the matching setter return -1.
	 */
	public final void attachPlayer(Player pl) {
		holder.rateControl=null;
		holder.volumeControl=null;
		holder.pitchControl=null;
		holder.videoControl=null;
		holder.framePositioningControl=null;
		videoReady=false;
		
		try
		{
			holder.rateControl = (RateControl) pl.getControl("RateControl");
			initialRate = holder.rateControl.getRate(); maxRate = holder.rateControl.getMaxRate(); minRate = holder.rateControl.getMinRate(); 
			rate=initialRate;
		}
		catch(Exception ex) { }
					
		
		try {
			holder.volumeControl = (VolumeControl) pl.getControl("VolumeControl");
			try {
				int defaultvol=81;
				{
					// A stored value of 0 keeps 81, and the level set is one less, so 81 becomes
					// 80. The volume field is then read back from the control.
					int t=LPlayerSettings.readSetting(2, 0, (byte)81);
					if (t!=0) defaultvol=t;
				}
				setVolume(defaultvol-1);
				this.volume=holder.volumeControl.getLevel();
			} catch (Exception ex) { ex.printStackTrace(); }
		} catch (Exception ex) {}

		try {
			holder.pitchControl = (PitchControl) pl.getControl("PitchControl");
			initialPitch = holder.pitchControl.getPitch(); maxPitch = holder.pitchControl.getMaxPitch(); minPitch = holder.pitchControl.getMinPitch(); 
			pitch=initialPitch;
		} catch (Exception ex) { }

		// Video setup runs only when the content type does not start with "audio/". videoReady
		// becomes true only if every step succeeds, though framePositioningControl itself may
		// still be null.
		if (!pl.getContentType().toLowerCase().startsWith("audio/")) try { //is playing video.
			
			holder.videoControl = (VideoControl) pl.getControl("VideoControl");
			holder.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,holder.view.canvas);
			PlayerHolder.updateVideoLayout(holder);
			holder.videoControl.setVisible(true);
			holder.videoControl.setDisplayFullScreen(holder.fullScreen);
			
			holder.framePositioningControl = (FramePositioningControl) pl.getControl("FramePositioningControl");
			videoReady=true;
		} catch (Exception ex) { }

	}	
	
	public final int setPitch(int pit) {//if the pitch is changed out of bounds, will be truncated.
		if (holder.pitchControl==null) return -1;
		
		// The pitch change is relative: with pitch 1000 and pit 500 the target is 1500, clamped to
		// the range minPitch to maxPitch. setRate, by contrast, takes an absolute value.
		int actual=pit+pitch;
		if (actual>maxPitch) actual=maxPitch;
		if (actual<minPitch) actual=minPitch;
		holder.pitchControl.setPitch(actual);
		this.pitch=actual;
		return actual;
	}
	
	public final int adjustRate(int dRate) {
		return setRate(rate+dRate);
	}
	
	public final int setRate(int rat) { //if the rate is changed out of bounds, will be truncated.
		if (holder.rateControl==null) return -1;
		
		int actual=rat;
		if (actual>maxRate) actual=maxRate;
		if (actual<minRate) actual=minRate;
		holder.rateControl.setRate(actual);
		this.rate=actual;
		return actual;
	}
	
	public final int adjustVolume(int dVol) {
		return setVolume(volume+dVol);
	}
	
	private int setVolume(int actual){
		if (holder.volumeControl==null) return -1;
		
		// The value is clamped to 0..100, the VolumeControl level range.
		if (actual>100) actual=100;
		if (actual<0) actual=0;
		holder.volumeControl.setLevel(actual);
		this.volume=actual;
		return actual;
	}
	
	public final int getRatePercent() {
		return rate*100/initialRate;
	}
	public final int getPitchSteps() {
		// PitchControl works in milli-semitones, so this gives whole semitones, truncated toward
		// zero: 2500 gives 2.
		return pitch / 1000;
	}
	
	public final void applySettings() {
		// Calling setPitch(0) and adjustRate(0) sends the current values again, clamped. Volume is
		// always sent again.
		if (pitch!=initialPitch) this.setPitch(0);
		if (rate!=initialRate) this.adjustRate(0);
		adjustVolume(0);
		// The level setting is applied only when it is above 0 and a volume control exists.
		if (LPlayerSettings.getSetting(0) >0 & holder.volumeControl!=null)	
		LPlayerKit.applyLevel(LPlayerSettings.getSetting(0));
	}
	
	public final void play() {
		try {
			holder.player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Settings are applied after start even when start fails, since the exception is caught
		// above.
		applySettings();
	}
	
	public final void seekTo(long pos){
		try {
			if (holder.framePositioningControl!=null) {
				// The frame is chosen in proportion to the time. Media time is in microseconds, so
				// with a duration of 10,000,000, 250 frames and pos 4,000,000, the target is frame
				// 100. Multiplying before dividing keeps the precision.
				int fnt=holder.framePositioningControl.seek((int)(holder.framePositioningControl.mapTimeToFrame(holder.player.getDuration())*pos/holder.player.getDuration()));
				System.out.println("Jump to frame #"+fnt+" / "+ holder.framePositioningControl.mapTimeToFrame(holder.player.getDuration()));
				System.out.println(" But is "+pos+" / "+holder.player.getDuration());
			}
			else {
				// A started player is stopped before the time is set. It is then restarted through
				// play, which also applies the settings again, in finally even if setMediaTime
				// throws.
				boolean t=holder.player.getState()==Player.STARTED;
				if (t) holder.player.stop();
				try {
					holder.player.setMediaTime(pos);
				} finally {
					if(t) this.play();
				}
			}
		}
		catch (Exception ex) {}
		
	}
	
}
