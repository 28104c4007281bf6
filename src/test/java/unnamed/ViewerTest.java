/*
 * These tests build sample files in emulator root "v" once, then open each one in its viewer or
 * player and drive it by keys. The files are UTF-8 text with mixed line ends, UTF-16 text behind a
 * byte order mark under a .dat name, 9000 bytes of binary, a 300×200 red PNG and one silent second
 * of WAV. Each file is opened the way the file browsers open it, and private fields are read by
 * reflection to check scroll, zoom and state. A plain Form is shown before each test, so a viewer
 * has closed once that form is current again. Player screens that need controls the emulator lacks
 * get PhonePlayer, a proxy that records every call in a map.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Emulator;

/** The viewers and players, opened on files made here as the file browsers open them, driven by their keys. */
public class ViewerTest {
    private static File dir;
    private Form before;

    @BeforeClass
    public static void start() throws Exception {
        Screens.start();
        dir = Emulator.root("v");
        StringBuilder text = new StringBuilder("Grüße € \uD834\uDD1E\r\n");
        for (int i = 2; i <= 40; i++) text.append("line ").append(i).append(i == 20 ? "\r" : "\n");
        for (int i = 0; i < 300; i++) text.append('x');
        write("a.txt", text.toString().getBytes("UTF-8"));
        // FE FF is the big-endian UTF-16 byte order mark; the name ends in .dat, so only a forced
        // TextView reads it as text.
        write("b.dat", concat(new byte[] {(byte) 0xFE, (byte) 0xFF}, "\u03a9mega\nzwei".getBytes("UTF-16BE")));
        byte[] bin = new byte[9000];
        // Multiples of 7 give each position a distinct byte pattern, so the chunk boundaries can
        // be checked by value.
        for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
        write("c.bin", bin);
        BufferedImage png = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 300; x++) png.setRGB(x, y, 0xFF0000);
        ImageIO.write(png, "png", new File(dir, "d.png"));
        // The format is 8000 Hz, 16-bit, mono, signed, little-endian. 16000 zero bytes are 8000
        // two-byte frames, which is exactly one second.
        AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), f, 8000), AudioFileFormat.Type.WAVE,
                new File(dir, "e.wav"));
    }

    @Before
    public void showScreen() {
        // assertClosed waits for this form to become current again, which shows that the viewer
        // popped itself.
        before = new Form("before");
        Screens.show(before);
    }

    private static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Loads the file into the viewer (MediaResource.create's when null) and pushes it, as FileBrowser does. */
    private static MediaResource open(String name, MediaResource viewer) throws Exception {
        // A null viewer lets MediaResource.create choose one by file name; passing one forces a
        // choice, as for the .dat file.
        MediaResource r = viewer == null ? MediaResource.create(name) : viewer;
        r.loadFromFile((FileConnection) Connector.open("file:///v/" + name));
        ScreenManager.pushScreen(r);
        Screens.waitFor(r);
        return r;
    }

    /**
     * Each superclass is searched until one declares the field. If none does, getSuperclass
     * reaches null and the next lookup throws a NullPointerException.
     */
    static Object get(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int intOf(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    /**
     * This only works on canvases that extend PointerCanvas, because keyPressed is called through
     * that type.
     */
    private static void press(Canvas c, int gameAction) {
        ((PointerCanvas) c).keyPressed(c.getKeyCode(gameAction));
    }

    private void assertClosed() {
        Screens.waitFor(before);
    }

    private static String[] lines(LineIndex index) {
        String[] r = new String[index.size()];
        for (int i = 0; i < r.length; i++) r[i] = index.lineAt(i);
        return r;
    }

    @Test
    public void textViewerScrollsJumpsAndCloses() throws Exception {
        TextView view = (TextView) open("a.txt", null);
        LineIndex lines = (LineIndex) get(view, "lines");
        // The 41 lines are the 40 that end in "\r" or "\n" plus the unterminated line of x's.
        assertEquals(41, lines.size());
        assertEquals("Grüße € \uD834\uDD1E", lines.lineAt(0));
        assertEquals("line 21", lines.lineAt(20));
        int visible = intOf(view, "visibleLines");
        press(view, Canvas.DOWN);
        assertEquals(1, intOf(view, "topLine"));
        view.keyRepeated(view.getKeyCode(Canvas.DOWN)); // a held key moves by a page
        assertEquals(1 + visible, intOf(view, "topLine"));
        view.keyPressed('#');
        // '#' jumps to the last page, so the top line becomes the line count minus the visible
        // lines.
        assertEquals(41 - visible, intOf(view, "topLine"));
        press(view, Canvas.RIGHT);
        // One RIGHT press scrolls 10 pixels.
        assertEquals(10, intOf(view, "scrollX"));
        view.keyPressed(-7); // soft key 2: to the end of the widest line
        // The furthest scroll is the widest line's width, less the screen width, plus the text's
        // left margin.
        assertEquals(intOf(view, "maxTextWidth") - view.getWidth() + intOf(view, "textX"), intOf(view, "scrollX"));
        view.keyPressed(-6);
        assertEquals(0, intOf(view, "scrollX"));
        view.keyPressed('1');
        assertEquals(0, intOf(view, "topLine"));
        // '0' closes the viewer.
        view.keyPressed('0');
        assertClosed();
    }

    @Test
    public void utf16TextOpensAsText() throws Exception {
        TextView view = (TextView) open("b.dat", new TextView("b.dat"));
        assertArrayEquals(new String[] {"\u03a9mega", "zwei"}, lines((LineIndex) get(view, "lines")));
        view.keyPressed('0');
        assertClosed();
    }

    @Test
    public void encodingFollowsTheByteOrderMarkElseUtf8ThenLatin1() throws Exception {
        String s = "a\u00e9\uD834\uDD1E\r\nb";
        // Each case prefixes the text with its byte order mark: EF BB BF, FF FE, FE FF, FF FE 00
        // 00 or 00 00 FE FF.
        Object[][] cases = {{"UTF-8", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}}, {"UTF-16LE", new byte[] {-1, -2}},
                {"UTF-16BE", new byte[] {-2, -1}}, {"UTF-32LE", new byte[] {-1, -2, 0, 0}}, {"UTF-32BE", new byte[] {0, 0, -2, -1}}};
        for (Object[] c : cases) {
            LineIndex index = new LineIndex();
            index.read(new ByteArrayInputStream(concat((byte[]) c[1], s.getBytes((String) c[0]))));
            assertArrayEquals((String) c[0], new String[] {"a\u00e9\uD834\uDD1E", "b"}, lines(index));
        }
        LineIndex index = new LineIndex();
        // Without a mark, a lone E9 byte is not valid UTF-8, so the text must be read as Latin-1.
        // The blank line stays, and a final "\r" adds no empty line after it.
        index.read(new ByteArrayInputStream("ab\n\nd\u00e9f\r".getBytes("ISO-8859-1")));
        assertArrayEquals(new String[] {"ab", "", "d\u00e9f"}, lines(index));
    }

    @Test
    public void hexViewerScrollsByRowAndPageAndCloses() throws Exception {
        HexViewCanvas hex = (HexViewCanvas) open("c.bin", new HexViewCanvas("c.bin"));
        // Each row holds 8 bytes, so 9000 bytes make 1125 rows.
        assertEquals(9000 / 8, intOf(hex, "rowCount"));
        int w = intOf(hex, "glyphWidth"), h = intOf(hex, "glyphHeight"), x = intOf(hex, "hexX");
        Image shot = Image.createImage(hex.getWidth(), hex.getHeight());
        hex.paint(shot.getGraphics());
        assertTrue(inked(shot, x, 0, w, h)); // the first row's bytes 0, 7, 14, 21, 28, 35: hex "0" of "00"
        // With a glyph 6 wide, each byte cell is 15 pixels, so the text column starts at hexX +
        // 121, and byte 5, which is 35 or '#', sits 30 pixels further on.
        assertTrue(inked(shot, x + (w * 2 + w / 2) * 8 + 1 + 5 * w, 0, w, h)); // and text '#' of 35
        press(hex, Canvas.DOWN);
        // DOWN moves one row of 8 bytes. A held key moves a page of 128 bytes, and UP then goes
        // back one row, from 136 to 128.
        assertEquals(8, intOf(hex, "scrollOffset"));
        hex.keyRepeated(hex.getKeyCode(Canvas.DOWN));
        assertEquals(8 + 128, intOf(hex, "scrollOffset"));
        press(hex, Canvas.UP);
        assertEquals(128, intOf(hex, "scrollOffset"));
        // Painting again at a nonzero offset must not throw.
        hex.paint(Image.createImage(hex.getWidth(), hex.getHeight()).getGraphics());
        hex.keyPressed('0');
        assertClosed();
    }

    /** Whether the cell holds a pixel of the glyphs' black. */
    private static boolean inked(Image shot, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        shot.getRGB(px, 0, w, x, y, w, h);
        for (int p : px) if (p == 0xFF000000) return true;
        return false;
    }

    @Test
    public void hexViewerFillsEachChunkFromShortReads() throws Exception {
        byte[] data = new byte[9000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // The stream hands out at most 1000 bytes per read, so the loader must keep reading until
        // each 8192-byte chunk is full. 9000 bytes then make one full chunk and a second chunk
        // that starts with byte 8192.
        InputStream slow = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        HexViewCanvas hex = new HexViewCanvas("slow.bin");
        hex.loadFromStream(slow);
        Vector chunks = (Vector) get(hex, "chunks");
        assertEquals(2, chunks.size());
        assertEquals(data[8192], ((byte[]) chunks.elementAt(1))[0]);
        assertEquals(data[8191], ((byte[]) chunks.elementAt(0))[8191]);
    }

    @Test
    public void imageViewerFitsZoomsPansHidesItsControlsAndCloses() throws Exception {
        ImageViewCanvas view = (ImageViewCanvas) open("d.png", null);
        int w = view.getWidth();
        // The 300×200 picture is first fitted to the screen width.
        assertEquals(w, intOf(view, "scaledWidth"));
        Image shot = Image.createImage(w, view.getHeight());
        view.paint(shot.getGraphics());
        int[] px = new int[3];
        // The centre is inside the scaled picture. The two top-row pixels lie above it, in squares
        // of different colours.
        shot.getRGB(px, 0, 1, w / 2, view.getHeight() / 2, 1, 1); // the picture, scaled
        shot.getRGB(px, 1, 1, 0, 0, 1, 1); // the checkerboard above it
        shot.getRGB(px, 2, 1, w / 6 + 1, 0, 1, 1);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFFFFFFFF, 0xFFCCCCCC}, px);
        view.keyPressed(-7); // soft key 2: zoom in by 1.1
        int zoomed = intOf(view, "scaledWidth");
        // The zoom factor is the width divided by 300, times 1.1, and the width is rounded by
        // adding .5 and truncating. A 240-pixel screen gives 0.8 × 1.1 = 0.88, and 300 × 0.88 =
        // 264.
        assertEquals((int) (300 * ((float) w / 300 * 1.1f) + .5f), zoomed);
        press(view, Canvas.RIGHT);
        // RIGHT pans to the far edge. With the 240-pixel screen, that is 264 − 240 − 1 = 23.
        assertEquals(zoomed - w - 1, intOf(view, "panX"));
        // FIRE returns to the fitted size with no pan.
        press(view, Canvas.FIRE);
        assertEquals(w, intOf(view, "scaledWidth"));
        assertEquals(0, intOf(view, "panX"));
        view.keyPressed(-6); // soft key 1: zoom out
        assertTrue(intOf(view, "scaledWidth") < w);
        long end = System.currentTimeMillis() + 5000;
        while (intOf(view, "state") != 1 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(1, intOf(view, "state")); // the controls hide after 3 s
        // State 3 means the controls are shown again, and the key must not close the viewer.
        view.keyPressed('0'); // the first key shows them again
        assertEquals(3, intOf(view, "state"));
        assertSame(view, ScreenManager.getCurrent());
        view.keyPressed('0');
        assertClosed();
    }

    @Test
    public void audioPlayerPlaysAWavFileAndCloses() throws Exception {
        PlayerScreen screen = (PlayerScreen) open("e.wav", null);
        assertEquals("audio/x-wav", screen.getContentType());
        Player player = (Player) get(screen, "player");
        long played = 0;
        // The test polls for up to about a second for the media time to reach 1,000,000 µs, which
        // is the whole file.
        for (int i = 0; i < 200 && played < 1000000; i++) {
            played = Math.max(played, player.getMediaTime());
            Thread.sleep(5);
        }
        assertTrue(played >= 1000000); // the whole second was played
        // The WAV has no tags, so only the file name's label is listed.
        assertArrayEquals(new String[] {"File:"}, (String[]) get(screen, "labels"));
        screen.keyPressed('0');
        assertClosed();
    }

    /** A phone's player, with the controls MicroEmulator's players lack: calls are kept, getX() returns what setX() set. */
    static final class PhonePlayer implements InvocationHandler {
        /**
         * Values are keyed by the property name, with "get" or "set" removed, or by the whole
         * method name for other calls.
         */
        final Map<String, Object> values = new HashMap<String, Object>();
        final Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class,
                VolumeControl.class, MetaDataControl.class, VideoControl.class, FramePositioningControl.class}, this);

        PhonePlayer() {
            // The player starts prefetched, 10 s long in microseconds, at volume 50, with two
            // metadata keys and a 320×240 source.
            Object[][] init = {{"State", Player.PREFETCHED}, {"Duration", 10000000L}, {"MediaTime", 0L}, {"Level", 50},
                    {"Mute", false}, {"Keys", new String[] {"title", "author"}}, {"SourceWidth", 320}, {"SourceHeight", 240},
                    {"DisplayWidth", 0}, {"DisplayHeight", 0}};
            for (Object[] v : init) values.put((String) v[0], v[1]);
        }

        public Object invoke(Object proxy, Method m, Object[] a) {
            String n = m.getName();
            // Every control asked for is the proxy itself, so the volume, metadata, video and
            // frame calls all land in the same map.
            if (n.equals("getControl")) return proxy;
            if (n.equals("getKeyValue")) return a[0].equals("title") ? "Song" : "Me";
            // Frames are 40000 µs long, so there are 25 frames per second.
            if (n.equals("mapFrameToTime")) return (Integer) a[0] * 40000L;
            if (n.equals("mapTimeToFrame")) return (int) ((Long) a[0] / 40000);
            if (n.equals("isMuted")) n = "getMute";
            if (n.startsWith("get")) return values.get(n.substring(3));
            if (n.equals("start") || n.equals("stop")) values.put("State", n.equals("start") ? Player.STARTED : Player.PREFETCHED);
            // A call with no arguments stores TRUE, a call with one stores that argument, and a
            // call with more stores the whole array; close is recorded this way.
            values.put(n.startsWith("set") ? n.substring(3) : n, a == null ? Boolean.TRUE : a.length == 1 ? a[0] : a);
            Class r = m.getReturnType();
            // Non-void one-argument calls, such as setLevel or setMediaTime, return the value they
            // were given.
            if (a != null && a.length == 1 && r != void.class) return a[0];
            return r == long.class ? Long.valueOf(0) : null;
        }

        /** Opens it in the screen as AbstractMediaPlayer.openMedia does with the player Manager gives. */
        void openIn(AbstractMediaPlayer screen) throws Exception {
            // The private field is set first, so that the listener hooks find the player the
            // screen uses; the hooks then run in realize, prefetch, start order.
            Field f = AbstractMediaPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            f.set(screen, player);
            screen.onRealized(player);
            screen.onPrefetched(player);
            player.start();
            screen.onStarted(player);
            ScreenManager.pushScreen(screen);
            Screens.waitFor(screen);
        }
    }

    @Test
    public void audioPlayerPausesSeeksSetsVolumeMutesAndListsTags() throws Exception {
        PhonePlayer p = new PhonePlayer();
        PlayerScreen screen = new PlayerScreen("song.mp3");
        p.openIn(screen);
        assertArrayEquals(new String[] {"File:", "Title:", "Author:"}, (String[]) get(screen, "labels"));
        assertArrayEquals(new String[] {"song.mp3", "Song", "Me"}, (String[]) get(screen, "values"));
        // The audio screen sets the volume from 50 to 40 on opening.
        assertEquals(40, p.values.get("Level"));
        // FIRE toggles between pause and play.
        press(screen, Canvas.FIRE);
        assertEquals(Player.PREFETCHED, p.values.get("State"));
        press(screen, Canvas.FIRE);
        assertEquals(Player.STARTED, p.values.get("State"));
        press(screen, Canvas.RIGHT); // hold to seek: playback pauses, the position moves, release plays from there
        assertEquals(Player.PREFETCHED, p.values.get("State"));
        screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
        assertEquals(Player.STARTED, p.values.get("State"));
        // The expected position is 200 × (10000000 / 15000). With integer division that is 200 ×
        // 666 = 133200 µs.
        assertEquals(200 * (10000000L / 15000), p.values.get("MediaTime"));
        press(screen, Canvas.UP);
        // UP raises the volume by 20.
        assertEquals(60, p.values.get("Level"));
        press(screen, Canvas.DOWN);
        press(screen, Canvas.DOWN);
        press(screen, Canvas.DOWN);
        // Three steps of 20 down from 60 reach zero, and the player is then muted.
        assertEquals(true, p.values.get("Mute"));
        screen.keyPressed('0');
        assertClosed();
        assertEquals(true, p.values.get("close"));
    }

    @Test
    public void audioPlayerPausesAndResumesAStreamOfUnknownLengthWhereItWas() throws Exception {
        PhonePlayer p = new PhonePlayer();
        // TIME_UNKNOWN marks a stream with no length.
        p.values.put("Duration", Player.TIME_UNKNOWN);
        PlayerScreen screen = new PlayerScreen("radio.mp3");
        p.openIn(screen);
        p.values.put("MediaTime", 3000000L);
        press(screen, Canvas.FIRE);
        // The stop event reports 3000000 µs, and the later start must resume from that position.
        screen.playerUpdate(p.player, "stopped", 3000000L); // the player tells of the stop
        assertEquals(Player.PREFETCHED, p.values.get("State"));
        press(screen, Canvas.FIRE);
        assertEquals(Player.STARTED, p.values.get("State"));
        assertEquals(3000000L, p.values.get("MediaTime"));
        screen.keyPressed('0');
        assertClosed();
    }

    @Test
    public void videoPlayerShowsDirectVideoGoesFullScreenAndSeeksFrames() throws Exception {
        PhonePlayer p = new PhonePlayer();
        VideoPlayerScreen screen = (VideoPlayerScreen) MediaResource.create("clip.mp4");
        p.openIn(screen);
        // initDisplayMode takes two arguments, so its whole argument array is stored.
        assertEquals(VideoControl.USE_DIRECT_VIDEO, ((Object[]) p.values.get("initDisplayMode"))[0]);
        assertSame(screen, ((Object[]) p.values.get("initDisplayMode"))[1]);
        assertEquals(true, p.values.get("Visible"));
        // The video screen leaves the volume at 50, unlike the audio screen.
        assertEquals(50, p.values.get("Level"));
        screen.keyPressed(-7); // soft key 2: full screen and back
        assertEquals(true, p.values.get("DisplayFullScreen"));
        screen.keyPressed(-7);
        assertEquals(false, p.values.get("DisplayFullScreen"));
        press(screen, Canvas.RIGHT);
        screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
        // 133200 µs divided by 40000 µs per frame gives frame 3, and seek stores that frame as an
        // Integer.
        assertEquals(200 * (10000000L / 15000) / 40000, ((Integer) p.values.get("seek")).longValue());
        screen.keyPressed('0');
        assertClosed();
    }
}
