/*
 * Wraps an MMAPI Player in a base class that plays media from a locator, a stream or a file
 * connection, and that draws and handles a seek bar, play/pause toggling and volume steps. A call
 * to setLocator, loadFromStream or loadFromFile stores the source and runs openMedia, which
 * realizes, prefetches and starts the player while invoking the onRealized, onPrefetched and
 * onStarted hooks in that order. Once started, a background thread repaints twice a second and
 * toggles a blink flag that paintProgress uses to flash the paused time. The position,
 * stopPosition and scrubbing fields let the bar show the requested time until the player's own
 * media time moves. release closes the player, the stream and the connection.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VolumeControl;

public abstract class AbstractMediaPlayer extends MediaResource
implements Runnable, PlayerListener {
	
	/**
	 * Sixteen colours for the sixteen one-pixel rows of the filled bar: rows 0 to 7 hold the first
	 * gradient and rows 8 to 15 the second.
	 */
	private static final int[] barColors;
	
	static {
		int fullGradient = 8;
		
		barColors = new int[ 2 * fullGradient ];
		
		ColorGradient.fillGradient( 0xf8c699 , 0xf69f41 , fullGradient , barColors , 0 );
		ColorGradient.fillGradient( 0xf48016 , 0xfeac16 , barColors.length - fullGradient , barColors , fullGradient );
	}
	
	private Player player;
	private FileConnection fileConnection;
	private InputStream inputStream;
	private String sourceLocator;
	
	/**
	 * Set during field initialisation, so subclasses must answer resolveContentType before their
	 * own constructors have run.
	 */
	private final String contentType = resolveContentType();
	
	protected final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN , Font.SIZE_SMALL );
	protected final int fontHeight = font.getHeight();
	
	protected FramePositioningControl framePositioning;
	private VolumeControl volumeControl;
	private int volume;
	private long duration;
	private String durationText;
	
	private volatile boolean running;
	private Thread thread;
	private boolean blink;
	
	/**
	 * Requested playback time in microseconds; it is shown while paused or scrubbing and is where
	 * startPlayback resumes.
	 */
	private long position;
	/**
	 * Media time read right after stop(); paintProgress treats a reading equal to it as "not yet
	 * moved" while scrubbing.
	 */
	private long stopPosition;
	private boolean scrubbing;
	
	/**
	 * Microseconds moved per millisecond a left/right key is held; it grows while the key stays
	 * down.
	 */
	private long scrollRate;
	private long lastTickTime;
	private boolean wasPlaying;
	private boolean dragActive;
	
	public AbstractMediaPlayer( String location ) {
		super( location );
	}
	
	/**
	 * Treats end of media, or a stop at or past the known duration, as finished: it rewinds to
	 * zero and starts again with a loop count of one. For the stop events the data object is cast
	 * to Long, the media time MMAPI supplies.
	 */
	public void playerUpdate( Player p , String type , Object data ) {
		if( "endOfMedia".equalsIgnoreCase( type ) ||
			( "stopped".equalsIgnoreCase( type ) || "stoppedAtTime".equalsIgnoreCase( type ) ) && getDuration() > 0 && ((Long) data).longValue() >= getDuration() ) {
			disableLoop();
			
			setPosition( 0 );
			startPlayback();
		}
		else if( "durationUpdated".equalsIgnoreCase( type ) )
			updateDuration( true );
	}
	
	public void requestRedraw() {
		repaint();
	}
	
	public final String getContentType() {
		return contentType;
	}
	
	public final void setLocator( String locator ) {
		this.fileConnection = null;
		this.inputStream = null;
		this.sourceLocator = locator;
		
		openMedia();
	}
	
	public final void loadFromStream( InputStream is ) {
		this.fileConnection = null;
		this.inputStream = is;
		this.sourceLocator = null;
		
		openMedia();
	}
	
	public final void loadFromFile( FileConnection file ) {
		this.fileConnection = file;
		this.inputStream = null;
		this.sourceLocator = null;
		
		openMedia();
	}
	
	/**
	 * Runs on the thread that onStarted creates and stops once release clears the running flag; an
	 * interruption or any other exception ends the loop silently.
	 */
	public final void run() {
		try {
			while( isThreadRunning() ) {
				Thread.sleep( 500 );
				if( isThreadRunning() )
					requestRedraw();
				
				toggleBlink();
			}
		}
		catch( Exception e ) { }
	}
	
	/**
	 * Left/right scrubs the stored position while held and resumes playback on release if it was
	 * playing; fire toggles play and pause. Returns true only for the keys it consumed.
	 */
	protected boolean handleAction( KeyInfo keyInfo , int keyType ) {
		boolean left = keyInfo.isLeft();
		if( left || keyInfo.isRight() ) {
			long amount;
			// 3 = key released
			if( keyType != 3 ) {
				// First event of a hold: playback is paused and the rate is derived from the
				// duration. For a 150 s clip (150,000,000 µs), the rate is 10,000 and the first
				// jump is 2,000,000 µs, which is 2 s.
				if( dragActive == false ) {
					wasPlaying = getPlayerState() == Player.STARTED;
					if( wasPlaying )
						pausePlayback();
					
					dragActive = true;
					scrollRate = getDuration() / 15000;
					lastTickTime = System.currentTimeMillis();
					
					amount = 200 * scrollRate;
				}
				else {
					long nowTime = System.currentTimeMillis();
					long increment = nowTime - lastTickTime;
					amount = increment * scrollRate;
					lastTickTime = nowTime;
					// The rate grows by elapsed ms / 1000 of itself, so a 100 ms gap raises it by
					// 10%, making long holds accelerate.
					scrollRate += (long) ((double) increment * scrollRate * 0.001);
				}
				
				if( left )
					amount = -amount;
				
				advancePosition( amount );
				requestRedraw();
			}
			else {
				// Scrubbing stays set so the bar keeps showing the chosen position until the
				// restarted player reports a new time.
				dragActive = false;
				setScrubbing( true );
				
				if( wasPlaying && startPlayback() )
					requestRedraw();
			}
			
			return true;
		}
		// 1 = key hit
		else if( keyType == 1 && keyInfo.isFire() ) {
			if( getPlayerState() == Player.STARTED ) {
				if( pausePlayback() )
					requestRedraw();
			}
			else {
				if( startPlayback() )
					requestRedraw();
			}
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Draws a rounded frame, a gradient fill proportional to the current time, the duration text
	 * at the right and the current time at the left. The text goes above the bar, or below it when
	 * below is true.
	 */
	final protected void paintProgress( Graphics g , int y , boolean below ) {
		if( getPlayerState() == Player.CLOSED || getDuration() <= 0 )
			return;
		
		int longBarWidth = getWidth() - 5 - 5;
		g.setColor( 0x888888 );
		g.drawRoundRect( 5 , y , longBarWidth - 1 , 19 , 6 , 6 );
		
		long mediaTime;
		if( getPlayerState() == Player.STARTED ) {
			mediaTime = getMediaTime();
			// Scrubbing ends once the player reports a time strictly inside the media that differs
			// from the time stored at pause; until then the stored position is drawn.
			if( isScrubbing() )
				if( mediaTime > 0 && mediaTime < getDuration() && mediaTime != getStopPosition() )
					setScrubbing( false );
				else
					mediaTime = getPosition();
		}
		else
			mediaTime = getPosition();
		
		if( mediaTime >= 0 && mediaTime <= getDuration() ) {
			// Inner width excludes a 2-pixel inset per side. With a 240-pixel screen, longBarWidth
			// is 230 and halfway through the media the fill is (226 / duration) × duration/2 = 113
			// pixels.
			int w = (int) ((double) (longBarWidth - 2 - 2) / getDuration() * mediaTime);
			if( w > 0 ) {
				int startX = 5 + 2;
				int endX = startX + w - 1;
				int currentY = y + 1 + 1;
				
				// Each colour draws one row, so the fill is as tall as barColors is long.
				for( int i = 0 ; i < barColors.length ; i++ ) {
					g.setColor( barColors[ i ] );
					g.drawLine( startX , currentY , endX , currentY );
					currentY += 1;
				}
			}
		}
		
		int yTweak , alignBelowBtm;
		if( below ) {
			yTweak = y + 20;
			alignBelowBtm = Graphics.TOP;
		}
		else {
			yTweak = y;
			alignBelowBtm = Graphics.BOTTOM;
		}
		
		g.setFont( font );           
		g.setColor( 0 );
		g.drawString( getDurationText() , getWidth() - 5 , yTweak , alignBelowBtm | Graphics.RIGHT );
		if( mediaTime >= 0 && mediaTime <= getDuration() && ( getPlayerState() == Player.STARTED || isBlinking() ) )
			g.drawString( formatTime( mediaTime ) , 5 , yTweak , alignBelowBtm | Graphics.LEFT );
	}
	
	/**
	 * Maps a tap inside the 20-pixel band starting at y2 to a time and seeks there. With a
	 * 240-pixel screen, barWidth is 226, and a tap at x = 120 gives positionX 113, which seeks to
	 * half the duration. Any tap inside the band returns true even when positionX is zero or less.
	 */
	final protected boolean handlePointerSeek( int x , int y , int y2 ) {
		if( getDuration() > 0 && y >= y2 && y <= y2 + 20 ) {
			int leftMargin = 7;
			int rightMargin = getWidth() - 7;
			if( x >= leftMargin && x <= rightMargin ) {
				int barWidth = getWidth() - 2 - 5 - 5 - 2;
				int positionX = x - 1 - 5 - 1;
				
				if( positionX > 0 ) {
					long seekPosition = (long) ((double) getDuration() / barWidth * positionX);
					setScrubbing( true );
					
					setPosition( seekPosition );
					seekTo( seekPosition );
					requestRedraw();
				}
				
				return true;
			}
		}
		return false;
	}
	
	final protected synchronized long getMediaTime() {
		try {
			return player.getMediaTime();
		}
		catch( Exception e ) {
		}
		
		return -1;
	}
	
	// returns whether the media time changed
	final protected synchronized boolean seekTo( long pos ) {
		// Returns true at once when already at pos; otherwise it sets the media time and, if frame
		// positioning exists, also seeks the matching frame, then reports whether the time
		// changed. Failures of either seek are swallowed.
		long oldTime = getMediaTime();
		if( oldTime == pos )
			return true;
		
		try {
			player.setMediaTime( pos );
		}
		catch( Exception e ) {
		}
		
		if( framePositioning != null ) {
			try {
				int frame = mapTimeToFrame( pos );
				if( frame != -1 )
					framePositioning.seek( frame );
			}
			catch( Exception e ) {
			}
		}
		
		return oldTime != getMediaTime();
	}
	
	final protected synchronized int getPlayerState() {
		try {
			return player.getState();
		}
		catch( Exception e ) {
		}
		
		return -1;
	}
	
	/**
	 * Resumes from the stored position, or from zero when it is at or past the end. When the seek
	 * before start() changed nothing, a second seek runs after the player has started. Returns
	 * false only if start() throws.
	 */
	final protected boolean startPlayback() {
		long startPosition = getPosition();
		if( getDuration() > 0 && startPosition >= getDuration() )
			startPosition = 0;
		
		boolean result;
		{
			result = seekTo( startPosition );
			
			try {
				synchronized( this ) {
					player.start();
				}
			}
			catch( Exception e ) {
				return false;
			}
			
			if( !result )
				seekTo( startPosition );
		}
		
		return true;
	}
	
	/**
	 * Blink is forced on so the paused time shows at once, and the position is recorded before
	 * stop() so resuming continues from there.
	 */
	final protected boolean pausePlayback() {
		setBlink( true );
		setPosition( getMediaTime() );
		
		try {
			synchronized( this ) {
				player.stop();
				stopPosition = getMediaTime();
			}
		}
		catch( Exception e ) {
			return false;
		}
		
		return true;
	}
	
	final protected synchronized void disableLoop() {
		try {
			player.setLoopCount( 1 );
		}
		catch( Exception e ) {
		}
	}
	
	protected abstract String resolveContentType();
	
	/**
	 * Reads the duration and volume control after realize. A zero or muted level is normalised to
	 * a muted 0, and any other level is raised to a step multiple.
	 */
	protected void onRealized( Player p ) {
		refreshDuration();
		volumeControl = (VolumeControl) player.getControl( "VolumeControl" );
		if( volumeControl != null ) {
			volume = volumeControl.getLevel();
			
			if( volume <= 0 || volumeControl.isMuted() ) {
				volume = 0;
				volumeControl.setLevel( 0 );
				volumeControl.setMute( true );
			}
			else {
				// round the level up to a multiple of the volume step
				int nedivLevel = volume % getVolumeStep();
				// With a step of 10 and a level of 37, the remainder is 7, so the level becomes 37
				// + 3 = 40.
				if( nedivLevel != 0 ) {
					volume += getVolumeStep() - nedivLevel;
					volumeControl.setLevel( volume );
				}
			}
		}
	}
	
	protected void onPrefetched( Player p ) { }
	
	protected void onStarted( Player p ) {
		thread = new Thread( this );
		setThreadRunning( true );
		thread.start();
	}
	
	/**
	 * Input is in microseconds. 3,725,000,000 gives 3725 s, 62 min and 1 h, which is "1:02:05";
	 * 125,000,000 gives "02:05".
	 */
	final static private String formatTime( long microsec ) {
		long sec = microsec / 1000000;
		long min = sec / 60;
		long hour = min / 60;
		
		if( hour > 0 )
			return Long.toString( hour ) + ":" + padTwo( min % 60 ) + ":" + padTwo( sec % 60 );
		else
			return padTwo( min % 60 ) + ":" + padTwo( sec % 60 );
	}
	
	final static private String padTwo( long a )
	{ return (a < 10 ? "0" : "") + Long.toString( a ); }
	
	protected void stopPlayer()
	{ release( true ); }
	
	/**
	 * Also stops the blink thread; popAfter additionally leaves the current screen, which
	 * openMedia's failure path avoids.
	 */
	protected void release( boolean popAfter ) {
		setThreadRunning( false );
		
		if( player != null ) {
			synchronized( this ) {
				player.removePlayerListener( this );
				player.close();
			}
		}
		this.sourceLocator = null;
		
		if( inputStream != null ) {
			MiscUtils.closeInputStream( inputStream );
			inputStream = null;
		}
		
		if( fileConnection != null ) {
			MiscUtils.closeConnection( fileConnection );
			fileConnection = null;
		}
		
		if( popAfter )
			ScreenManager.popScreen();
	}
	
	/**
	 * The order of calls matters: a file connection is turned into a stream before the player is
	 * created, and the listener is added only after onRealized. On any failure everything is
	 * released without popping the screen, and the exception is rethrown unchanged.
	 */
	private final void openMedia() {
		try {
			if( !MiscUtils.isVideoControlSupported() )
				throw new Exception( "MMAPI (JSR 135) not present." );
			
			if( fileConnection != null )
				inputStream = fileConnection.openInputStream();
			
			player = createPlayer();
			if( player == null )
				throw new Exception( "Player instance is null!" );
			player.realize();
			
			onRealized( player );
			player.addPlayerListener( this );
			player.prefetch();
			onPrefetched( player );
			
			disableLoop();
			
			player.start();
			onStarted( player );
		}
		catch( Exception e ) {
			release( false );
			
			// sneakyThrow always throws, so the throw statement only satisfies the compiler while
			// the checked exception escapes undeclared.
			throw sneakyThrow( e );
		}
		catch( Error e ) {
			release( false );
			
			throw e;
		}
	}
	
	/**
	 * A stream takes precedence over a locator; null here makes openMedia fail with its own
	 * message.
	 */
	private final Player createPlayer() throws Exception {
		if( inputStream != null )
			return createPlayerFromStream( inputStream );
		else if( sourceLocator != null )
			return createPlayerFromUrl( sourceLocator );
		else
			return null;
	}
	
	private final Player createPlayerFromStream( InputStream is ) throws Exception {
		if( getContentType() == null )
			throw new Exception( "Unknown content-type." );
		
		return Manager.createPlayer( is , getContentType() );
	}
	
	private final Player createPlayerFromUrl( String url ) throws Exception {
		return Manager.createPlayer( url );
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings( "unchecked" )
	private static < T extends Throwable > RuntimeException sneakyThrow( Throwable t ) throws T {
		throw (T) t;
	}
	
	protected final boolean hasVolumeControl()
	{ return volumeControl != null; }
	
	protected final synchronized int getVolume()
	{ return volume; }
	
	protected abstract int getVolumeStep();
	
	/**
	 * Clamps to 0..100, where 0 means muted, then re-reads the effective level from the control.
	 * The comparison with the current volume uses the unclamped value, so 150 at a volume of 100
	 * still returns true.
	 */
	protected final synchronized boolean setVolume( int setTo ) {
		if( volumeControl == null )
			return false;
		
		if( setTo == volume )
			return false;
		
		if( setTo < 0 )
			setTo = 0;
		else if( setTo > 100 )
			setTo = 100;
		
		if( setTo <= 0 ) {
			volumeControl.setLevel( 0 );
			volumeControl.setMute( true );
		}
		else {
			volumeControl.setMute( false );
			volumeControl.setLevel( setTo );
		}
		
		volume = volumeControl.isMuted() ? 0 : volumeControl.getLevel();
		
		return true;
	}
	
	/**
	 * From mute it jumps to exactly one step; otherwise it adds a step capped at 100, and it
	 * returns false when already at 100.
	 */
	protected final synchronized boolean volumeUp() {
		if( volumeControl != null ) {
			if( volume <= 0 ) {
				volumeControl.setMute( false );
				volume = getVolumeStep();
			}
			else if( volume >= 100 )
				return false;
			else {
				volume += getVolumeStep();
				if( volume > 100 )
					volume = 100;
			}
			
			volumeControl.setLevel( volume );
			
			volume = volumeControl.isMuted() ? 0 : volumeControl.getLevel();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns false when there is no control or the volume is already 0; reaching 0 also mutes.
	 */
	protected final synchronized boolean volumeDown() {
		if( volumeControl != null ) {
			if( volume > 0 ) {
				volume -= getVolumeStep();
				if( volume < 0 )
					volume = 0;
				
				volumeControl.setLevel( volume );
				
				if( volume <= 0 )
					volumeControl.setMute( true );
				
				volume = volumeControl.isMuted() ? 0 : volumeControl.getLevel();
				
				return true;
			}
		}
		
		return false;
	}
	
	protected final synchronized long getStopPosition() { return stopPosition; }
	
	protected final synchronized long getPosition() { return position; }
	
	protected final synchronized void setPosition( long setTo ) {
		position = setTo;
	}
	
	protected final synchronized boolean isScrubbing() { return scrubbing; }
	
	protected final synchronized void setScrubbing( boolean scrub ) {
		scrubbing = scrub;
	}
	
	/**
	 * Clamps to at least zero and, once the duration is known, to at most the duration.
	 */
	protected final synchronized void advancePosition( long advanceBy ) {
		position += advanceBy;
		if( position < 0 )
			position = 0;
		if( duration > 0 && position > duration )
			position = duration;
	}
	
	protected final synchronized long getDuration() {
		return duration;
	}
	
	protected final synchronized String getDurationText() {
		return durationText;
	}
	
	protected final void refreshDuration() {
		updateDuration( false );
	}
	
	/**
	 * The duration is read only when unknown or forced, and the text is replaced only for a
	 * positive value, so an unknown duration keeps the previous text.
	 */
	protected final synchronized void updateDuration( boolean force ) {
		if( duration <= 0 || force ) {
			try {
				duration = player.getDuration();
				
				if( duration > 0 ) {
					durationText = formatTime( duration );
				}
			}
			catch( Exception e ) {
			}
		}
	}
	
	protected final synchronized boolean isBlinking() { return blink; }
	
	protected final synchronized void toggleBlink() { this.blink = !blink; }
	
	protected final synchronized void setBlink( boolean value ) { this.blink = value; }
	
	/**
	 * Locks on the thread object and reports false before onStarted has created a thread;
	 * setThreadRunning likewise does nothing then.
	 */
	private final boolean isThreadRunning() {
		if( thread != null ) {
			synchronized( thread ) {
				return running;
			}
		}
		
		return false;
	}
	
	private final void setThreadRunning( boolean value ) {
		if( thread != null ) {
			synchronized( thread ) {
				this.running = value;
			}
		}
	}
	
	/**
	 * Derives the spacing of one frame from frames 0 and 1 and returns -1 when that spacing is not
	 * positive, which makes seekTo skip the frame seek.
	 */
	protected final int mapTimeToFrame( long time ) {
		long timeDeltaForOneFrame = framePositioning.mapFrameToTime( 1 ) - framePositioning.mapFrameToTime( 0 );
		if( timeDeltaForOneFrame <= 0 )
			return -1;
		
		if( timeDeltaForOneFrame < 1000 ) {
			// short frame interval: scale the time down by 1000
			time = time / 1000;
		}
		
		return framePositioning.mapTimeToFrame( time );
	}
}
