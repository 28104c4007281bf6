/*
 * UI tests of the file manager on the JSR-75 store, run through the Ui helper against a folder
 * tree under the emulator root m. Each test rebuilds the same tree, so file sizes and list orders
 * are known in advance. Command numbers are the app's own. As the assertions show, 7 confirms and
 * 8 declines, 1 goes back, and 12 both starts a copy and pastes. state() reads the app's screen
 * number.
 */
package Manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import host.Emulator;

/** Manager_2's local jobs on JSR-75, root file:///m/ = m/{docs/{sub/, a.txt, b.log}, top.txt}. */
public class ManagerLocalTest {
    File m;
    Ui ui;

    @Before
    public void tree() throws Exception {
        m = Emulator.root("m");
        new File(m, "docs/sub").mkdirs();
        // The sizes are used below: 2000 bytes shows as 1,95 kB, and 10 bytes against a 1-byte
        // copy tells a copied a.txt from an old one.
        Ui.write(new File(m, "docs/a.txt"), 10);
        Ui.write(new File(m, "docs/b.log"), 2000);
        Ui.write(new File(m, "top.txt"), 3);
        Ui.forget();
        ui = new Ui();
    }

    /** Opens Phone, then m, then the path's folders. */
    void open(String... folders) {
        ui.select("Phone").select("m");
        for (String folder : folders) {
            ui.select(folder);
        }
    }

    @Test
    public void startsOnTheJsr75FileApiWithTheMainMenu() {
        assertTrue(ui.get("fileAccess") instanceof Jsr75FileStore);
        // The app starts on the main menu, titled with the app's name and holding the two
        // storages.
        assertEquals("BT File Manager:Phone,Bluetooth", ui.list());
    }

    @Test
    public void startsInEnglishOnAPhoneWithoutALocale() {
        Ui.forget();
        System.clearProperty("microedition.locale");
        assertEquals(0, Ui.get(new Manager_2(), "languageIndex"));
    }

    @Test
    public void opensFoldersAndGoesUp() {
        open("docs");
        // Entries come in name order with folders not put first, as sub follows the files; ".."
        // heads the list.
        assertEquals("Phone:..,a.txt,b.log,sub", ui.files());
        ui.select("..");
        assertEquals("Phone:..,docs,top.txt", ui.files());
        // Index 1 is docs in "..,docs,top.txt", the folder just left.
        assertEquals(1, ((List) ui.current()).getSelectedIndex()); // the folder just left
        ui.command(1).command(1); // Back to the roots, then to the main menu
        assertEquals(1, ui.state());
    }

    @Test
    public void marksFiles() {
        open("docs");
        ui.select("b.log");
        assertEquals("[b.log]", ui.marked());
        // Command 10 marks every file but not the folder sub.
        ui.command(10);
        assertEquals("[a.txt, b.log]", ui.marked());
        ui.command(19);
        assertEquals("[]", ui.marked());
        ui.focus("a.txt").command(9);
        assertEquals("[a.txt]", ui.marked());
        ui.select("sub"); // a folder opens, it is not marked
        assertEquals("Phone:..", ui.files());
    }

    @Test
    public void makesANewFolderAndChecksItsName() {
        open();
        ui.command(5).type("a/b").command(0);
        // A '/' in the name is refused with a message. "DOCS" then clashes with docs, so names are
        // compared ignoring case.
        assertTrue(ui.text().startsWith("Message|Name must not contain"));
        ui.command(0).type("DOCS").command(0);
        assertEquals("Message|Name already exists", ui.text());
        ui.command(0).type("new").command(0);
        // The new folder takes its place in name order and exists on disk.
        assertEquals("Phone:..,docs,new,top.txt", ui.files());
        assertTrue(new File(m, "new").isDirectory());
    }

    @Test
    public void renamesAFile() {
        open();
        ui.focus("top.txt").command(11).type("renamed.txt").command(0);
        assertEquals("Phone:..,docs,renamed.txt", ui.files());
        assertTrue(new File(m, "renamed.txt").isFile());
    }

