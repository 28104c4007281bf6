/*
 * Drives the BTExplorer MIDlet end to end against an emulated AT modem peer. It calls the
 * controller's commandAction as its screens would, then reads the controller's lists, canvas and
 * terminal. A single class-wide setup starts the emulator and writes a BlueCove emulator config
 * with a fixed 30 s inquiry. It then brings up the peer on a stack of its own and starts the
 * MIDlet on a second stack. The tests run in name order and build on each other: b stores the
 * address that c checks, c leaves the service list that d connects to, and d and e leave a link
 * open for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import host.Emulator;
import peers.AtModemPeer;

/** BTExplorer driven through its own commands against the AT modem peer, on an in-process emulated radio. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BTExplorerTest {
    /**
     * Controller of the started MIDlet; every test acts through it, so its lists, options and
     * connection carry over from one test to the next.
     */
    static BTExplorerController app;
    /**
     * Address cut out of the search result in b and needed by the service URL check in c.
     */
    static String peerAddress;

    @BeforeClass
    public static void startBTExplorerBesideTheModem() throws Exception {
        Emulator.start();
        File config = new File("target/bluecove.emulator.properties");
        try (FileOutputStream out = new FileOutputStream(config)) {
            // Inquiry lasts 30 s with no random delay, so a search runs long enough for test i to
            // pick a device before the search ends.
            out.write("deviceInquiryDuration=30\ndeviceInquiryRandomDelay=false\n".getBytes("ISO-8859-1"));
        }
        // Set before the in-process server starts, so the emulator reads this file.
        System.setProperty("bluecove.emulator.properties", config.getAbsolutePath());
        EmulatorTestsHelper.startInProcessServer();
        AtModemPeer peer = new AtModemPeer();
        EmulatorTestsHelper.runNewEmulatorStack(peer);
        // Blocks until the peer is up, so the MIDlet's first search can find it.
        peer.awaitReady();
        // BTExplorer's own device, also for the threads that the program starts
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Makes this thread's emulated stack the default, so threads that BTExplorer starts later
        // act as the same device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        BTExplorer midlet = new BTExplorer();
        // The controller is read only after startApp, once the start screen is built.
        midlet.startApp();
        app = midlet.controller;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts the condition once more, so a
     * timeout fails the test with an assertion instead of leaving it hanging.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String terminalText() {
        // The terminal's lines print through their toString as a bracketed list, which is why
        // later checks look for a leading [.
        return app.terminal.lines.toString();
    }

    static void send(String command) throws InterruptedException {
        // Opens the input box from the canvas, fills it and confirms it, as a user would.
        app.commandAction(app.sendCommand, app.canvas);
        app.input.setString(command);
        app.commandAction(app.okCommand, app.input);
        // The canvas shows its commands again when the exchange is over, which the tests take as
        // the end of the modem's answer.
        waitFor(() -> app.canvas.commandsVisible);
    }

    @Test
    public void a_startShowsTheLocalDeviceInTheLanguageTexts() throws Exception {
        // The first two log items hold the name and the address of the local device, each closed
        // by a newline.
        assertEquals("Name: " + LocalDevice.getLocalDevice().getFriendlyName() + "\n",
                ((StringItem) app.logArea.get(0)).getText());
        assertEquals("Address: " + LocalDevice.getLocalDevice().getBluetoothAddress() + "\n",
                ((StringItem) app.logArea.get(1)).getText());
        // Option 3 is the character set option that test d selects and test e clears.
        assertEquals("UTF-8 character set", app.options.getString(3));
        assertEquals("", app.strings[app.strings.length - 1]); // after the last line's CR LF: no end-of-file character
    }

    @Test
    public void b_searchListsThePeerUntilStopped() throws Exception {
        app.commandAction(app.searchCommand, app.logArea);
        waitFor(() -> app.resultList.size() == 1);
        // Stopping ends the inquiry long before its 30 s.
        app.commandAction(app.stopCommand, app.resultList);
        waitFor(() -> { // the list is emptied and filled again when the search ends
            try {
                return app.resultList.getString(0).endsWith(")");
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        });
        // Takes the text between the first '(' and the closing ')', so an entry shaped like Name
        // (X) yields X.
        peerAddress = app.resultList.getString(0).substring(app.resultList.getString(0).indexOf('(') + 1, 
                app.resultList.getString(0).length() - 1);
        assertTrue(app.resultList.getString(0).startsWith(app.modem.deviceName(0)));
    }

    @Test
    public void c_serviceSearchFindsTheDialUpService() throws Exception {
        // Selecting the found device starts a service search; the same list is reused for the
        // service URLs and titled with the device name.
        app.resultList.setSelectedIndex(0, true);
        app.commandAction(List.SELECT_COMMAND, app.resultList);
        waitFor(() -> app.resultList.size() == 1);
        assertTrue(app.resultList.getString(0).startsWith("btspp://" + peerAddress + ":"));
        assertEquals(app.modem.deviceName(0), app.resultList.getTitle());
    }

    @Test
    public void d_connectNegotiatesUtf8AndShowsHexDumps() throws Exception {
        // Option 3 is chosen before the connection is made, so the link negotiates UTF-8, which
        // the peer records as binary mode.
        app.options.setSelectedIndex(3, true);
        app.commandAction(List.SELECT_COMMAND, app.resultList);
        // Ready in the canvas title marks the connection as usable.
        waitFor(() -> "Ready".equals(app.canvas.getTitle()));
        assertTrue(app.modem.binaryMode);
        send("AT+CSCS?");
        assertEquals("OK", app.canvas.getTitle());
        assertTrue(terminalText(), terminalText().startsWith("[AT+CSCS?")); // the first byte read is decoded too
        // the hex dump of "\r\n+CSCS" is cleared for the decoded answer
        assertTrue(terminalText(), terminalText().contains("+CSCS: \"UTF-8\""));
        // The raw dump bytes must be gone once the answer is shown decoded.
        assertTrue(terminalText(), !terminalText().contains("2b 43 53"));
        // the status bar at the foot of the terminal is green for OK
        Image shot = Image.createImage(app.canvas.getWidth(), app.canvas.getHeight());
        // The canvas is painted into an offscreen image and the leftmost pixel of the bottom row
        // is read; masking with 0xFFFFFF drops alpha, leaving 0x00FF00 for pure green.
        app.canvas.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 0, app.canvas.getHeight() - 1, 1, 1);
        assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
        // the answer comes after the whole echo, though "ATO" holds an O
        send("ATO");
        // The peer answers ERROR to ATO, and the title shows it only if the whole echo was
        // consumed before the answer was read.
        assertEquals("ERROR", app.canvas.getTitle());
    }

    @Test
    public void e_commandsShowAnswersAndKeyEvents() throws Exception {
        // Back closes the link; waiting for a null channel keeps the reconnect from racing the
        // close.
        app.commandAction(app.backCommand, app.canvas);
        waitFor(() -> app.modem.channel == null);
        // With option 3 cleared, the next connection stays out of binary mode.
        app.options.setSelectedIndex(3, false);
        app.commandAction(List.SELECT_COMMAND, app.resultList);
        waitFor(() -> "Ready".equals(app.canvas.getTitle()));
        assertTrue(!app.modem.binaryMode);
        send("AT+CMGL=4");
        assertEquals("OK", app.canvas.getTitle());
        // the PDU line, wrapped at the screen width
        String pdu = String.join("", app.terminal.lines).replaceAll(".*,30([0-9A-F]+)OK$", "$1");
        assertEquals("[+31624000000, +31641600986, 26-08-02 19:37:41, Hello World!]", PduParser.parse(pdu).toString());
        // data coding 0xF0 (flash message, class 0) is still the 7-bit alphabet
        assertEquals("Hello World!", PduParser.parse(pdu.replace("F60000", "F600F0")).elementAt(3));
        send("AT+NOSUCH");
        assertEquals("ERROR", app.canvas.getTitle());

        // After the keys command the terminal logs key 5 as pressed and released; waiting for the
        // release covers both.
        app.commandAction(app.keysCommand, app.canvas);
        waitFor(() -> terminalText().contains("Key 5 released"));
        assertTrue(terminalText().contains("Key 5 pressed"));
        // A plain AT afterwards shows that the link still answers after the key events.
        send("AT");
        assertEquals("OK", app.canvas.getTitle());
    }

    @Test
    public void f_vCalendarEventsAreParsed() {
        String ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:20240311T090000Z\r\nDTEND:20240311T100000Z\r\n"
                + "SUMMARY;ENCODING=QUOTED-PRINTABLE:Team=20meeting\r\nRRULE:W1 MO WE #0\r\nLOCATION:Room 2\r\n"
                + "END:VEVENT\r\nBEGIN:VEVENT\r\nDTSTART:20241224T180000\r\nRRULE:YM1 12 #0\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // parseEvents returns one Vector per VEVENT; as the asserts show, index 2 holds the
        // summary, 6 the repeat rule as text and 7 the location.
        Vector events = ICalParser.parseEvents(ics, app);
        // Dates come out as day-month-year with seconds, the quoted-printable =20 becomes a space,
        // and W1 MO WE becomes the two weekdays joined by <br>.
        assertEquals("[11-03-2024 09:00:00, 11-03-2024 10:00:00, Team meeting, , , , Monday<br>Wednesday, Room 2]",
                events.elementAt(0).toString());
        // The yearly rule YM1 turns into Every year.
        assertEquals("Every year", ((Vector) events.elementAt(1)).elementAt(6));
        // parameters without quoted-printable: the text after them
        ics = "BEGIN:VEVENT\r\nSUMMARY;CHARSET=UTF-8:Lunch\r\nLOCATION;LANGUAGE=en:Canteen\r\nEND:VEVENT\r\n";
        Vector event = (Vector) ICalParser.parseEvents(ics, app).elementAt(0);
        assertEquals("Lunch Canteen", event.elementAt(2) + " " + event.elementAt(7));
    }

    @Test
    public void g_overlayFileFillsTheController() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 3 by 2 PNG is the image payload; its width is checked at the end.
        ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        File dir = Emulator.root("overlay");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "skin.bin"))) {
            out.write("ftp_bt".getBytes("ISO-8859-1"));
            out.write(new byte[] {1, 0, 2});
            // The image length is written as six decimal digits, so a 70-byte image is written as
            // 000070.
            out.write(String.format("%06d", png.size()).getBytes("ISO-8859-1"));
            // These six bytes give the two colors asserted below: 10 20 30 becomes 0x102030 and 00
            // 00 FF becomes 0x0000FF.
            out.write(new byte[] {0x10, 0x20, 0x30, 0, 0, (byte) 0xFF});
            // Two entries, each a text and then four numbers after a semicolon, ended by a zero
            // byte; the control bytes in the second text come out as A;B,C.
            out.write("Hello;1,2,3,4\001A\002B\003C;5,6,7,8\000".getBytes("ISO-8859-1"));
            out.write(png.toByteArray());
        }
        // Loading through a file URL returns OK and fills the controller's colors, texts,
        // positions and image.
        assertEquals("OK", SubtitleParser.loadFromPath(app, "file:///overlay/skin.bin"));
        assertEquals(0x102030, app.textColor);
        assertEquals(0x0000FF, app.frameColor);
        assertEquals("[Hello, A;B,C]", java.util.Arrays.toString(app.subtitleTexts));
        // The second entry's numbers set its y to 8.
        assertEquals(8, app.subtitleYs[1]);
        assertEquals(3, app.subtitleImage.getWidth());
    }

    @Test
    public void h_emptyCommandKeepsTheConnection() throws Exception {
        // An empty command must leave the channel open, and a following AT must still get OK.
        send("");
        assertTrue(app.modem.channel != null);
        send("AT");
        assertEquals("OK", app.canvas.getTitle());
    }

    @Test
    public void i_deviceChosenDuringTheSearchEndsItAndKeepsItsServices() throws Exception {
        // A fresh 30 s search; the peer is chosen while the search still runs.
        app.commandAction(app.searchCommand, app.logArea);
        waitFor(() -> app.resultList.size() == 1);
        app.resultList.setSelectedIndex(0, true);
        app.commandAction(List.SELECT_COMMAND, app.resultList);
        // the end of the search (30 s long) is told at once; the service list stays for the choice
        waitFor(() -> app.display.getCurrent() instanceof Alert);
        // The service list replaces the devices, and choosing its one URL connects.
        waitFor(() -> app.resultList.size() == 1 && app.resultList.getString(0).startsWith("btspp://"));
        app.commandAction(List.SELECT_COMMAND, app.resultList);
        waitFor(() -> "Ready".equals(app.canvas.getTitle()));
    }

    @Test
    public void j_smsWithoutSmscAndWithEightSeptetsIsDecoded() {
        // no SMSC (length 00), as phones list their own messages; "Goodbye!" is 8 septets in 7 octets
        String pdu = "00" + AtModemPeer.PDU.substring(16, 52) + "08C7F79B2CCE9743";
        // The PDU keeps characters 16 to 51 of the peer's PDU, so sender and timestamp match test
        // e, while the appended 8-septet text replaces the original message.
        assertEquals("[, +31641600986, 26-08-02 19:37:41, Goodbye!]", PduParser.parse(pdu).toString());
    }
}
