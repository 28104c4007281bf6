/*
 * UI tests of the file manager's Bluetooth side. BlueCove's emulator runs in this JVM: one stack
 * serves the folder remote over OBEX FTP as the peer, and another acts as the phone. Each test
 * recreates remote with pics/p.png (3 bytes) and x.txt (5 bytes) plus a local root r. It then
 * reaches the peer by device search or bookmark and checks both the lists and the files on disk.
 * The app is destroyed after each test, so no connection carries over.
 */
package Manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import host.Emulator;
import peers.ObexFtpPeer;

/** Manager_2's Bluetooth jobs against the OBEX-FTP peer on BlueCove's emulated stack, in this JVM. */
public class ManagerRemoteTest {
    /**
     * The emulator's name for the peer device; its last twelve characters also show as its
     * address.
     */
    static final String PEER = "EmuDevice0B1000000000";
    static File remote = new File("target/peer-r").getAbsoluteFile();
    File local;
    Ui ui;

    @BeforeClass
    public static void peer() throws Exception {
        File config = new File("target/bluecove.emulator.properties");
        // Keeps device searches short and without a random delay.
        Files.write(config.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.stack", "emulator");
        // The in-process server hosts the emulated devices, and the peer serves from its own
        // stack.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    ObexFtpPeer.serve(remote, "Peer");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        EmulatorTestsHelper.useThreadLocalEmulator(); // the phone: a device of its own for all its threads
        // Threads the app starts later use the phone's stack by default instead of each getting a
        // new device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    @Before
    public void folders() throws Exception {
        // Clears whatever the previous test left on the peer.
        Ui.delete(remote);
        Ui.write(new File(remote, "pics/p.png"), 3);
        Ui.write(new File(remote, "x.txt"), 5);
        local = Emulator.root("r");
        Ui.forget();
        ui = new Ui();
    }

    @After
    public void exit() {
        ((Manager_2) ui.app).destroyApp(true); // hangs up
    }

    /** Searches, picks the peer and opens its root. */
    void connect() {
        ui.select("Bluetooth").select("Search devices");
        assertEquals("Devices:" + PEER, ui.list());
        ui.select(0);
    }

    @Test
    public void searchesConnectsAndOpensTheRemoteRoot() {
        connect();
        assertEquals(PEER + ":..,pics,x.txt", ui.files());
    }

    @Test
    public void stopsASearch() {
        ui.select("Bluetooth").press(0).expect(22);
        // Command 4 is sent only once the agent is set, so it cancels an inquiry that is running.
        while (Ui.get(ui.get("bluetoothClient"), "agent") == null) { // the inquiry has started
            Ui.sleep(2);
        }
        ui.command(4);
        assertEquals("Bluetooth:Search devices,Bookmarks", ui.list());
    }

    @Test
    public void showsTheRemoteStorageMenuAndDisconnects() {
        connect();
        ui.command(23).select("Bluetooth");
        // While connected, the peer heads the Bluetooth list.
        assertEquals("Bluetooth:" + PEER + ",Search devices,Bookmarks", ui.list());
        ui.command(2);
        String text = ui.text();
        assertTrue(text, text.startsWith("Properties|Name:\n" + PEER + "\nAddress:\n0B1000000000\nSent:\n"));
        ui.command(1).command(16);
        assertEquals("Bluetooth:Search devices,Bookmarks", ui.list());
        // After the disconnect the state is 2 and the peer leaves the list.
        assertEquals(2, ((Byte) ui.get("connectionState")).intValue());
    }

    @Test
    public void opensRemoteFoldersMakesOneAndGoesUp() {
        connect();
        ui.select("pics");
        assertEquals(PEER + ":..,p.png", ui.files());
        ui.command(5).type("made").command(0);
        assertEquals(PEER + ":..,made,p.png", ui.files());
        assertTrue(new File(remote, "pics/made").isDirectory());
        ui.select("..");
        assertEquals(PEER + ":..,pics,x.txt", ui.files());
        // Going up focuses the folder just left.
        assertEquals("pics", ui.items()[((javax.microedition.lcdui.List) ui.current()).getSelectedIndex()]);
        // The folder vanishes on the peer while the list still shows it, so opening it ends in a
        // message.
        Ui.delete(new File(remote, "pics")); // gone meanwhile
        ui.select("pics");
        assertEquals("Message|Cannot open folder", ui.text());
    }

    @Test
    public void showsRemoteProperties() {
        connect();
        ui.focus("x.txt").command(2);
        String text = ui.text();
        assertTrue(text, text.startsWith("Properties|Name:\nx.txt\nType:\nFile\nSize:\n5 B\nModified:\n"));
        assertTrue(text, text.endsWith("Location:\n" + PEER + "\n"));
    }

    @Test
    public void deletesARemoteFolderWithItsContents() throws Exception {
        // A nested folder makes the delete recurse.
        Ui.write(new File(remote, "pics/deep/d.bin"), 7);
        connect();
        ui.focus("pics").command(6).command(7);
        assertEquals(PEER + ":..,x.txt", ui.files());
        assertFalse(new File(remote, "pics").exists());
    }

    @Test
    public void downloadsAFolder() throws Exception {
        Ui.write(new File(remote, "pics/big.bin"), 20000);
        connect();
        ui.focus("pics").command(12);
        // From a remote source only Phone is offered as a destination.
        assertEquals("Paste: choose destination:Phone", ui.list());
        ui.select("Phone").select("r").command(12);
        assertArrayEquals(Files.readAllBytes(new File(remote, "pics/big.bin").toPath()),
                Files.readAllBytes(new File(local, "pics/big.bin").toPath()));
        assertEquals(3, new File(local, "pics/p.png").length());
    }

    @Test
    public void uploadsFiles() throws Exception {
        Ui.write(new File(local, "up.bin"), 30000);
        // A 0-byte file checks that an empty upload still creates the file on the peer.
        Ui.write(new File(local, "small.txt"), 0);
        connect();
        ui.command(23).select("Phone").select("r").command(10).command(12);
        assertEquals("Paste: choose destination:Phone,Bluetooth", ui.list());
        ui.select("Bluetooth").select(PEER).command(12);
        assertArrayEquals(Files.readAllBytes(new File(local, "up.bin").toPath()),
                Files.readAllBytes(new File(remote, "up.bin").toPath()));
        assertEquals(0, new File(remote, "small.txt").length());
    }

    @Test
    public void stopsADownloadWithAnAbort() throws Exception {
        Ui.write(new File(remote, "huge.bin"), 3000000);
        connect();
        ui.select("huge.bin").command(12).select("Phone").select("r").send(12).expect(14);
        // Polls until data arrives, so the abort with command 4 hits a running transfer.
        while (new File(local, "huge.bin").length() == 0) { // receiving
            Ui.sleep(1);
        }
        ui.command(4);
        // The partly received file is removed.
        assertFalse(new File(local, "huge.bin").exists());
        // The same link still lists the peer, now including huge.bin.
        ui.command(23).select("Bluetooth").select(PEER); // the link still works
        assertEquals(PEER + ":..,huge.bin,pics,x.txt", ui.files());
    }

    @Test
    public void reconnectsWhenNotStayingConnected() {
        ui.command(17).select(2);
        ((ChoiceGroup) ui.get("optionGroup")).setSelectedIndex(1, true);
        ui.command(1).command(1);
        connect();
        // State 1 means the link closed after the listing; the browsing below shows that later
        // requests reconnect.
        assertEquals(1, ((Byte) ui.get("connectionState")).intValue()); // closed after the task
        ui.select("pics");
        assertEquals(PEER + ":..,p.png", ui.files());
        ui.select("..");
        assertEquals(PEER + ":..,pics,x.txt", ui.files());
    }

    @Test
    public void keepsOpensRenamesAndDeletesBookmarks() {
        // Command 20 on the device list bookmarks the found device under a typed name.
        ui.select("Bluetooth").select("Search devices").command(20);
        ui.type("Mine").command(0).command(1).select("Bookmarks");
        assertEquals("Devices:Mine", ui.list());
        ui.focus(0);
        ui.command(11).type("Other").command(0);
        assertEquals("Devices:Other", ui.list());
        ui.select(0);
        // Opening the bookmark reaches the peer, and the bookmark's name becomes the list title.
        assertEquals("Other:..,pics,x.txt", ui.files());
        ui.command(23).select("Bluetooth").select("Bookmarks").command(6);
        assertEquals("Confirm|Delete bookmark?", ui.text());
        ui.command(7);
        assertEquals("Devices:", ui.list());
    }
}
