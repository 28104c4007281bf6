/*
 * Plays a video on a canvas with a control bar along the bottom edge. Player callbacks fetch the
 * VideoControl, fit and center the video in the area above the bar, and show it once playback
 * starts. paint draws the progress, play or pause, fullscreen and volume controls, and the key and
 * pointer handlers act on the same regions. busyTicks counts pending full repaints and fullscreen
 * says whether the bar is hidden; both are read and written under the object's lock.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayerScreen extends AbstractMediaPlayer
{
    private final Image           playIcon;
    private final Image           pauseIcon;
    private final Image           fullscreenIcon;
    private final Image           volumeUpIcon;
    private final Image           volumeDownIcon;
    private final Font            volumeFont;
    private final int             volumeFontHeight;
    private VideoControl          videoControl;
    /**
     * Time of the previous fullscreen tap, used to detect a double tap.
     */
    private       long            lastTapTime;
    /**
     * Number of upcoming paint calls that must clear the whole screen instead of only the control
     * bar.
     */
    private       int             busyTicks;
    private       boolean         fullscreen;
    private final int             controlBarHeight;
    private final int             infoRowHeight;
    private final int             iconRowHeight;
    private final int             iconHeight;
    
    public VideoPlayerScreen(String location)
    {
        super(location);
        playIcon = MiscUtils.loadImage("/media/play.png");
        pauseIcon = MiscUtils.loadImage("/media/pause.png");
        fullscreenIcon = MiscUtils.loadImage("/media/full.png");
        volumeUpIcon = MiscUtils.loadImage("/media/vup.png");
        volumeDownIcon = MiscUtils.loadImage("/media/vdw.png");
        Font volumeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // This is the room between the volume icons and the centered play icon. With width 240, a
        // play icon 40 wide and a volume icon 24 wide, it is (200 >> 1) - 27 = 73 pixels. A bold
        // label wider than that drops to the small plain font.
        final int maxVolumeLabelWidth = ((getWidth() - playIcon.getWidth()) >> 1) - (1 + volumeUpIcon.getWidth() + 2);
        if (volumeFont.stringWidth("vol 10") > maxVolumeLabelWidth)
            volumeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.volumeFont = volumeFont;
        volumeFontHeight = volumeFont.getHeight();
        iconHeight = playIcon.getHeight();
        infoRowHeight = 20 + fontHeight;
        iconRowHeight = 1 + iconHeight;
        // The bar stacks an info row, a 10-pixel gap and the icon row; with fontHeight 16 and
        // icons 40 high, it is 36 + 10 + 41 = 87 pixels.
        controlBarHeight = infoRowHeight + 10 + iconRowHeight;
    }
    
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        super.playerUpdate(player, event, eventData);
        if ("sizeChanged".equalsIgnoreCase(event))
        {
            // Only recenters; the display size is left as it is.
            if (videoControl != null)
                layoutVideo(false);
        }
    }
    
    public final void requestRedraw()
    {
        // In fullscreen with no full repaint pending, nothing is requested, since no controls are
        // visible.
        if (isBusy())
        {
            // A full repaint is still pending.
            repaint();
        }
        else if (!isFullscreen())
            // Only the control bar needs repainting.
            repaint(0, getHeight() - controlBarHeight, getWidth(), controlBarHeight);
    }
    
    protected synchronized void paint(Graphics graphics)
    {
        refreshDuration();
        final boolean full = isFullscreen();
        // Each full repaint uses up one busy tick; in fullscreen the screen is only blacked out.
        if (isBusy())
        {
            // Full repaint: clear the video area and the control bar.
            
            if (full)
            {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
            else // Video area above the control bar.
            {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, getWidth(), getHeight() - controlBarHeight);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, getHeight() - controlBarHeight, getWidth(), controlBarHeight);
            }
            decrementBusy();
            
            if (full)
                return;
        }
        else
        {
            // No controls are shown in fullscreen.
            if (full)
                return;
            
            // Clear old control bar
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, getHeight() - controlBarHeight, getWidth(), controlBarHeight);
        }
        
        {
            // Draw in progress bar.
            paintProgress(graphics, getHeight() - iconRowHeight - 10 - 20, false);
        }
        
        // Draw in playback controls
        if (getPlayerState() == Player.STARTED)
        {
            // Draw in pause icon
            graphics.drawImage(pauseIcon, getWidth() >>> 1, getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
            // Draw in fullscreen icon
            graphics.drawImage(fullscreenIcon, getWidth() - 5, getHeight() - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        else
        {
            // When the player is not started, the play icon is drawn only while isBlinking() is
            // true.
            if (isBlinking())
                // Draw in play icon
                graphics.drawImage(playIcon, getWidth() >>> 1, getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        // Draw the volume controls and level.
        if (hasVolumeControl())
        {
            graphics.drawImage(volumeDownIcon, 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(volumeUpIcon, 1, getHeight() - 1 - volumeDownIcon.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            graphics.setFont(volumeFont);
            graphics.setColor(0x0000EE);
            // Volume is shown in tens, so 50 reads vol 5. The label is raised by half the gap
            // between icon and font height to center it on the bottom icon row.
            graphics.drawString("vol " + Integer.toString(getVolume() / 10), 1 + volumeUpIcon.getWidth() + 2,
                    getHeight() - 1 - ((iconHeight - volumeFontHeight) >> 1), Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // Show the OSD.
        drawOkIcon(graphics);
    }
    
    protected final void sizeChanged(int width, int height)
    {
        // Resizes only when the bar is visible; in fullscreen it only recenters.
        if (videoControl != null)
            layoutVideo(!isFullscreen());
    }
    
    protected final boolean handleAction(KeyInfo keys, int action)
    {
        if (super.handleAction(keys, action))
            return true;
        // Action 3 never changes the volume. The key is consumed even when volumeUp() or
        // volumeDown() reports no change, but a redraw follows only a change.
        if (action != 3 && hasVolumeControl() && (keys.isUp() || keys.isSoftKey1()))
        {
            if (volumeUp())
                requestRedraw();
            return true;
        }
        if (action != 3 && hasVolumeControl() && keys.isDown())
        {
            if (volumeDown())
                requestRedraw();
            return true;
        }
        if (videoControl != null && action == 1 && keys.isSoftKey2())
        {
            toggleFullscreen();
            return true;
        }
        // Any other action 1 stops the player yet returns false, leaving the event to the caller.
        if (action == 1)
            stopPlayer();
        return false;
    }
    
    protected final boolean handlePointer(int x, int y, int action)
    {
        if (super.handlePointer(x, y, action))
            return true;
        if (isFullscreen())
        {
            // A double tap leaves fullscreen.
            if (videoControl != null && action == 1)
            {
                final long now = System.currentTimeMillis();
                final long dt = now - lastTapTime;
                // Two action-1 taps at most 600 ms apart leave fullscreen; every tap, toggling or
                // not, becomes the new reference time.
                if (dt <= 600)
                    toggleFullscreen();
                lastTapTime = now;
            }
            // All pointer events are consumed in fullscreen, so the hidden controls cannot be hit.
            return true;
        }
        if (action == 1)
        {
            if (isOkHit(x, y))
            {
                stopPlayer();
                return true;
            }
            // This y matches the one paintProgress draws at, so drawing and hit-testing of the
            // progress bar must change together.
            if (handlePointerSeek(x, y, getHeight() - iconRowHeight - 10 - 20))
                return true;
            if (y >= getHeight() - iconRowHeight)
            {
                if (hasVolumeControl() && x <= 1 + volumeUpIcon.getWidth())
                {
                    // Taps below the top of the volume-down icon lower the volume; higher taps in
                    // the same column raise it.
                    if (y > getHeight() - 1 - volumeDownIcon.getHeight())
                    {
                        if (volumeDown())
                            requestRedraw();
                    }
                    else
                    {
                        if (volumeUp())
                            requestRedraw();
                    }
                    return true;
                }
                if (videoControl != null && x >= getWidth() - 5 - fullscreenIcon.getWidth())
                {
                    toggleFullscreen();
                    return true;
                }
                // Inclusive span of the centered play icon: width 240 and an icon 40 wide give x
                // from 100 to 140.
                final int playIX0 = (getWidth() - playIcon.getWidth()) >> 1;
                final int playIX1 = playIX0 + playIcon.getWidth();
                if (x >= playIX0 && x <= playIX1)
                {
                    if (getPlayerState() == Player.STARTED)
                    {
                        if (pausePlayback())
                            requestRedraw();
                    }
                    else
                    {
                        if (startPlayback())
                            requestRedraw();
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    protected final String resolveContentType()
    {
        return MediaTypes.videoMimeType(location);
    }
    
    protected final int getVolumeStep()
    {
        return 10;
    }
    
    protected final void onRealized(Player player)
    {
        super.onRealized(player);
        // Each realized player starts at volume 50, shown as vol 5.
        setVolume(50);
        framePositioning = (FramePositioningControl) player.getControl("FramePositioningControl");
        videoControl = (VideoControl) player.getControl("VideoControl");
        if (videoControl != null)
        {
            // Video renders directly on this canvas and stays hidden until onStarted; a refused
            // non-fullscreen request is ignored.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            try { videoControl.setDisplayFullScreen(false); } catch (Exception e) { }
            videoControl.setVisible(false);
            if (needsRelayout())
                layoutVideo(true);
        }
    }
    
    protected final void onPrefetched(Player player)
    {
        super.onPrefetched(player);
        if (needsRelayout())
            layoutVideo(true);
    }
    
    protected final void onStarted(Player player)
    {
        // Set before the superclass callback so the next paint clears the whole screen, including
        // the black video area.
        setBusy(1);
        super.onStarted(player);
        if (videoControl != null)
        {
            if (needsRelayout())
                layoutVideo(true);
            videoControl.setVisible(true);
        }
    }
    
    /**
     * Overwrites any remaining ticks rather than adding to them.
     */
    private final synchronized void setBusy(int ticks)
    {
        busyTicks = ticks;
    }
    
    private final synchronized boolean isBusy()
    {
        return busyTicks > 0;
    }
    
    private final synchronized void decrementBusy()
    {
        if (busyTicks > 0)
            --busyTicks;
    }
    
    private final synchronized boolean isFullscreen()
    {
        return fullscreen;
    }
    
    private final void toggleFullscreen()
    {
        // Only a started player can switch modes.
        if (getPlayerState() != Player.STARTED)
            return;
        
        boolean repaint = false;
        try
        {
            synchronized (this)
            {
                // The flag flips only after the control accepts the change, and layoutVideo reads
                // the new flag for the viewport height. An exception skips both the busy ticks and
                // the redraw.
                videoControl.setDisplayFullScreen(!fullscreen);
                fullscreen = !fullscreen;
                layoutVideo(false);
            }
            // Three ticks make the next three paints clear the whole screen.
            setBusy(3);
            repaint = true;
        }
        catch (Exception e)
        {
        }
        if (repaint)
            requestRedraw();
    }
    
    private final synchronized boolean needsRelayout()
    {
        if (videoControl == null)
            return false;
        final int viewportWidth = getWidth();
        final int viewportHeight = getHeight() - controlBarHeight;
        // True only when both the display width and the display height differ from the viewport
        // above the bar.
        return (videoControl.getDisplayWidth() != viewportWidth && videoControl.getDisplayHeight() != viewportHeight);
    }
    
    private final synchronized boolean layoutVideo(boolean setSize)
    {
        final int viewportWidth = getWidth();
        final int viewportHeight = getHeight() - (isFullscreen() ? 0 : controlBarHeight);
        if (setSize)
        {
            // Fitted size comes packed as width << 16 | height.
            final int i = MiscUtils.computeFitSize(videoControl.getSourceWidth(), videoControl.getSourceHeight(), viewportWidth, viewportHeight);
            final int msw = i >>> 16, msh = i & 0xFFFF;
            // Any exception from setDisplaySize returns false before the location is touched.
            try
            {
                videoControl.setDisplaySize(msw, msh);
            }
            catch (Exception e)
            {
                return false;
            }
        }
        // Centers the current display size: a 240x200 viewport with a 240x135 display gives
        // location (0, 32).
        videoControl.setDisplayLocation((viewportWidth - videoControl.getDisplayWidth()) >> 1, (viewportHeight - videoControl.getDisplayHeight()) >> 1);
        return true;
    }
}
