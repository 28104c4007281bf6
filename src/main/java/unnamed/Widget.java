package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************
* Base class for the pages, panels and menus drawn on a host canvas. A panel will create a new
* widget by extending this class.
*/
public abstract class Widget {

	// static values
	protected final static Image upArrow = MiscUtils.loadImage("/media/up.png");	
	protected final static Image downArrow = MiscUtils.loadImage("/media/dw.png");
	protected final static int upArrowWidth = upArrow.getWidth();
	protected final static int downArrowHeight = downArrow.getHeight();
	private final static Image shadowTop = MiscUtils.loadImage("/media/1.png");
	private final static Image shadowRight = MiscUtils.loadImage("/media/2.png");
	private final static Image shadowCorner = MiscUtils.loadImage("/media/3.png");
	private final static Image shadowBottom = MiscUtils.loadImage("/media/4.png");
	private final static Image shadowLeft = MiscUtils.loadImage("/media/5.png");
	/**
	 * The right shadow strip is as wide as the top piece, and the bottom strip as tall as the left
	 * piece.
	 */
	private final static int shadowWidth = shadowTop.getWidth();
	private final static int shadowHeight = shadowLeft.getHeight();
	protected final static Random random = new Random();
	
	private BaseCanvas host; // host canvas instance;

	// private properties
	private boolean visible;  // check if panel is visible
	private boolean active;
	private boolean hasShadow;

	// private local values 
	private int lastWidth;
	private int lastHeight;
	private String languageId;
	private boolean rtl;
	private boolean inListArea;
	
	// private local values, could be modified at runtime
	private int lastX = -1;
	private int lastY = -1;
	/**
	 * getElapsedMillis counts from construction until setPosition is called with resetTime.
	 */
	private long lastTime = System.currentTimeMillis();

	/**
	 * Public constructor, to set default host for this panel.
	 */
	public Widget(BaseCanvas host, boolean hasShadow, boolean inListArea) {
		this.hasShadow = hasShadow;
		this.host = host;
		this.inListArea = inListArea;
		// Reads the host, so host and inListArea must be set first.
		cacheSize();
		// Kept so that refresh can see a language change.
		this.languageId = Resources.getInstance().getLanguageId();
		this.rtl = Resources.getInstance().isRtl();
	}

	/*
	 * Refresh the area, checking language and host size changes.
	 */
	public final void refresh() {

		// check language
		String language = Resources.getInstance().getLanguageId();

		// check language
		if (isLanguageChanged(language)) {
			setLanguage(language);
		}

		// check size changes
		int width = 0;
		int height = 0;
		// Only the cached values are read under the lock; the host is asked outside it.
		synchronized(this) {
			width = this.lastWidth;
			height = this.lastHeight;
		}			
		boolean wChanged = width != host.getWidth();
		// Widgets in the list area follow the host's list height; the others follow its full
		// height.
		boolean hChanged = inListArea ? height != host.getListHeight() : height != host.getHeight();
		if (wChanged || hChanged) {
			// Overrides must call super or cache the size themselves, or every later refresh
			// reports the change again.
			onSizeChanged(wChanged, hChanged);
		} // end size up to date
	}

	/*
	 * Paint this area onto its underline viewport canvas.
	 */
	public final void paint(boolean repaint) {

		// check visibility
		if (isShown()) {

			// paint area
			measure();
			layout();
			drawDecorations();

			// repaint
			if (repaint) {
				// The shadow lies right of and below the bounds, so the flushed region grows by
				// its size.
				if (hasShadow) {
					repaintRegion(getX(), getY(), getWidth() + shadowWidth, getHeight() + shadowHeight);
				} else {
					repaintRegion(getX(), getY(), getWidth(), getHeight());
				}
			}
		}
	}

	/**
	 * On size changed event, cache the new host size, do not re-paint.
	 */
	public void onSizeChanged(boolean widthChanged, boolean heightChanged) {
		cacheSize();
	}

	/**
	 * The RTL flag is re-read from Resources, not taken from the given id.
	 */
	public synchronized void setLanguage(String languageId) {
		this.languageId = languageId;
		this.rtl = Resources.getInstance().isRtl();
	}

	public boolean handleAction(KeyInfo key, int type) {
		return false;
	}	
	
	/**
	 * Check if current language is RightToLeft.
	 */
	protected final synchronized boolean isRtl() {
		return rtl;
	}

	protected boolean handlePointer(int x, int y, int type) {
		return false;
	}
	
	/**
	 * Check if this widget could be showed or not.
	 */
	public final synchronized boolean isShown() {
		// Shown only when the widget is visible and the host canvas is on screen too.
		return visible && host.isCanvasShown();
	}

