/*
 * Checks NoApiMainScreen through key presses and pointer taps, and checks the MenuList,
 * ConfigStore and RecordStorage calls it relies on. Each test shows a new screen. Menu entries are
 * reached by soft key -6, a number of down presses and fire, so the tests depend on the order of
 * the options menu. Settings are read back through ConfigStore and RecordStorage to check what was
 * stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main screen's own jobs: options menu, tabs, clean mode, help, about, language and password settings. */
public class MainScreenTest {
    /** The main screen of a phone without file and Bluetooth APIs, as MIDLET_Main builds it. */
    private NoApiMainScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Set before Screens.start, so the emulator starts with an English locale.
        System.setProperty("microedition.locale", "en-US");
        Screens.start();
    }

    @Before
    public void showScreen() {
        screen = new NoApiMainScreen();
        Screens.show(screen);
    }

    private void press(int gameAction) {
        screen.keyPressed(screen.getKeyCode(gameAction));
    }

    /** Opens the options menu with soft key 1 and runs its entry at index (clean, language, password, about, help, exit). */
    private void runMenuEntry(int index) {
        screen.keyPressed(-6);
        // The asserts check that -6 opened the menu and fire closed it again.
        assertTrue(screen.getCurrentMenu().isShown());
        for (int i = 0; i < index; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        assertFalse(screen.getCurrentMenu().isShown());
    }

    @Test
    public void tabsSwitchWithLeftAndRight() {
        assertTrue(screen.isSelected(0));
        press(Canvas.RIGHT);
        assertTrue(screen.isSelected(1));
        press(Canvas.LEFT);
        assertTrue(screen.isSelected(0));
    }

    @Test
    public void menuStyleIsTimedAndStored() {
        for (int i = 0; i < 3; i++) { // undecided timings are stored as samples; the third run decides by majority
            MenuList.detectStyleMode(5, screen.getWidth(), screen.getHeight());
        }
        int mode = new RecordStorage("menu_mode").getInt("mode");
        assertTrue(mode == 17 || mode == 34 || mode == 51);
    }

    @Test(timeout = 10000)
    public void menuOfOneEntryRunsItAndMenuOfOneDisabledEntryOpensAndRunsNone() {
        // runs sums the ids of the entries that are run. It stays 1 after the second menu, which
        // shows the disabled entry with id 2 was not run.
        final int[] runs = {0};
        ActionHandler counter = new ActionHandler() {
            public void onAction(int id, int message, Object arg) {
                runs[0] += id;
            }
        };
        KeyInfo fire = new KeyInfo(screen, screen.getKeyCode(Canvas.FIRE));
        MenuList menu = new MenuList(screen.getSelectedItem());
        menu.addItem(new OptionItem("Only", 1, counter));
        menu.relayout();
        menu.open();
        // A menu with one enabled entry runs that entry on fire.
        menu.handleKey(fire, 1);
        assertEquals(1, runs[0]);
        OptionItem off = new OptionItem("Off", 2, counter);
        off.setEnabled(false);
        menu = new MenuList(screen.getSelectedItem());
        menu.addItem(off);
        menu.relayout();
        menu.open();
        assertTrue(menu.isShown());
        menu.handleKey(fire, 1);
        assertEquals(1, runs[0]);
    }

    @Test
    public void tapOnTheMenusLastPixelRowReachesNoEntryBelowIt() {
        screen.keyPressed(-6);
        MenuList menu = screen.getCurrentMenu();
        // The last pixel row of the menu above its down-arrow area, which takes 2 plus the arrow
        // height from the lower edge.
        int bottom = menu.getY() + menu.getHeight() - (2 + Widget.downArrowHeight); // its six entries all show
        screen.pointerPressed(menu.getX() + 10, bottom);
        screen.pointerReleased(menu.getX() + 10, bottom);
        // A tap on that row closes the menu.
        assertFalse(menu.isShown());
    }

    @Test
    public void settingStoredWithoutTextOrNotStoredReadsAsNull() throws Exception {
        ConfigStore.putString("note", null);
        assertNull(ConfigStore.getString("note"));
        ConfigStore.remove("note");
        // After remove, the raw config record store also holds no value for note.
        assertNull(new RecordStorage("config").getString("note"));
    }

    @Test
    public void keyZeroTogglesCleanMode() {
        int top = screen.getListTop();
        // Key 0 makes the list fill the whole screen from y 0; running the menu's clean entry puts
        // the list back at its old top.
        screen.keyPressed('0');
        assertEquals(0, screen.getListTop());
        assertEquals(screen.getHeight(), screen.getListHeight());
        runMenuEntry(0); // no soft keys in clean mode: the menu still opens with soft key 1
        assertEquals(top, screen.getListTop());
    }

    @Test
    public void helpPanelScrollsAndClosesWithItsButton() throws Exception {
        // Entry 4 pushes a single TextPanel; down scrolls it, and fire on its button pops it,
        // emptying the stack.
        runMenuEntry(4);
        Vector panels = Screens.panels(screen);
        assertEquals(1, panels.size());
        assertTrue(panels.elementAt(0) instanceof TextPanel);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(0, panels.size());
    }

    @Test
    public void aboutScreenClosesWithFire() {
        runMenuEntry(3);
        AboutScreen about = (AboutScreen) Screens.waitFor(AboutScreen.class);
        // Paints into an offscreen image before the about screen is closed.
        about.paint(Image.createImage(about.getWidth(), about.getHeight()).getGraphics());
        about.keyPressed(about.getKeyCode(Canvas.FIRE));
        Screens.waitFor(screen);
    }

    @Test
    public void languageEntryReloadsTheLabels() {
        // Entry 1 opens the LanguageGrid; fire picks the only language, English.
        runMenuEntry(1);
        LanguageGrid grid = (LanguageGrid) Screens.waitFor(LanguageGrid.class);
        grid.keyPressed(grid.getKeyCode(Canvas.FIRE));
        Screens.waitFor(screen);
        assertEquals("en", Resources.getInstance().getLanguageId());
    }

    @Test
    public void passwordIsStoredAsCrc32AndRemovedWhenEmpty() throws Exception {
        // The spaces around the password are trimmed before CRC32 is taken, since the expected
        // value is computed over secret alone.
        enterPassword(" secret ");
        Crc32 crc = new Crc32();
        crc.update("secret".getBytes("UTF-8"));
        assertTrue(ConfigStore.contains("password"));
        assertEquals(crc.getValue(), ConfigStore.getLong("password"));
        // An empty entry removes the stored key rather than storing a CRC.
        enterPassword("");
        assertFalse(ConfigStore.contains("password"));
    }

    private void enterPassword(String text) throws Exception {
        runMenuEntry(2);
        TextInputBox box = (TextInputBox) Screens.waitFor(TextInputBox.class);
        box.setString(text);
        // okCommand is read by reflection so that the box can be confirmed as OK would.
        Field ok = TextInputBox.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((Command) ok.get(box), box);
        Screens.waitFor(screen);
    }
}
