/*
 * Checks the media controls against a fake video player: attaching it must put the video on the
 * play canvas halfway down. Key presses on the play screen must leave rate and pitch at fixed
 * values and switch to full screen. The right key must seek by frame.
 */
package zalvaza.MPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MediaControlsTest {

    @Test
    public void rateAndPitchStopAtTheirBoundsVideoGoesOnTheCanvasAndSeeksByFrame() throws Exception {
        MainMenu mm = LPlayerTest.menu(LPlayerTest.start("en-US"));
        FakePlayer fake = new FakePlayer("video/mp4");
        mm.holder.player = fake.player;
        mm.controls.attachPlayer(fake.player);
        assertTrue(mm.controls.videoReady);
        assertSame(mm.canvas, ((Object[]) fake.get("initDisplayMode"))[1]);
        assertEquals(mm.canvas.getHeight() / 2, ((Object[]) fake.get("DisplayLocation"))[1]);

        MainMenu.PlayScreen screen = (MainMenu.PlayScreen) mm.canvas;
        // Eleven presses of key 3 are expected to leave the rate at 200000, which reads back as
        // 200 percent.
        for (int i = 0; i < 11; i++) screen.keyPressed(Canvas.KEY_NUM3);
        assertEquals(200000, fake.get("Rate"));
        assertEquals(200, mm.controls.getRatePercent());
        for (int i = 0; i < 3; i++) screen.keyPressed(Canvas.KEY_NUM4);
        assertEquals(-2000, fake.get("Pitch"));
        screen.keyPressed(Canvas.KEY_NUM0);
        assertEquals(Boolean.TRUE, fake.get("DisplayFullScreen"));
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(50, fake.get("seek")); // 5 s of 10 s = frame 50 of 100
    }
}
