/*
 * Checks the language catalogue, a LanguageFile parsed from inline XML, and the LanguageGrid
 * chooser in its first-run and later modes. The chooser tests capture what the grid reports
 * through listener in reportedId and reportedCode. Screens.start loads English once, before any
 * test runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The language catalogue, the string tables and the language chooser, as MIDLET_Main starts them. */
public class LanguageTest {
    /**
     * Filled only by listener. JUnit makes a new instance for each test, so the value is 0 unless
     * the grid reported something during that test.
     */
    private int reportedId;
    private Object reportedCode;

    private final ActionHandler listener = new ActionHandler() {
        public void onAction(int id, int message, Object arg) {
            reportedId = id;
            reportedCode = arg;
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        Screens.start();
    }

    @Test
    public void catalogueReadsTheIndentedListAndLoadsTheTables() throws Exception {
        LanguageCatalog catalog = LanguageCatalog.getInstance();
        // The catalogue holds a single language, so an unknown code such as xx gives -1.
        assertEquals(1, catalog.count());
        assertEquals("English", catalog.getName(0));
        assertEquals("/lang/en.png", catalog.getFlagPath(0));
        assertEquals(-1, catalog.indexOf("xx"));

        // The code is given as EN but is stored and saved as en.
        Resources.getInstance().loadLanguage("EN");
        assertEquals("en", Resources.getInstance().getLanguageId());
        assertEquals(0, Resources.getInstance().getLanguageIndex());
        assertFalse(Resources.getInstance().isRightToLeft());
        assertEquals("Options", Resources.getInstance().getString("GF", "Open_Menu"));
        assertEquals("Overwrite", Resources.getInstance().getStrings("gdb", "buttons")[9]);
        assertNull(Resources.getInstance().getString("gf", "no_such_key"));
        assertEquals("en", Resources.getSavedLanguage());
    }

    @Test
    public void fileWithCapitalisedSectionAndEntryTagsLoads() throws Exception {
        LanguageFile file = new LanguageFile();
        // The tags are capitalised while the lookups below use lower case; an element with
        // type="array" yields a String[] built from its value children.
        file.load(new ByteArrayInputStream(("<language name=\"Test\" lid=\"tt\" cid=\"TT\"><GF><Open_Menu>Options"
                + "</Open_Menu><Pages type=\"array\"><value>Phone</value></Pages></GF></language>").getBytes("UTF-8")), null);
        assertEquals("Options", file.getValue("gf", "open_menu"));
        assertArrayEquals(new String[] {"Phone"}, (String[]) file.getValue("gf", "pages"));
    }

    @Test
    public void firstRunChooserLoadsTheChosenLanguageAndReportsIt() throws Exception {
        Displayable before = ScreenManager.getCurrent();
        LanguageGrid grid = new LanguageGrid(true, listener, 2164089);
        grid.show();
        Screens.waitFor(grid);
        // With one language, right stays on it.
        grid.keyPressed(grid.getKeyCode(Canvas.RIGHT)); // only one language: stays on it
        grid.keyPressed(-8); // Clear does not leave the first-run chooser
        // The pause gives a wrongly handled Clear time to switch screens before the check.
        Thread.sleep(200);
        assertSame(grid, ScreenManager.getCurrent());
        grid.keyPressed(grid.getKeyCode(Canvas.FIRE));
        // Fire reports the id passed to the constructor together with the code en, and loads that
        // language.
        assertEquals(2164089, reportedId);
        assertEquals("en", reportedCode);
        assertEquals("en", Resources.getInstance().getLanguageId());
        Screens.waitFor(before);
    }

    @Test
    public void laterChooserGoesBackOnClearWithoutReport() {
        Displayable before = ScreenManager.getCurrent();
        LanguageGrid grid = new LanguageGrid(false, listener, 247);
        grid.show();
        Screens.waitFor(grid);
        // Clear in a later chooser goes back to the previous screen without calling listener.
        grid.keyPressed(-8);
        assertEquals(0, reportedId);
        Screens.waitFor(before);
    }
}