    @Test
    public void showsProperties() {
        open("docs");
        ui.focus("b.log").command(2);
        String text = ui.text();
        // 2000 / 1024 = 1.953, shown with a decimal comma as 1,95 kB; the location joins the
        // storage and folders with backslashes.
        assertTrue(text, text.startsWith("Properties|Name:\nb.log\nType:\nFile\nSize:\n1,95 kB\nModified:\n"));
        assertTrue(text, text.endsWith("Location:\nPhone\\m\\docs\n"));
        ui.command(1).focus("sub").command(2);
        // A folder is shown with size 0 B.
        assertTrue(ui.text(), ui.text().contains("Type:\nFolder\nSize:\n0 B"));
    }

    @Test
    public void deletesAFolderWithItsContents() {
        open();
        ui.focus("docs").command(6);
        assertEquals("Confirm|Delete folder?", ui.text());
        ui.command(7);
        assertEquals("Phone:..,top.txt", ui.files());
        assertFalse(new File(m, "docs").exists());
    }

    @Test
    public void stopsADelete() throws Exception {
        // 400 files make the delete last long enough to be stopped part-way.
        for (int i = 0; i < 400; i++) {
            new File(m, "many/" + i).getParentFile().mkdirs();
            new File(m, "many/" + i).createNewFile();
        }
        open("many");
        ui.command(10).command(6);
        assertEquals("Confirm|Delete marked files?", ui.text());
        // The job reaches state 14 before command 4 stops it. It ends in state 13 with some files
        // deleted: 1 to 399 files stay, and the list shows each of them plus "..".
        ui.send(7).expect(14);
        ui.command(4);
        assertEquals(13, ui.state());
        int left = new File(m, "many").list().length;
        assertTrue(left > 0 && left < 400);
        assertEquals(left + 1, ui.items().length);
    }

    @Test
    public void copiesAFileOverAnother() throws Exception {
        Ui.write(new File(m, "a.txt"), 1);
        open("docs");
        ui.select("a.txt").command(12);
        assertEquals("Paste: choose destination:Phone,Bluetooth", ui.list());
        ui.select("Phone").select("m").command(12);
        // The existing 1-byte m/a.txt triggers the overwrite question.
        assertEquals("Confirm|Overwrite? \na.txt", ui.text());
        ui.command(7);
        assertEquals("Phone:..,a.txt,b.log,sub", ui.files()); // back in the list copied from
        assertArrayEquals(Files.readAllBytes(new File(m, "docs/a.txt").toPath()),
                Files.readAllBytes(new File(m, "a.txt").toPath()));
        // The progress gauge keeps the name of the last file copied.
        assertEquals("a.txt", ((Gauge) ui.get("progressGauge")).getLabel());
    }

    @Test
    public void endsThePasteWhenNotOverwritingTheOnlyFile() throws Exception {
        Ui.write(new File(m, "a.txt"), 1);
        open("docs");
        ui.select("a.txt").command(12).select("Phone").select("m").command(12);
        assertEquals("Confirm|Overwrite? \na.txt", ui.text());
        // Declining the only file ends the paste at once, and the 1-byte file stays.
        ui.command(8);
        assertEquals("Phone:..,a.txt,b.log,sub", ui.files()); // back in the list copied from
        assertEquals(1, new File(m, "a.txt").length());
    }

    @Test
    public void movesFilesSkippingTheExistingOnes() throws Exception {
        Ui.write(new File(m, "a.txt"), 1);
        open("docs");
        ui.command(10).command(15);
        assertEquals("Move: choose destination:Phone,Bluetooth", ui.list());
        // After the paste, command 25 keeps the existing names. a.txt stays at 1 byte in m and
        // stays in docs, while b.log moves.
        ui.select("Phone").select("m").command(12).command(25);
        assertEquals("Phone:..,a.txt,sub", ui.files());
        assertEquals(1, new File(m, "a.txt").length());
        assertEquals(2000, new File(m, "b.log").length());
        assertFalse(new File(m, "docs/b.log").exists());
    }

    @Test
    public void copiesAFolderWithItsContents() {
        new File(m, "to").mkdir();
        open();
        ui.focus("docs").command(12).select("Phone").select("m").select("to").command(12);
        assertEquals("Phone:..,docs,to,top.txt", ui.files());
        assertEquals(2000, new File(m, "to/docs/b.log").length());
        assertTrue(new File(m, "to/docs/sub").isDirectory());
    }

