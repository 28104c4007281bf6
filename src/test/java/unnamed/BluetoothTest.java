/*
 * Runs the file manager's Bluetooth pages against a second emulated phone in the same JVM. That
 * phone serves OBEX File Transfer on one thread and Object Push on another. start builds the pages
 * once with a 1 s inquiry and opens local folder b. Before each test, folders rebuilds the peer's
 * files, clears the local marks and connects the remote browser if it has no session. It then
 * returns the browser to a freshly loaded root. Tests act through onAction ids and key codes, and
 * idle waits for the background threads those start, so the asserts see finished work.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import host.Emulator;
import peers.ObexFtpPeer;
import peers.ObexPushPeer;

/**
 * The Bluetooth tab and the remote browser of the main MIDlet against a phone on BlueCove's emulated stack in this
 * JVM (the OBEX File Transfer and Object Push peers of stubs/), with the pages made as the program's factory makes
 * them: the local FileBrowser on tab 0 over file:///b/, the device list and the remote browser on tab 1.
 */
public class BluetoothTest {
    /**
     * Label under which the device list shows the peer.
     */
    static final String PEER = "EmuDevice0B1000000000";
    /**
     * Root that the peer serves over FTP; it is wiped and rebuilt before each test.
     */
    static final File remote = new File("target/peer-ftp").getAbsoluteFile();
    /**
     * Folder where the peer stores objects pushed to it; it is emptied before each test.
     */
    static final File pushed = new File("target/peer-opp").getAbsoluteFile();
    static File local;
    static PageForm screen;
    static FileBrowser files;

