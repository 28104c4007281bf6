/*
 * Plays a real WAV file through the menus. It writes a silent two-second clip into the emulator
 * root "e", opens the first main-menu entry, then picks the folder and the file. It expects the
 * play screen, with the media time reaching the clip's end. The right command must then drop the
 * player and return to a list headed by the file.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import host.Emulator;

public class PlayTest {

    /**
     * Waits up to about a second for a List other than the main menu to become current. It then
     * selects the entry whose text equals item and sends the select command to the menu.
     */
    static void choose(MainMenu mm, String item) throws InterruptedException {
        for (int i = 0; i < 100 && !(mm.display.getCurrent() instanceof List && mm.display.getCurrent() != mm); i++) Thread.sleep(10);
        List list = (List) mm.display.getCurrent();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) list.setSelectedIndex(i, true);
        }
        mm.commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void playsAWavFileChosenFromTheFolders() throws Exception {
        File dir = Emulator.root("e");
        AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
        // 32000 zero bytes of 16-bit mono are 16000 frames, and 16000 frames at 8000 Hz make 2 s,
        // the 2000000 µs that the loop below waits for.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), f, 16000), AudioFileFormat.Type.WAVE, new File(dir, "tone.wav"));
        MainMenu mm = LPlayerTest.menu(LPlayerTest.start("en-US"));
        mm.setSelectedIndex(0, true);
        mm.commandAction(List.SELECT_COMMAND, mm);
        choose(mm, "e/");
        choose(mm, "tone.wav");
        assertSame(mm.canvas, LPlayerTest.shown(mm.display, MainMenu.PlayScreen.class));
        long played = 0;
        for (int i = 0; i < 200 && played < 2000000; i++) {
            played = Math.max(played, mm.holder.player.getMediaTime());
            Thread.sleep(5);
        }
        assertEquals(2000000, played);
        mm.commandAction(mm.rightCommand, mm.canvas);
        assertNull(mm.holder.player);
        assertEquals("tone.wav", LPlayerTest.shown(mm.display, List.class).getString(0));
    }
}
