/*
 * Checks that choices survive a restart. In the first run, selecting the third menu entry makes
 * the next run's menu Chinese, and the up key raises a new player's level from 80 to 90. After
 * destroyApp, the next run must show the Chinese menu and give a newly attached player level 90
 * again.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void languageAndVolumeAreKeptForTheNextRun() throws Exception {
        LPlayer run1 = LPlayerTest.start("en-US");
        MainMenu mm = LPlayerTest.menu(run1);
        assertEquals("Play a file", mm.getString(0));
        mm.setSelectedIndex(2, true);
        mm.commandAction(List.SELECT_COMMAND, mm);
        FakePlayer fake = new FakePlayer("audio/x-wav");
        mm.holder.player = fake.player;
        mm.controls.attachPlayer(fake.player);
        assertEquals(80, fake.get("Level"));
        MainMenu.PlayScreen screen = (MainMenu.PlayScreen) mm.canvas;
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        assertEquals(90, fake.get("Level"));
        run1.destroyApp(true);

        MainMenu next = LPlayerTest.menu(LPlayerTest.start("en-US"));
        assertEquals("播放文件", next.getString(0));
        FakePlayer again = new FakePlayer("audio/x-wav");
        next.controls.attachPlayer(again.player);
        assertEquals(90, again.get("Level"));
    }
}
