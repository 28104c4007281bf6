/*
 * These tests open the effect screen from the main menu's second entry and enable both effects
 * with the left soft key. They then check the global equalizer and reverb controls after pressed
 * or held keys. The same menu must then open a second effect screen that loads again.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class EffectsTest {

    static EffectCanvas open(MainMenu mm) throws InterruptedException {
        // Entry 1 is selected and SELECT_COMMAND is sent as the list would send it.
        mm.setSelectedIndex(1, true);
        mm.commandAction(List.SELECT_COMMAND, mm);
        EffectCanvas ec = LPlayerTest.shown(mm.display, EffectCanvas.class);
        ec.keyPressed(-6); // GO
        // The effects turn on asynchronously, so the test waits up to a second for EQenabled and
        // then another 50 ms.
        for (int i = 0; i < 100 && !ec.EQenabled; i++) Thread.sleep(10);
        Thread.sleep(50);
        return ec;
    }

    /**
     * A hold of 0 releases at once; longer holds let repeated changes run.
     */
    static void press(EffectCanvas ec, int action, long holdMillis) throws InterruptedException {
        int key = ec.getKeyCode(action);
        ec.keyPressed(key);
        Thread.sleep(holdMillis);
        ec.keyReleased(key);
    }

    @Test
    public void changesEqualizerAndReverbAndASecondScreenLoadsAgain() throws Exception {
        MainMenu mm = LPlayerTest.menu(LPlayerTest.start("en-US"));
        // The assertions read the effect settings through these global controls.
        EqualizerControl eq = (EqualizerControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
        ReverbControl rv = (ReverbControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.ReverbControl");
        EffectCanvas ec = open(mm);
        assertTrue(ec.EQenabled && ec.RVenabled);

        // RIGHT on the first row moves to preset 1.
        press(ec, Canvas.RIGHT, 0);
        assertEquals(eq.getPresetNames()[1], eq.getPreset());
        press(ec, Canvas.DOWN, 0);
        press(ec, Canvas.RIGHT, 250); // treble rises by 5 each 100 ms while held
        assertTrue(eq.getTreble() > 50);
        press(ec, Canvas.DOWN, 0);
        press(ec, Canvas.DOWN, 0);
        press(ec, Canvas.LEFT, 0);
        Thread.sleep(50);
        // LEFT on this row takes band 0 to −100.
        assertEquals(-100, eq.getBandLevel(0));
        // The same soft key turns the equalizer off again.
        ec.keyPressed(-6);
        assertFalse(ec.EQenabled);

        // After '#', the row keys act on the reverb settings.
        ec.keyPressed(Canvas.KEY_POUND);
        press(ec, Canvas.DOWN, 0);
        press(ec, Canvas.DOWN, 0);
        press(ec, Canvas.LEFT, 0);
        assertEquals(-2500, rv.getReverbLevel());
        press(ec, Canvas.DOWN, 0);
        press(ec, Canvas.RIGHT, 0);
        assertEquals(1500, rv.getReverbTime());

        ec.keyPressed(-7); // back
        // Back returns to the very MainMenu instance that opened the screen.
        assertSame(mm, LPlayerTest.shown(mm.display, MainMenu.class));
        assertTrue(open(mm).EQenabled);
    }
}
