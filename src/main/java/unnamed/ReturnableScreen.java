/*
 * Full-screen canvas that remembers which screen was current when it was shown, so it can return
 * there when dismissed. show must run before dismiss(true), or the screen to return to is null.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public abstract class ReturnableScreen extends PointerCanvas {

    private Displayable returnTo;

    public ReturnableScreen() {
        super();
        setFullScreenMode(true);
    }

    public void show() {
        returnTo = ScreenManager.getCurrent();
        ScreenManager.setScreen(this);
    }

    /**
     * With false, nothing changes here, and the caller decides which screen comes next.
     */
    public void dismiss(final boolean restore) {
        if (restore) {
            ScreenManager.setScreen(returnTo);
        }
    }
}
