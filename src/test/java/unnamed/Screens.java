package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import host.Emulator;

/** Test helper: the emulator's display as the program uses it (ScreenManager). */
final class Screens {
    private Screens() {
    }

    /** Starts the emulator, loads the language catalogue and English, and shows a plain form. */
    static Form start() throws Exception {
        ScreenManager.setMidlet(Emulator.start());
        LanguageCatalog.init();
        Resources.getInstance().loadLanguage("en");
        Form form = new Form("start");
        show(form);
        return form;
    }

    /** Shows d and waits until the display has switched to it. */
    static void show(Displayable d) {
        ScreenManager.setScreen(d);
        waitFor(d);
    }

    /** Waits (at most 5 s) until d is on the display; a canvas also until it was told it is shown. */
    static void waitFor(Displayable d) {
        // The deadline is 5000 ms from the call. On timeout the AssertionError names both the
        // awaited displayable and the one actually current.
        long end = System.currentTimeMillis() + 5000;
        while (ScreenManager.getCurrent() != d || (d instanceof BaseCanvas && !((BaseCanvas) d).isCanvasShown())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown: " + d + ", current " + ScreenManager.getCurrent());
            }
            Thread.yield();
        }
    }

    /** Waits (at most 5 s) until a displayable of the given class is on the display and returns it. */
    static Displayable waitFor(Class type) {
        long end = System.currentTimeMillis() + 5000;
        while (!type.isInstance(ScreenManager.getCurrent())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + type.getName() + " shown: " + ScreenManager.getCurrent());
            }
            Thread.yield();
        }
        return ScreenManager.getCurrent();
    }

    /** The panels pushed on a screen, bottom first. */
    static Vector panels(BaseCanvas screen) throws Exception {
        // panelStack is read by reflection, so renaming that field breaks this helper only at run
        // time.
        Field f = BaseCanvas.class.getDeclaredField("panelStack");
        f.setAccessible(true);
        return (Vector) f.get(screen);
    }

    /** The picture on the screen is what painting its page and panels anew gives. */
    static void assertShowsWhatItHolds(BaseCanvas screen) throws Exception {
        // The comparison reads GameCanvas's own off-screen buffer by reflection, not a separate
        // paint, so it sees exactly what was last flushed.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image image = (Image) f.get(screen);
        int w = image.getWidth(), h = image.getHeight();
        int[] shown = new int[w * h], fresh = new int[w * h];
        // The read, the repaint and the second read all hold the panel vector's lock. Code that
        // changes the panels under the same lock cannot act between the two reads.
        synchronized (panels(screen)) { // the panel that went has painted what was under it
            image.getRGB(shown, 0, w, 0, 0, w, h);
            // The repaint goes into that same buffer, so after a mismatch the screen already shows
            // the fresh picture.
            screen.refreshAll(false);
            image.getRGB(fresh, 0, w, 0, 0, w, h);
        }
        if (!Arrays.equals(shown, fresh)) {
            throw new AssertionError("the screen does not show what it holds");
        }
    }
}