    @BeforeClass
    public static void start() throws Exception {
        File config = new File("target/bluecove.emulator.properties");
        // A 1 s inquiry without random delay keeps every search, and so every idle after one,
        // short.
        Files.write(config.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        remote.mkdirs();
        pushed.mkdirs();
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() { // the other phone, with both services
            public void run() {
                final Object stack;
                try {
                    // BlueCove binds stacks to threads, so the peer's stack id is captured here
                    // and set in the push thread, which then acts as the same phone.
                    stack = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                new Thread() {
                    public void run() {
                        BlueCoveImpl.setThreadBluetoothStackID(stack);
                        try {
                            ObexPushPeer.serve(pushed, "Push");
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }.start();
                try {
                    // The FTP server runs on the runner's own thread, beside the push server.
                    ObexFtpPeer.serve(remote, "Files");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        EmulatorTestsHelper.useThreadLocalEmulator(); // this phone: a device of its own for all its threads
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Screens.start();
        local = Emulator.root("b");
        ServiceRegistry.setFactory(new FileAndBluetoothPageFactory()); // as MIDLET_Main does with files and Bluetooth
        screen = new FileAndBluetoothPages();
        Screens.show(screen);
        files = (FileBrowser) ServiceRegistry.getFileBrowser();
        // Waits for the tasks the pages start before the local browser is used.
        idle();
        files.focusByLabel("b");
        files.onAction(170, 0, null);
        idle();
    }

    @Before
    public void folders() throws Exception {
        Emulator.root("b");
        delete(remote);
        delete(pushed);
        pushed.mkdirs();
        // Every test starts from the same peer tree: pics/p.png of 3 bytes and x.txt of 5 bytes.
        write(new File(remote, "pics/p.png"), 3);
        write(new File(remote, "x.txt"), 5);
        // Tab 0 gets the local browser back, since a send test leaves a device chooser selected
        // there, and then tab 1 is selected.
        screen.setItem(0, files);
        screen.selectItem(1);
        // Action 25 re-reads the local folder, as the tests also do after writing local files.
        files.onAction(25, 0, null);
        files.onAction(37, 0, null); // no marks
        idle();
        // Connects only when there is no session; otherwise action 55 returns to the root whenever
        // the browser is in a subfolder or shows search results.
        if (remote().getSession() == null) {
            connect();
        } else if (!remote().isAtRoot() || remote().hasCurrent()) {
            run(55);
        }
        // Action 57 reloads the root, so the rebuilt peer tree shows.
        run(57);
        remote().onAction(66, 0, null);
    }

    static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < size; i++) {
            // Bytes cycle from a to z, so a 30-byte file holds the alphabet and then abcd, and
            // copies can be compared byte for byte.
            out.write('a' + i % 26);
        }
        out.close();
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first, so each folder is empty when it is deleted.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** Waits until the tasks, transfers and searches that the pages started have ended. */
    static void idle() throws Exception {
        // Task threads are recognised by class name in the live stack traces, so no handle to them
        // is needed.
        List<String> tasks = Arrays.asList(CopyTask.class.getName(), FileUploader.class.getName(),
                FileSendJob.class.getName(), FtpLoadTask.class.getName(), RemoteScanner.class.getName(),
                BrowserScreen.SecondaryTaskThread.class.getName(), FileActionThread.class.getName(),
                ProgressPoller.class.getName(), SearchIconThread.class.getName());
        long end = System.currentTimeMillis() + 20000;
        // Two scans 30 ms apart must both find no task's run method; a busy scan sets quiet to -1,
        // which the loop step turns into 0 to start over.
        for (int quiet = 0; quiet < 2; quiet++) {
            Thread.sleep(30);
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (tasks.contains(e.getClassName()) && e.getMethodName().equals("run")) {
                        quiet = -1;
                    }
                }
            }
            // After 20 s the wait fails with still busy instead of hanging.
            assertTrue("still busy", System.currentTimeMillis() < end);
        }
    }

    static BrowserScreen remote() {
        return (BrowserScreen) ServiceRegistry.getRemoteBrowser();
    }

    static DeviceListScreen devices() {
        return (DeviceListScreen) ServiceRegistry.getDeviceList();
    }

    static void run(int action) throws Exception {
        remote().onAction(action, 0, null);
        idle();
    }

    static List<String> labels(SelectionList list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getItemCount(); i++) {
            labels.add(list.getLabel(i));
        }
        return labels;
    }

    static void press(int gameAction) throws Exception {
        screen.keyPressed(screen.getKeyCode(gameAction));
        idle();
    }

    static void softKey(int n) throws Exception {
        // Key code -6 stands for soft key 1 and -7 for soft key 2.
        screen.keyPressed(n == 1 ? -6 : -7);
        idle();
    }

    static Object top() throws Exception {
        Vector panels = Screens.panels(screen);
        // The last panel in the screen's list is the one on top; null when none is open.
        return panels.isEmpty() ? null : panels.lastElement();
    }

    /** Closes the message panel on top and returns its title. */
    static String closeMessage() throws Exception {
        AlertPanel panel = (AlertPanel) top();
        // Pops the panel before reading its text through ViewerTest.get, so the next step starts
        // with no panel open.
        screen.popPanel(panel);
        return (String) ViewerTest.get(panel, "text");
    }

    /** Searches with soft key 2 of the device page and picks the peer. */
    static void connect() throws Exception {
        // Searches only when the peer is not listed yet, since the device page keeps earlier
        // results.
        if (!labels(devices()).contains(PEER)) {
            softKey(2);
        }
        devices().focusByLabel(PEER);
        press(Canvas.FIRE);
        // FIRE on the peer opens the remote browser as the selected page.
        assertSame(remote(), screen.getSelectedItem());
    }

    static void focus(SelectionList list, String label) {
        list.focusByLabel(label);
        // Checks that the focus landed, so a missing label fails here instead of acting on another
        // item.
        assertEquals(label, list.getLabel(list.getFocusIndex()));
    }

    @Test
    public void searchesRemembersShowsDetailsAndForgetsDevices() throws Exception {
        // Action 53 asks to disconnect and soft key 1 confirms it; the device page becomes
        // selected and the session is gone.
        run(53);
        softKey(1); // disconnect: yes
        assertSame(devices(), screen.getSelectedItem());
        assertNull(remote().getSession());
        screen.keyPressed(-7); // search
        // The discovery and its SearchIconThread are checked right after soft key 2, before idle
        // waits them out.
        assertTrue(DeviceListScreen.getDiscovery(devices()).isRunning());
        boolean animated = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            animated |= t instanceof SearchIconThread;
        }
        assertTrue(animated);
        idle();
        assertEquals(Arrays.asList(PEER), labels(devices()));
        assertFalse(DeviceListScreen.getDiscovery(devices()).isRunning());
        // A new FtpDeviceListScreen lists the peer without searching, so the result was stored.
        assertEquals(Arrays.asList(PEER), labels(new FtpDeviceListScreen(screen))); // remembered
        // Action 4 shows a details panel whose first two values are address and name; action 5
        // later forgets the device, leaving the stored list empty.
        devices().onAction(4, 0, null);
        String[] values = (String[]) ViewerTest.get(top(), "values");
        assertEquals("0B1000000000 " + PEER, values[0] + " " + values[1]);
        screen.popPanel((AlertPanel) top());
        devices().onAction(5, 0, null);
        assertEquals(0, labels(new FtpDeviceListScreen(screen)).size());
    }

    @Test
    public void searchesAgainAfterASearchThatCouldNotStart() throws Exception {
        run(53);
        softKey(1); // disconnect
        screen.keyPressed(-7); // the search of the Bluetooth tab
        screen.selectItem(0);
        // Action 21 opens the Object Push chooser while the tab's search still runs, so the
        // chooser's own search does not start and a message panel appears.
        files.onAction(21, 0, null); // the Object Push chooser's search cannot start meanwhile
        DeviceListScreen chooser = (DeviceListScreen) screen.getSelectedItem();
        assertFalse(DeviceListScreen.getDiscovery(chooser).isRunning());
        screen.popPanel((AlertPanel) top());
        idle();
        // After idle the tab's search is over, and soft key 2 on the chooser searches again and
        // finds the peer.
        softKey(2); // search again
        assertEquals(Arrays.asList(PEER), labels(chooser));
    }

    @Test
    public void connectsAndBrowsesTheRemoteFolders() throws Exception {
        // Folders are listed before files.
        assertEquals(Arrays.asList("pics", "x.txt"), labels(remote()));
        focus(remote(), "pics");
        press(Canvas.FIRE);
        assertEquals("/pics/", remote().getPath().toString());
        assertEquals(Arrays.asList("p.png"), labels(remote()));
        // Action 54 goes up one level, action 55 from /pics/ jumps to the root, and action 57
        // reloads to show a file written on the peer meanwhile.
        run(54);
        assertEquals(Arrays.asList("pics", "x.txt"), labels(remote()));
        focus(remote(), "pics");
        press(Canvas.FIRE);
        run(55);
        assertTrue(remote().isAtRoot());
        write(new File(remote, "y.txt"), 1);
        run(57);
        assertEquals(Arrays.asList("pics", "x.txt", "y.txt"), labels(remote()));
    }

    @Test
    public void opensRemoteFilesInAViewerAsTextAndAsHex() throws Exception {
        write(new File(remote, "big.bin"), 100000); // over 64 KiB: with a progress panel
        run(57);
        focus(remote(), "x.txt");
        // Actions 49 and 50 open the focused file in a TextView and action 51 opens it in a
        // HexViewCanvas; Screens.show returns to the pages between them.
        run(49);
        Screens.waitFor(TextView.class);
        Screens.show(screen);
        run(50);
        Screens.waitFor(TextView.class);
        Screens.show(screen);
        focus(remote(), "big.bin");
        run(51);
        assertEquals(100000, ViewerTest.intOf(Screens.waitFor(HexViewCanvas.class), "dataLength"));
        Screens.show(screen);
        // No progress panel may stay open after the large load.
        assertNull(top());
    }

    @Test
    public void showsDetailsOfARemoteItem() throws Exception {
        focus(remote(), "x.txt");
        // Key 7 opens the details of the focused item; values 1 and 3 hold its name and its size.
        screen.keyPressed(Canvas.KEY_NUM7);
        String[] values = (String[]) ViewerTest.get((EntryDetailsForm) top(), "values");
        assertEquals("x.txt 5 bytes", values[1] + " " + values[3]);
        screen.popPanel((AlertPanel) top());
    }

    @Test
    public void makesAFolderAndDeletesOneWithItsContents() throws Exception {
        // A nested file makes the later delete remove a folder that holds another folder.
        write(new File(remote, "pics/deep/d.bin"), 7);
        // Action 58 asks for a name in a TextInputBox; confirming it creates the folder on the
        // peer and enters it.
        remote().onAction(58, 0, null);
        TextInputBox box = (TextInputBox) Screens.waitFor(TextInputBox.class);
        box.setString("made");
        box.commandAction((Command) ViewerTest.get(box, "okCommand"), box);
        Screens.waitFor(screen);
        assertTrue(new File(remote, "made").isDirectory());
        assertEquals("/made/", remote().getPath().toString());
        run(54);
        focus(remote(), "pics");
        // Action 60 deletes the focused item after a confirm panel, which soft key 1 accepts.
        remote().onAction(60, 0, null);
        softKey(1); // yes
        assertFalse(new File(remote, "pics").exists());
        assertEquals(Arrays.asList("made", "x.txt"), labels(remote()));
    }

    @Test
    public void downloadsMarkedItemsIntoTheLocalFolder() throws Exception {
        remote().onAction(65, 0, null); // mark all
        // Action 48 downloads the marked items into the local folder, folders with their contents,
        // and ends with a Done message.
        run(48);
        assertEquals("Done", closeMessage());
        assertArrayEquals(read(new File(remote, "pics/p.png")), read(new File(local, "pics/p.png")));
        assertArrayEquals(read(new File(remote, "x.txt")), read(new File(local, "x.txt")));
        assertEquals(Arrays.asList("pics", "x.txt"), labels(files));
    }

    @Test
    public void pastesCopiedAndCutLocalItemsIntoTheRemoteFolder() throws Exception {
        // A file and a folder holding a file are copied, so both kinds reach the peer.
        write(new File(local, "up.bin"), 30000);
        write(new File(local, "dir/in.txt"), 4);
        files.onAction(25, 0, null);
        idle();
        files.onAction(36, 0, null); // mark all
        files.onAction(33, 0, null); // copy
        // Key 3 goes through the MIDlet's display as a real key press, so the paste starts from
        // the event thread.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM3); // paste, from the keypad on the event thread
        idle();
        assertEquals("Done", closeMessage());
        assertArrayEquals(read(new File(local, "up.bin")), read(new File(remote, "up.bin")));
        assertArrayEquals(read(new File(local, "dir/in.txt")), read(new File(remote, "dir/in.txt")));
        assertEquals(Arrays.asList("dir", "pics", "up.bin", "x.txt"), labels(remote()));
        // After the cut, action 63 in /pics/ pastes there, and the cut items are removed locally,
        // which leaves b empty.
        files.onAction(32, 0, null); // cut
        focus(remote(), "pics");
        press(Canvas.FIRE);
        run(63);
        closeMessage();
        assertEquals(30000, new File(remote, "pics/up.bin").length());
        assertTrue(new File(remote, "pics/dir/in.txt").exists());
        assertEquals(0, local.list().length);
        assertEquals(0, files.getItemCount());
    }

    @Test
    public void uploadsMarkedItemsFromTheLocalMenu() throws Exception {
        write(new File(local, "a.txt"), 2);
        files.onAction(25, 0, null);
        idle();
        focus(files, "a.txt");
        files.onAction(16, 0, null); // menu_upload
        idle();
        assertEquals("Done", closeMessage());
        assertEquals(2, new File(remote, "a.txt").length());
        // a.txt comes after pics, since files follow folders.
        assertEquals(Arrays.asList("pics", "a.txt", "x.txt"), labels(remote()));
    }

    @Test
    public void pastesCutRemoteItemsIntoTheLocalFolder() throws Exception {
        remote().onAction(65, 0, null);
        remote().onAction(61, 0, null); // cut
        // Action 34 pastes the cut remote items into b and removes them from the peer.
        files.onAction(34, 0, null); // paste in the local browser
        idle();
        assertEquals("Done", closeMessage());
        assertEquals(3, new File(local, "pics/p.png").length());
        assertEquals(5, new File(local, "x.txt").length());
        assertEquals(0, remote.list().length);
        assertEquals(0, remote().getItemCount());
    }

    @Test
    public void searchesTheRemoteFolders() throws Exception {
        write(new File(remote, "pics/deep/pop.txt"), 1);
        // Action 80 with a FileFilter searches the peer's folders for names containing p; the hits
        // replace the listing, so hasCurrent is true.
        remote().onAction(80, 1, new FileFilter("p", 1023, 0, 0, 0, 0));
        idle();
        assertTrue(remote().hasCurrent());
        assertEquals(Arrays.asList("pop.txt", "p.png", "pics", "deep"), labels(remote()));
        // The screen must draw what the list holds.
        Screens.assertShowsWhatItHolds(screen);
        focus(remote(), "pop.txt");
        // Action 56 opens the folder of the focused hit and lists that folder.
        run(56);
        assertEquals("/pics/deep/", remote().getPath().toString());
        assertEquals(Arrays.asList("pop.txt"), labels(remote()));
    }

    @Test
    public void sendsMarkedFilesByObjectPushAndStops() throws Exception {
        // The name is 120 characters long.
        String longName = "long" + new String(new char[112]).replace('\0', 'n') + ".txt"; // fills a 255-byte packet
        write(new File(local, longName), 300);
        write(new File(local, "dir/in.txt"), 4);
        files.onAction(25, 0, null);
        idle();
        files.onAction(36, 0, null);
        run(53); // BlueCove's emulator drops a device's link when it opens a second one
        softKey(1);
        screen.selectItem(0);
        files.onAction(21, 0, null); // menu_send_bt
        idle();
        DeviceListScreen chooser = (DeviceListScreen) screen.getSelectedItem();
        assertEquals(Arrays.asList(PEER), labels(chooser));
        // FIRE on the peer pushes the marked files and returns to the local browser; in.txt
        // arrives without its folder.
        press(Canvas.FIRE);
        assertSame(files, screen.getSelectedItem());
        assertEquals("Done", closeMessage());
        assertArrayEquals(read(new File(local, longName)), read(new File(pushed, longName)));
        assertEquals(4, new File(pushed, "in.txt").length());

        // A 3,000,000-byte file keeps the push running long enough to stop it midway.
        write(new File(local, "huge.bin"), 3000000);
        files.onAction(25, 0, null);
        idle();
        focus(files, "huge.bin");
        files.onAction(21, 0, null);
        idle();
        screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
        // Spins until the send job is the top panel and has sent some bytes, so the stop hits a
        // transfer in progress.
        while (!(top() instanceof FileSendJob) || ((FileSendJob) top()).session.getTransferredSize() == 0) {
            Thread.sleep(1);
        }
        softKey(1); // stop
        assertEquals("Stopped", closeMessage());
        // A stopped push leaves no file at the peer.
        assertFalse(new File(pushed, "huge.bin").exists());
    }
}
