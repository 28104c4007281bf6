/*
 * Pushes dialog panels onto a NoApiMainScreen built fresh for each test and works them with soft
 * keys, FIRE and taps. The test class is itself the panels' listener, so onAction stores the id,
 * button bit and tag that they report for the asserts. Screens.panels shows what is still open
 * after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dialog panels other parts push on the main screen: button bar, check box row, error panels. */
public class DialogTest implements ActionHandler {
    private NoApiMainScreen screen;
    private int reportedId;
    private int reportedButton;
    private Object reportedTag;

    /**
     * Keeps only the last report: message carries the chosen button's bit and arg the tag, such as
     * the check box state.
     */
    public void onAction(int id, int message, Object arg) {
        reportedId = id;
        reportedButton = message;
        reportedTag = arg;
    }

    @BeforeClass
    public static void start() throws Exception {
        Screens.start();
    }

    @Before
    public void showScreen() {
        screen = new NoApiMainScreen();
        Screens.show(screen);
    }

    @Test
    public void confirmDialogReportsTheChosenButtonAndCloses() throws Exception {
        TextPanel dialog = new TextPanel(screen, "Delete", "Delete the marked items?", 80, 40, 132, 2);
        dialog.setListener(this, 50, null);
        screen.pushPanel(dialog);
        screen.keyPressed(-7); // soft key 2: the second button, "No" (bit 128)
        assertEquals(50, reportedId);
        assertEquals(128, reportedButton);
        assertEquals(0, Screens.panels(screen).size());
    }

    @Test
    public void checkBoxRowTogglesByTapAndGoesWithTheChoice() throws Exception {
        CheckBoxItem box = new CheckBoxItem(screen, "Same for all", "File exists", "The file a.txt already exists here.",
                95, 60, 576, 2);
        box.setListener(this, 53, null);
        screen.pushPanel(box);
        // The check box row lies halfway down the bottom inset; a tap there at mid width toggles
        // it, and handlePointer returns true.
        int rowY = box.getInnerBottom() - box.getBottomInset() / 2;
        assertTrue(box.handlePointer(box.getX() + box.getWidth() / 2, rowY, 1));
        screen.keyPressed(-6); // soft key 1: "Rename" (bit 64)
        assertEquals(53, reportedId);
        assertEquals(64, reportedButton);
        // The tag is Boolean.TRUE because the tap checked the box.
        assertSame(Boolean.TRUE, reportedTag);
        assertEquals(0, Screens.panels(screen).size());
    }

    /**
     * The timeout makes a layout that never finishes fail instead of hanging.
     */
    @Test(timeout = 10000)
    public void narrowDialogPutsEachLetterWiderThanItsTextOnALineOfItsOwn() throws Exception {
        TextPanel dialog = new TextPanel(screen, "Note", "Wide", 5, 40, 1, 2);
        screen.pushPanel(dialog);
        // With a width of 5, Wide breaks into four lines of one letter each.
        assertEquals(4, ((TextLayout) ViewerTest.get(dialog, "textLines")).getLineCount());
    }

    @Test
    public void progressPanelLowerThanATextLineShowsOneRow() throws Exception {
        ProgressBar bar = new ProgressBar(screen, "Copy", 90, 30, 16, Resources.getInstance().getStrings("gdbkpt", "captions"), 1);
        screen.pushPanel(bar);
        // A height of 16 still shows one row.
        assertEquals(1, ViewerTest.intOf(bar, "mVisibleCount"));
    }

    @Test
    public void outOfMemoryErrorIsShownOnTheCurrentSession() throws Exception {
        // The static call finds the current screen by itself and puts the error panel on it.
        MainMenuScreen.showOutOfMemoryError(new OutOfMemoryError("heap"), "a.txt");
        Vector panels = Screens.panels(screen);
        assertEquals(1, panels.size());
        screen.keyPressed(screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        // The same Vector is checked again after the key, so it is the screen's live panel list,
        // and FIRE has closed the panel.
        assertEquals(0, panels.size());
    }
}