    @Test
    public void setsLanguageAndTime() {
        ui.command(17);
        assertEquals("Settings:Language,Browsing,Connection,Time", ui.list());
        ui.select(0);
        // The language list has 14 entries.
        assertEquals(14, ui.items().length);
        ui.focus(4);
        // 700 ms is longer than the 500 ms poll, so the focused entry is taken as chosen.
        Ui.sleep(700); // the language list is polled every 500 ms
        ui.idle().expect(5);
        assertEquals(4, ui.get("languageIndex"));
        int before = (Integer) ui.get("timeZoneOffset");
        ui.command(1).select(3);
        List times = (List) ui.current(); // the times of day in half hours, the current one picked
        // The list has 48 half hours, so moving two (one hour) forward below index 46 and back
        // otherwise stays within 0..47. Index 10 becomes 12, and the offset grows by 2 × 1,800,000
        // = 3,600,000 ms.
        int shift = times.getSelectedIndex() < 46 ? 2 : -2;
        times.setSelectedIndex(times.getSelectedIndex() + shift, true);
        ui.command(1);
        assertEquals(before + shift * 1800000, ui.get("timeZoneOffset"));
    }

    @Test
    public void picksTheLocalTimeOnAnotherDayThanUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Before noon UTC the phone's zone is 12 h behind, after noon 12 h ahead, so the local
        // date is another day than the UTC date.
        boolean am = System.currentTimeMillis() % 86400000 < 43200000; // UTC
        TimeZone.setDefault(TimeZone.getTimeZone(am ? "GMT-12:00" : "GMT+12:00")); // the phone's zone
        try {
            Ui.forget();
            ui = new Ui();
            int offset = (Integer) ui.get("timeZoneOffset") / 1000;
            ui.command(17).select(3);
            int utc = (Integer) ui.get("selectedIndex"); // seconds of the day, as the list was made
            // Adding 86400 keeps the sum non-negative when the offset is negative. UTC 08:00
            // (28800) with -43200 gives 72000, which is index 40, 20:00.
            assertEquals((utc + offset + 86400) % 86400 / 1800, ((List) ui.current()).getSelectedIndex());
            ui.command(1);
            int kept = (Integer) ui.get("timeZoneOffset") / 1000; // +12 h stands for -12 h too
            // The kept offset is folded into (-12 h, +12 h] and equals the zone's offset modulo
            // one day.
            assertTrue(kept > -43200 && kept <= 43200 && (kept - offset) % 86400 == 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void setsBrowsingAndConnectionWhichExitSaves() {
        ui.command(17).select(1);
        ((ChoiceGroup) ui.get("optionGroup")).setSelectedIndex(1, true); // Back command only
        ((ChoiceGroup) ui.get("optionGroup2")).setSelectedIndex(1, true); // sizes in bytes
        ui.command(1).select(2);
        ((ChoiceGroup) ui.get("optionGroup")).setSelectedIndex(1, true); // do not stay connected
        ((ChoiceGroup) ui.get("optionGroup2")).setSelectedIndex(0, true); // 512 B
        ui.command(1).command(1);
        open("docs");
        // Browsing with the back command only drops the ".." entry.
        assertEquals("Phone:a.txt,b.log,sub", ui.files());
        ui.focus("b.log").command(2);
        // With sizes in bytes, 2000 is shown as "2 000 B", grouped with a space.
        assertTrue(ui.text().contains("Size:\n2 000 B"));
        ui.command(1).command(3);
        assertEquals("Confirm|Exit the application?", ui.text());
        ui.command(7);
        // A new Ui reads the settings saved on exit.
        Ui next = new Ui();
        assertEquals(1, next.get("browseMode"));
        assertEquals(false, next.get("stayConnected"));
        assertEquals(0, next.get("blockSizeIndex"));
        assertEquals(false, next.get("humanReadableSize"));
    }

    @Test
    public void showsAbout() {
        ui.command(18);
        assertEquals("About|Author:\nExample Author\nE-mail:\nauthor@mail.example\nWeb:\nhttp://www.app.example\n"
                + "Version:\n1.3.2\n", ui.text());
        // Back from About returns to the main menu, state 1.
        ui.command(1);
        assertEquals(1, ui.state());
    }
}