	/**
	 * Set if this panel is visible or not.
	 */
	public final synchronized void setVisible(boolean show) {
		this.visible = show;
	}

	/**
	 * Check if this widget is active or not.
	 */
	public synchronized boolean isActive() {
		return active;
	}

	/**
	 * Set if this widget is active or not.
	 */
	public final synchronized void setActive(boolean active) {
		this.active = active;
	}

	protected final BaseCanvas getHost() {
		return host;
	}
	
	/**
	 * Repaint current area.
	 */
	protected final void repaintSelf() {
		host.flushRegion(getX(), getY(), getWidth(), getHeight());
	}

	/**
	 * Repaint given rectangle coordinates.
	 */
	protected final void repaintRegion(int x, int y, int width, int height) {
		host.flushRegion(x, y, width, height);
	}

	/**
	 * Return graphics context for this panel.
	 */
	protected final Graphics getGraphics() {
		// Locks the host's graphics; each call must be matched by flush.
		return host.lockGraphics();
	}

	/**
	 * Release current painter.
	 */
	protected final void flush() {
		host.unlockGraphics();
	}

	/**
	 * Add given panel child.
	 */
	protected final void addChild(AlertPanel panel) {
		host.pushPanel(panel);
	}

	/**
	 * Remove given panel child.
	 */
	protected final void removeChild(AlertPanel panel) {
		host.popPanel(panel);
	}

	/**
	 * Measure line components.
	 */
	protected void measure() { }

	/**
	 * Layout widget components.
	 */
	protected void layout() { }

	/**
	 * Draw widget components.
	 */
	protected void drawDecorations() {
		if (hasShadow) {
			drawShadow();
		}
	}

	/**
	 * Return actual panel X coordinate.
	 */
	protected abstract int getX();

	
	/**
	 * Return actual panel Y coordinate.
	 */
	protected abstract int getY();

	
	/**
	 * Return actual panel width.
	 */
	protected abstract int getWidth();

	
	/**
	 * Return actual panel height.
	 */
	protected abstract int getHeight();

	
	protected final void setClipTo(Graphics g) {
		g.setClip(getX(), getY(), getWidth(), getHeight());		
	}	
	
	protected final synchronized void setPosition(int x, int y, boolean resetTime) {
		lastX = x;
		lastY = y;
		if (resetTime) {
			lastTime = System.currentTimeMillis();
		}
	}
	
	protected final synchronized int getLastX() { return lastX; }
	protected final synchronized int getLastY() { return lastY; }
	/**
	 * The cast to int wraps negative after about 24.8 days (2^31 ms).
	 */
	protected final synchronized int getElapsedMillis() { return (int)(System.currentTimeMillis() - lastTime); }
	
	// ----------------------------------------------------------------
	// private methods
	
	private final synchronized boolean isLanguageChanged(String newLanguage) {		
		// The case-insensitive compare means "EN" and "en" count as the same language.
		return !languageId.equalsIgnoreCase(newLanguage);
	}	
	
	private final synchronized void cacheSize() {
		lastWidth = host.getWidth();		
		lastHeight = inListArea ? host.getListHeight() : host.getHeight();		
	}

	/**
	 * Draws outside the widget bounds, right and below, and leaves the clip set to the bottom
	 * strip.
	 */
	private final void drawShadow() {
		
		// compute size
		final int x0 = getX();
		final int y0 = getY();
		final int width = getWidth();
		final int height = getHeight();
		final int x1 = x0 + width;
		final int y1 = y0 + height;
		
		Graphics g = getGraphics();
		
		// draw the shadow corner
		g.setClip(0, 0, host.getWidth(), host.getHeight());
		g.drawImage(shadowCorner, x1, y1, Graphics.LEFT | Graphics.TOP);
				
		// draw the top of the right shadow
		g.setClip(x1, y0, shadowWidth, height);
		g.drawImage(shadowTop, x1, y0, Graphics.LEFT | Graphics.TOP);
	
		// compute vert tiles
		int current = y0 + shadowTop.getHeight();
		final int shadowRightHeight = shadowRight.getHeight();		
		while(current < y1) {
			g.drawImage(shadowRight, x1, current, Graphics.LEFT | Graphics.TOP);
			current += shadowRightHeight;
		}
		
		// draw the left end of the bottom shadow
		g.setClip(x0, y1, width, shadowHeight);
		g.drawImage(shadowLeft, x0, y1, Graphics.LEFT | Graphics.TOP);
	
		// compute horizontal tiles
		current = x0 + shadowLeft.getWidth();
		final int shadowBottomWidth = shadowBottom.getWidth();
		while(current < x1) {
			g.drawImage(shadowBottom, current, y1, Graphics.LEFT | Graphics.TOP);
			current += shadowBottomWidth;
		}
		
		// done
		flush();
	}

}
