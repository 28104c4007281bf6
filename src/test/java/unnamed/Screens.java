package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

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
        Field f = BaseCanvas.class.getDeclaredField("panelStack");
        f.setAccessible(true);
        return (Vector) f.get(screen);
    }
}
