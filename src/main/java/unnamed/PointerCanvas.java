/*
 * Routes the canvas key and pointer callbacks into two overridable handlers, tagging each event 1
 * for press, 2 for repeat or drag and 3 for release. The handlers return false by default, and
 * their results are not used here. Also draws and hit-tests an OK icon in the top-right corner,
 * only on devices that report pointer events.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract canvas which also dispatches pointer events.
 * 
 * @see KeyInfo
 */
public abstract class PointerCanvas extends Canvas {
    
    protected boolean handleAction(KeyInfo key,
                                   int type) {
        return false;
    }
    
    /**
     * Handles the touch screens events.
     * 
     * @return Flag which indicates if this method handled and consumed the event.
     */
    protected boolean handlePointer(int x,
                                    int y,
                                    int type) { return false; }
    
    protected final void keyPressed(int key) {
        dispatchKey(key, 1);
    }
    
    protected final void keyRepeated(int key) {
        dispatchKey(key, 2);
    }
    
    protected final void keyReleased(int key) {
        dispatchKey(key, 3);
    }
    
    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, 1);
    }
    
    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, 2);
    }
    
    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, 3);
    }
    
    protected final void drawOkIcon(Graphics g) {
        if(hasPointer) {
            g.drawImage(okIcon, getWidth() - 1, 0, Graphics.RIGHT | Graphics.TOP);
        }
    }
    
    protected final boolean isOkHit(int x, int y) {
        // The hit area runs from the top down to the icon's height and from the icon's width plus
        // one pixel in from the right edge, matching where drawOkIcon anchors the image.
        return hasPointer && y <= okIcon.getHeight() && x >= getWidth() - okIcon.getWidth() - 1;
    }
    // -- private implementation
    private final void dispatchKey(int key, int message) {
        // Wraps the raw key code so subclasses get a KeyInfo rather than an int.
        KeyInfo k = new KeyInfo(this, key);
        // Power key events are ignored
        if(k.isPower()) {
            return;
        }
        handleAction(k, message);
    }
    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Image okIcon = MiscUtils.loadImage("/media/ok.png");
    /**
     * Read once per instance, when it is constructed.
     */
    private final boolean hasPointer = hasPointerEvents();
}
