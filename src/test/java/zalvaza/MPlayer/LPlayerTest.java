package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import host.Emulator;

public class LPlayerTest {

    /** Starts LPlayer as the phone does, with the given locale. */
    static LPlayer start(String locale) throws Exception {
        Emulator.start();
        // Set before LPlayer is made and started, so it decides the language.
        System.setProperty("microedition.locale", locale);
        LPlayer p = new LPlayer();
        p.startApp();
        return p;
    }

    static MainMenu menu(LPlayer p) throws InterruptedException {
        return shown(p.display, MainMenu.class);
    }

    /** The screen shown once setCurrent (which MicroEmulator runs later) has put up one of class c. */
    static <T> T shown(Display d, Class<T> c) throws InterruptedException {
        // Polls about 1 s; after that a screen of another class throws ClassCastException and no
        // screen gives null.
        for (int i = 0; i < 100 && !c.isInstance(d.getCurrent()); i++) Thread.sleep(10);
        return c.cast(d.getCurrent());
    }

    @Test
    public void startsInChineseWhereTheLocaleHasNoLanguageFileAndDecodesGb2312() throws Exception {
        MainMenu mm = menu(start("fr-FR"));
        assertEquals("播放文件", mm.getString(0));
        assertNull(mm.getTicker());
    }
}
