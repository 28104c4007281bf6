/*
 * Drives a FileBrowser on a FileOnlyPages screen over an emulated root folder named f. Each step
 * sends key codes to the screen or action codes to onAction, then checks the result on disk, in
 * the listing or in the panels pushed on the screen. Before each test the registry's cached
 * browser is cleared by reflection, so getFileBrowser hands out one for the new screen. Work runs
 * on background threads, so most steps are followed by idle or waitUntilNoPanel. idle joins the
 * task threads it finds by class or by a run frame; waitUntilNoPanel polls the panel stack until a
 * job screen is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Emulator;

/**
 * The phone-files tab: a FileBrowser made as the program's factory makes it, on a main screen, over
 * the JSR-75 root file:///f/; each job driven through its keys and action codes, the files checked on disk.
 */
public class FileBrowserTest {
    /**
     * Static so that the static helpers write, read, putArchive and zipEntries can reach it; it is
     * set again before every test to the host folder behind root f.
     */
    private static File dir;
    private PageForm screen;
    private FileBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the emulator and loads English once for the class; the factory is set before the
        // first getFileBrowser call in showBrowser.
        Screens.start();
        ServiceRegistry.setFactory(new FileOnlyPageFactory()); // as MIDLET_Main does on a phone with files only
    }

    @Before
    public void showBrowser() throws Exception {
        // The host folder that the emulator maps to the JSR-75 root f; all file checks in the
        // tests go through it.
        dir = Emulator.root("f");
        // Sets the registry's static fileBrowser field to null by reflection, so the browser
        // fetched below is not one left over from an earlier test.
        Field f = ServiceRegistry.class.getDeclaredField("fileBrowser");
        f.setAccessible(true);
        f.set(null, null);
        screen = new FileOnlyPages();
        Screens.show(screen);
        browser = (FileBrowser) ServiceRegistry.getFileBrowser();
        // Joins any task thread that showing the screen started, before the test begins asserting
        // on labels.
        idle();
    }

    /**
     * Creates any missing parent folders, so a name like d/e/b.txt makes d and d/e; the text is
     * written as UTF-8 and replaces an existing file of that name.
     */
    static void write(String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Reads the whole file under dir as UTF-8; throws if the file is missing.
     */
    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    /** Waits until the task threads of the browsers, the search and the archive jobs have ended. */
    static void idle() throws Exception {
        // Snapshots all live threads with their stacks. A thread counts as a task if it is a
        // FileActionThread or an ActionThread, or if any of its frames is a run method of a class
        // whose name ends in JobScreen or FileScanner.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean task = e.getKey() instanceof FileActionThread || e.getKey() instanceof ActionThread;
            for (StackTraceElement frame : e.getValue()) {
                // The regex is matched against the fully qualified class name, so .* covers the
                // package prefix; |= keeps the flag set once any frame has matched.
                task |= frame.getMethodName().equals("run") && frame.getClassName().matches(".*(JobScreen|FileScanner)");
            }
            if (task) {
                // Each task gets at most 10 s. join returns quietly on timeout, so a stuck task
                // fails a later assertion rather than this line; threads started after the
                // snapshot are not waited for.
                e.getKey().join(10000);
            }
        }
    }

    private List<String> labels() {
        return labels(browser);
    }

    /**
     * Turns the game action into this screen's key code, sends it, then waits for the tasks it
     * started.
     */
    private void press(int gameAction) throws Exception {
        screen.keyPressed(screen.getKeyCode(gameAction));
        idle();
    }

    /** Focuses the item and opens it with the fire key. */
    private void open(String label) throws Exception {
        browser.focusByLabel(label);
        // Fails here if the label is not in the listing, before fire can open the wrong item.
        assertEquals(label, browser.getLabel(browser.getFocusIndex()));
        press(Canvas.FIRE);
    }

    private void run(int action) throws Exception {
        // Sends the action code straight to the browser with message 0 and no argument, then waits
        // for tasks.
        browser.onAction(action, 0, null);
        idle();
    }

    @Test
    public void listsRootsEntersFoldersGoesUpRefreshesAndGoesToTheRoot() throws Exception {
        write("sub/deeper/x.txt", "x");
        write("sub/a.txt", "a");
        assertTrue(browser.isAtRoot());
        assertTrue(labels().contains("f"));
        open("f");
        // Root f holds only sub; the files lie below it.
        assertEquals("[sub]", labels().toString());
        open("sub");
        assertEquals("/f/sub/", browser.getPath().toString());
        assertEquals("[deeper, a.txt]", labels().toString());
        // Code 22 leaves sub for its parent folder.
        run(22);
        assertEquals("/f/", browser.getPath().toString());
        write("b.txt", "b");
        // b.txt was written after the listing of f was read; code 25 reads the folder again so
        // that it shows up.
        run(25);
        assertEquals("[sub, b.txt]", labels().toString());
        // Code 23 returns to the list of roots.
        run(23);
        assertTrue(browser.isAtRoot());
        assertTrue(labels().contains("f"));
    }

    /** Puts a test archive of src/test/resources/archive into the folder. */
    static void putArchive(String name) throws Exception {
        // Files.copy without options throws if the target exists, so each archive can be put only
        // once into a given dir.
        Files.copy(FileBrowserTest.class.getResourceAsStream("/archive/" + name), new File(dir, name).toPath());
    }

    private Object topPanel() throws Exception {
        Vector panels = Screens.panels(screen);
        // panels lists bottom first, so the last element is the top panel; the result is null when
        // nothing is pushed.
        return panels.isEmpty() ? null : panels.lastElement();
    }

    /** Answers the LCDUI form or text box on the display with OK (after filling it in). */
    private void ok(Displayable d) throws Exception {
        ((CommandListener) d).commandAction((Command) ViewerTest.get(d, "okCommand"), d);
        // Calls the displayable's command listener with its okCommand, as choosing OK would, then
        // waits until the main screen is back on the display.
        Screens.waitFor(screen);
    }

    static TextInputBox textBox(String text) throws Exception {
        // Waits up to 5 s for a TextInputBox and fills in the text; the caller still confirms it
        // with ok.
        TextInputBox box = (TextInputBox) Screens.waitFor(TextInputBox.class);
        box.setString(text);
        return box;
    }

    private void closeViewer(Displayable viewer) throws Exception {
        ((PointerCanvas) viewer).keyPressed('0');
        // Key '0' is sent to the viewer canvas; the test then waits until the main screen is back
        // and any tasks have ended.
        Screens.waitFor(screen);
        idle();
    }

    @Test
    public void opensFilesInTheirViewerAsTextAndAsHexAndShowsDetailsOfUnknownTypes() throws Exception {
        write("a.txt", "hello");
        write("b.xyz", "?");
        open("f");
        open("a.txt");
        // Fire on a.txt opens it in a TextView.
        closeViewer(Screens.waitFor(TextView.class));
        // Code 19 opens the focused file as hex in a HexViewCanvas.
        run(19);
        closeViewer(Screens.waitFor(HexViewCanvas.class));
        browser.focusByLabel("b.xyz");
        // Code 18 opens b.xyz as text; fire on the same file afterwards gives a StorageInfoForm
        // panel rather than a viewer.
        run(18);
        closeViewer(Screens.waitFor(TextView.class));
        press(Canvas.FIRE);
        assertTrue(topPanel() instanceof StorageInfoForm);
    }

    @Test
    public void opensAnArchiveBrowsesItViewsAnEntryAndExtractsMarkedEntries() throws Exception {
        putArchive("sample.zip");
        // The target folder out must exist before the browser can open it later in the test.
        new File(dir, "out").mkdir();
        open("f");
        open("sample.zip");
        // Opening the archive makes a ZipBrowser the selected page, while the FileBrowser reports
        // the archive as open.
        ZipBrowser zip = (ZipBrowser) screen.getSelectedItem();
        assertTrue(browser.isArchiveOpen());
        zip.focusByLabel("docs");
        press(Canvas.FIRE);
        assertEquals("[sub, readme.txt]", labels(zip).toString());
        zip.focusByLabel("readme.txt");
        press(Canvas.FIRE);
        closeViewer(Screens.waitFor(TextView.class));
        // Key '7' on the archive page pushes an ArchiveInfoForm; -6 dismisses it.
        screen.keyPressed('7');
        assertTrue(topPanel() instanceof ArchiveInfoForm);
        screen.keyPressed(-6);
        zip.onAction(90, 0, null); // mark all
        // Key '1' switches the selected page back to the file browser.
        screen.keyPressed('1');
        assertEquals(browser, screen.getSelectedItem());
        open("out");
        // Key '3' extracts the marked entries into the current folder out; the ExtractJobScreen
        // runs until it leaves a done message panel.
        screen.keyPressed('3');
        waitUntilNoPanel(ExtractJobScreen.class);
        assertEquals(Resources.getInstance().getString("gdbkpx", "done_message"), ViewerTest.get(topPanel(), "message"));
        screen.keyPressed(-6);
        // The expected contents come from ArchiveReaderTest.lines; notes.txt is compared by length
        // only, readme.txt by its full text.
        assertEquals(ArchiveReaderTest.lines("notes.txt", 50).length, new File(dir, "out/sub/notes.txt").length());
        assertEquals(new String(ArchiveReaderTest.lines("readme.txt", 200)), read("out/readme.txt"));
        assertEquals("[sub, readme.txt]", labels().toString());
        // Code 42 closes the archive and pushes a message panel that -6 dismisses.
        run(42);
        assertFalse(browser.isArchiveOpen());
        screen.keyPressed(-6); // its "closed" message
        putArchive("readme.txt.gz");
        // Code 22 leaves out for f, where the .gz file was put.
        run(22);
        open("readme.txt.gz");
        // A gzip file opens as an archive of one entry, named without the .gz suffix.
        assertEquals("[readme.txt]", labels((ZipBrowser) screen.getSelectedItem()).toString());
    }

    @Test
    public void extractsFromAnEncryptedZipWithItsPassword() throws Exception {
        putArchive("enc.zip");
        open("f");
        open("enc.zip");
        ZipBrowser zip = (ZipBrowser) screen.getSelectedItem();
        zip.onAction(81, 0, null); // the focused entry: docs
        // Code 41 extracts the marked entry; for this archive a TextInputBox asks for the password
        // first.
        run(41);
        ok(textBox("wrong"));
        waitUntilNoPanel(ExtractJobScreen.class);
        assertTrue(((String) ViewerTest.get(topPanel(), "message")).endsWith("Wrong password."));
        screen.keyPressed(-6);
        assertFalse(new File(dir, "docs").exists()); // neither the file nor its folder is made
        // The entry is marked again before retrying with the right password.
        zip.onAction(81, 0, null);
        run(41);
        ok(textBox("secret"));
        waitUntilNoPanel(ExtractJobScreen.class);
        assertEquals(new String(ArchiveReaderTest.lines("readme.txt", 200)), read("docs/readme.txt"));
    }

    /** The archive's entry names and sizes, read with java.util.zip. */
    private static String zipEntries(String name) throws Exception {
        // Lists entries in archive order as name=size pairs separated by spaces, for example
        // d/e/b.txt=2 a.txt=10; callers compare the whole string, so order matters.
        StringBuilder b = new StringBuilder();
        ZipFile zip = new ZipFile(new File(dir, name));
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
            b.append(e.getName()).append('=').append(e.getSize()).append(' ');
        }
        zip.close();
        return b.toString().trim();
    }

    @Test
    public void compressesMarkedItemsToZipJarNthTarThmAndAFileToGz() throws Exception {
        write("a.txt", "aaaaaaaaaa");
        write("d/e/b.txt", "bb"); // a folder in a folder
        open("f");
        browser.onAction(36, 0, null); // mark all
        // Code 40 opens a NewArchiveForm whose first field takes the zip name.
        browser.onAction(40, 0, null);
        Displayable form = Screens.waitFor(NewArchiveForm.class);
        ((TextField) ((Form) form).get(0)).setString("x.zip");
        ok(form);
        waitUntilNoPanel(ArchiveJobScreen.class);
        // The zip holds no separate folder entries, and the nested file comes first.
        assertEquals("d/e/b.txt=2 a.txt=10", zipEntries("x.zip"));
        // Codes 45 and 46 keep the form's default name; the checks below show they produce
        // File.jar and File.nth.
        for (int action : new int[] {45, 46}) {
            browser.onAction(36, 0, null); // the listing was read anew: mark again
            browser.onAction(action, 0, null);
            ok(Screens.waitFor(NewArchiveForm.class));
            waitUntilNoPanel(ArchiveJobScreen.class);
        }
        for (String name : new String[] {"File.jar", "File.nth"}) {
            // The regex lets further entries sit between the two files.
            assertTrue(zipEntries(name).matches("d/e/b.txt=2 .*a.txt=10"));
        }
        for (String name : new String[] {"x.tar", "x.thm"}) {
            browser.onAction(36, 0, null);
            // Code 43 makes a tar and 47 a thm, each named in a TextInputBox rather than in the
            // form.
            browser.onAction(name.endsWith("tar") ? 43 : 47, 0, null);
            ok(textBox(name));
            waitUntilNoPanel(ArchiveJobScreen.class);
            ArchiveReader tar = ArchiveReaderTest.reader((FileConnection) Connector.open("file:///f/" + name));
            assertEquals("b.txt", ArchiveReaderTest.names(tar.getFolder("d/e/").getFiles()));
            assertEquals("a", new String(ArchiveReaderTest.extract(tar, "", "a.txt", null), "UTF-8").substring(0, 1));
            tar.close();
        }
        browser.focusByLabel("a.txt");
        // Code 44 gzips the focused file on its own, adding .gz to its name, with no dialog.
        browser.onAction(44, 0, null);
        waitUntilNoPanel(ArchiveJobScreen.class);
        DataInputStream gz = new DataInputStream(new GZIPInputStream(new FileInputStream(new File(dir, "a.txt.gz"))));
        byte[] b = new byte[10];
        gz.readFully(b);
        // read returning -1 after readFully shows the gzip holds exactly the 10 bytes.
        assertEquals(-1, gz.read());
        assertEquals("aaaaaaaaaa", new String(b, "UTF-8"));
        gz.close();
        assertTrue(labels().containsAll(java.util.Arrays.asList("x.zip", "File.jar", "File.nth", "x.tar", "x.thm", "a.txt.gz")));
    }

    @Test
    public void compressesToAnEncryptedZipThatOpensWithItsPassword() throws Exception {
        write("a.txt", "secret text");
        open("f");
        browser.onAction(40, 0, null);
        // Field 0 takes the name and field 2 the password.
        Form form = (Form) Screens.waitFor(NewArchiveForm.class);
        ((TextField) form.get(0)).setString("e.zip");
        ((TextField) form.get(2)).setString("pw");
        ok(form);
        waitUntilNoPanel(ArchiveJobScreen.class);
        ArchiveReader zip = ArchiveReaderTest.reader((FileConnection) Connector.open("file:///f/e.zip"));
        // needsPassword shows the entries are encrypted; extracting with pw gives the text back.
        assertTrue(zip.needsPassword());
        assertEquals("secret text", new String(ArchiveReaderTest.extract(zip, "", "a.txt", "pw"), "UTF-8"));
        zip.close();
    }

    @Test
    public void makesAFolderRenamesAndDeletesRecursivelyAfterConfirmation() throws Exception {
        write("a.txt", "a");
        write("d/e/b.txt", "b");
        open("f");
        // Code 26 makes a folder with the name typed into the TextInputBox.
        run(26);
        ok(textBox("new"));
        assertTrue(new File(dir, "new").isDirectory());
        browser.focusByLabel("a.txt");
        // Code 30 renames the focused item to the typed name.
        run(30);
        ok(textBox("c.txt"));
        assertEquals("a", read("c.txt"));
        assertTrue(labels().contains("c.txt"));
        browser.focusByLabel("d");
        screen.keyPressed(-8); // clear key
        screen.keyPressed(-7); // No
        idle();
        // Answering No leaves d in place.
        assertTrue(new File(dir, "d").exists());
        screen.keyPressed(-8);
        screen.keyPressed(-6); // Yes
        idle();
        // Yes deletes d together with its subfolder e and the file b.txt.
        assertFalse(new File(dir, "d").exists());
        assertEquals("[new, c.txt]", labels().toString());
    }

    @Test
    public void compressionCanBeCancelled() throws Exception {
        // 4 << 20 is 4 MiB of random bytes from a fixed seed, a large incompressible input for the
        // compression job while Cancel is pressed.
        byte[] noise = new byte[4 << 20];
        new java.util.Random(1).nextBytes(noise);
        Files.write(new File(dir, "big.bin").toPath(), noise);
        open("f");
        browser.onAction(40, 0, null);
        ok(Screens.waitFor(NewArchiveForm.class));
        // The job screen is already pushed once the form is confirmed.
        assertTrue(topPanel() instanceof ArchiveJobScreen);
        screen.keyPressed(-7); // its button: Cancel
        screen.keyPressed(-6); // Yes
        waitUntilNoPanel(ArchiveJobScreen.class);
        // A confirmed Cancel ends the job with the abort message instead of the done message.
        assertEquals(Resources.getInstance().getString("gdbkpc", "abort_message"), ViewerTest.get(topPanel(), "message"));
    }

    /** Waits until the paste task waits for the answer to its name clash dialog, then answers with the soft key. */
    private void answerClash(int softKey) throws Exception {
        // Polls every 5 ms for up to 10 s. Both conditions must hold, so the key is sent only once
        // the dialog is on top and the paste thread is blocked waiting for it.
        long end = System.currentTimeMillis() + 10000;
        while (!(topPanel() instanceof CheckBoxItem) || !pasteWaits()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        screen.keyPressed(softKey);
        idle();
    }

    private static boolean pasteWaits() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] s = e.getValue();
            // A thread qualifies when it is a FileActionThread whose top frame is wait and some
            // deeper frame's method name starts with copy; for any other thread the loop condition
            // fails at once.
            for (int i = 1; e.getKey() instanceof FileActionThread && i < s.length && s[0].getMethodName().equals("wait"); i++) {
                if (s[i].getMethodName().startsWith("copy")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void copiesAndMovesThroughTheClipboardAskingOnANameClash() throws Exception {
        write("a.txt", "new");
        write("d/b.txt", "b");
        write("sub/a.txt", "old");
        open("f");
        browser.focusByLabel("a.txt");
        screen.keyPressed('1'); // copy
        open("sub");
        // Pasting into sub clashes with its own a.txt.
        screen.keyPressed('3'); // paste
        answerClash(-6); // Rename
        assertEquals("new", read("sub/a (copy).txt"));
        assertEquals("old", read("sub/a.txt"));
        run(22);
        browser.focusByLabel("a.txt");
        run(32); // cut
        open("sub");
        screen.keyPressed('3');
        answerClash(-7); // Overwrite
        assertEquals("new", read("sub/a.txt"));
        // The move replaced sub/a.txt and removed the source.
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(TransferState.getInstance().isEmpty());
        run(22);
        browser.focusByLabel("d");
        screen.keyPressed('1');
        screen.keyPressed('3'); // into its own folder: a copy with the suffix
        idle();
        // The pasted folder carries the suffix on its own name and keeps b.txt inside.
        assertEquals("b", read("d (copy)/b.txt"));
        assertTrue(labels().contains("d (copy)"));
    }

    @Test
    public void showsItemAndMemoryDetailsAndChangesTheWriteAttribute() throws Exception {
        write("a.txt", "12345");
        open("f");
        browser.focusByLabel("a.txt");
        // Key '7' pushes a details panel whose values array holds the name at 1, the size at 3 and
        // the write state at 7.
        screen.keyPressed('7');
        String[] values = (String[]) ViewerTest.get(topPanel(), "values");
        assertEquals("a.txt", values[1]);
        assertEquals("5", values[3]);
        assertEquals(Resources.getInstance().getString("common", "allowed"), values[7]);
        screen.keyPressed(-6);
        // Code 29 shows memory details: values 0 is the path ending in /f/, and values 1 is the
        // formatted total space of the host folder.
        run(29);
        values = (String[]) ViewerTest.get(topPanel(), "values");
        assertTrue(values[0].endsWith("/f/"));
        assertEquals(MiscUtils.formatSize(dir.getTotalSpace()), values[1]);
        screen.keyPressed(-6);
        // Key '9' opens the PermissionsForm; down then fire unticks its second item, Write, and -6
        // saves.
        screen.keyPressed('9');
        assertTrue(topPanel() instanceof PermissionsForm);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // untick Write
        screen.keyPressed(-6); // Save
        // The change shows on the host file as a cleared owner-write POSIX bit.
        assertFalse(Files.getPosixFilePermissions(new File(dir, "a.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void searchesByNameTypeAndSizeAndGoesToAFoundItemsFolder() throws Exception {
        write("a/notes.txt", "n");
        write("a/b/notes.png", "p");
        // 3000 NUL chars give 3000 bytes in UTF-8, above the 2 KB minimum used later, while the
        // other files are one byte each.
        write("a/b/big notes.txt", new String(new char[3000]));
        write("a/b/other.txt", "o");
        open("f");
        // Code 20 opens the SearchForm; its field 0 holds the name text.
        run(20);
        Form form = (Form) Screens.waitFor(SearchForm.class);
        ((TextField) form.get(0)).setString("notes");
        ok(form);
        idle(); // the task that starts the search
        waitUntilNoPanel(FileScanner.class);
        // hasCurrent is true while the browser shows search results; it turns false again after
        // code 24.
        assertTrue(browser.hasCurrent());
        // The TreeSet sorts the labels, so the order in which the scan found them does not matter;
        // other.txt is left out because its name lacks notes.
        assertEquals("[big notes.txt, notes.png, notes.txt]", new java.util.TreeSet<String>(labels()).toString());
        // Compares the screen's pixels with a fresh repaint after the search panel has gone.
        Screens.assertShowsWhatItHolds(screen);
        run(20); // no search from the results
        // Code 22 leaves the results, and 20 then opens the form again.
        run(22);
        run(20);
        // This time a minimum of 2 KB and an unticked second choice leave out notes.png and the
        // one-byte notes.txt.
        form = (Form) Screens.waitFor(SearchForm.class);
        ((TextField) form.get(2)).setString("2"); // at least 2 KB
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, false); // no images
        ok(form);
        idle(); // the task that starts the search
        waitUntilNoPanel(FileScanner.class);
        assertEquals("[big notes.txt]", labels().toString());
        // Code 24 goes to the focused result's folder and focuses the item there.
        run(24);
        assertFalse(browser.hasCurrent());
        assertEquals("/f/a/b/", browser.getPath().toString());
        assertEquals("big notes.txt", browser.getLabel(browser.getFocusIndex()));
    }

    @Test
    public void marksOneAllNoneAndInverts() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        write("c.txt", "c");
        open("f");
        browser.setFocusIndex(0);
        // Code 35 toggles the mark on the focused item 0.
        run(35);
        assertEquals(1, browser.getSelectedIndexes().length);
        assertTrue(browser.isSelected(0));
        // Code 38 inverts every mark, so 1 of 3 marked becomes 2.
        run(38);
        assertFalse(browser.isSelected(0));
        assertEquals(2, browser.getSelectedIndexes().length);
        // Code 36 marks all and 37 clears every mark.
        run(36);
        assertEquals(3, browser.getSelectedIndexes().length);
        run(37);
        assertFalse(browser.isSelected(0) || browser.isSelected(1) || browser.isSelected(2));
    }

    @Test(timeout = 10000)
    public void anUpdateWaitsUntilTheOneRunningHasEnded() throws Exception {
        browser.beginUpdate(); // a running update, as a copy task's
        final boolean[] entered = {false};
        // The waiter must block in beginUpdate until the update already running has ended.
        Thread waiter = new Thread() {
            public void run() {
                browser.beginUpdate();
                entered[0] = true;
                browser.endUpdate();
            }
        };
        waiter.start();
        // WAITING shows the waiter is blocked in a wait inside beginUpdate.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        synchronized (ViewerTest.get(browser, "lock")) { // it ends and a third begins before the waiter wakes
            browser.endUpdate();
            // Holding the browser's lock keeps the waiter from running between endUpdate and the
            // next beginUpdate, so when it wakes it finds an update running again and must keep
            // waiting.
            browser.beginUpdate();
        }
        // 300 ms gives a wrongly woken waiter time to enter; entered must stay false.
        waiter.join(300);
        assertFalse(entered[0]);
        browser.endUpdate();
        waiter.join();
        assertTrue(entered[0]);
    }

    @Test
    public void focusMovedBelowAListOfWholeRowsLandsOnItsLastRow() throws Exception {
        int height = screen.getListHeight();
        SelectionList list = new SelectionList(screen, false, height / 3 - 2, height % 3); // three rows fill it
        for (int i = 0; i < 5; i++) {
            list.addItem("item " + i, null, null);
        }
        // Focusing item 4 of 5 with three rows visible scrolls so that items 2 to 4 show, making
        // topIndex 2.
        list.setFocusIndex(4);
        assertEquals(2, ViewerTest.intOf(list, "topIndex"));
    }

    /**
     * Collects the labels of every item in list order.
     */
    private static List<String> labels(SelectionList list) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.getItemCount(); i++) {
            l.add(list.getLabel(i));
        }
        return l;
    }

    /** Waits until no panel of the type is on the screen any more. */
    private void waitUntilNoPanel(Class type) throws Exception {
        // Polls every 20 ms for up to 10 s; toArray copies the Vector, so a task thread popping a
        // panel during the scan does not disturb the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            boolean found = false;
            for (Object p : Screens.panels(screen).toArray()) {
                found |= type.isInstance(p);
            }
            if (!found) {
                // Once the panel is gone, idle joins the task threads still running.
                idle();
                return;
            }
            assertTrue("still shown: " + type, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
