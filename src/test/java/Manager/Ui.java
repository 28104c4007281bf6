package Manager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import host.Emulator;

/** Drives a Manager_2 made in the emulator through its own command handler, as its screens would. */
final class Ui {
    final MIDlet app;

    Ui() {
        this(null);
    }

    /** A Manager_2 from loader (null: the test's own), past the start-up message about icons.ini. */
    Ui(ClassLoader loader) {
        Emulator.start();
        System.setProperty("microedition.locale", "en-US");
        try {
            // With a separate class loader, the Manager_2 class and its static fields are new
            // copies, apart from the test's own.
            app = (MIDlet) (loader == null ? Manager_2.class : loader.loadClass("Manager.Manager_2")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (state() == 23) { // on the system class loader, Class.getResourceAsStream finds no /icons.ini
            assertEquals("Message|Cannot load icons.ini", text());
            command(0);
        }
    }

    /** Forgets the settings and bookmarks that an earlier Manager_2 kept. */
    static void forget() {
        Emulator.start();
        try {
            // The store may not exist yet. That failure is ignored, since the goal is only that no
            // store is left.
            javax.microedition.rms.RecordStore.deleteRecordStore("btfilemanager");
        } catch (Exception e) {
        }
    }

    Object get(String name) {
        return get(app, name);
    }

    static Object get(Object o, String name) {
        try {
            // getDeclaredField only finds fields declared on the object's own class, never
            // inherited ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen shown, once the screen changes asked for so far are done. */
    Displayable current() {
        // callSerially runs after the screen changes already queued on the event thread. Waiting
        // for it makes getCurrent show them. After 5 seconds, whatever screen is current is
        // returned.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return Display.getDisplay(app).getCurrent();
    }

    /** Gives command number i of the program to the current screen, and waits for its task to end. */
    Ui command(int i) {
        return send(i).idle();
    }

    /**
     * Does not wait, so a test can look at a screen while its task still runs.
     */
    Ui send(int i) {
        ((CommandListener) app).commandAction(((Command[]) get("commands"))[i], current());
        return this;
    }

    /** Picks item i of the current list. */
    Ui select(int i) {
        return press(i).idle();
    }

    Ui press(int i) {
        ((CommandListener) app).commandAction(List.SELECT_COMMAND, focus(i));
        return this;
    }

    Ui select(String name) {
        return select(indexOf(name));
    }

    /** Moves the current list's cursor to item i. */
    List focus(int i) {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        return list;
    }

    Ui focus(String name) {
        focus(indexOf(name));
        return this;
    }

    int indexOf(String name) {
        String[] items = items();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + list());
    }

    /** Types text into the name field of the current form. */
    Ui type(String text) {
        ((TextField) get("nameField")).setString(text);
        return this;
    }

    Ui idle() {
        // Polls up to 600 times every 20 ms, about 12 seconds. It needs two idle readings 20 ms
        // apart, so a pause between two chained tasks is not mistaken for the end.
        for (int i = 0; i < 600; i++) {
            sleep(20);
            if (!((Boolean) get("busy")).booleanValue()) {
                sleep(20);
                if (!((Boolean) get("busy")).booleanValue()) {
                    return this;
                }
            }
        }
        throw new AssertionError("still busy");
    }

    int state() {
        return ((Integer) get("screenState")).intValue();
    }

    void expect(int screenState) {
        // Waits at least about 5 seconds, at 1 ms a try, before asserting.
        for (int i = 0; i < 5000 && state() != screenState; i++) {
            sleep(1);
        }
        assertEquals(screenState, state());
    }

    String[] items() {
        List list = (List) current();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** The current list as "title:item,item", or the current form's text. */
    String list() {
        if (current() instanceof Form) {
            return text();
        }
        return current().getTitle() + ":" + String.join(",", items());
    }

    /** The current file list as "title:item,item" in name order (the program keeps the file system's). */
    String files() {
        String[] items = items();
        java.util.Arrays.sort(items);
        return current().getTitle() + ":" + String.join(",", items);
    }

    /** The names of the marked files. */
    String marked() {
        boolean[] flags = (boolean[]) get("selectedFlags");
        int start = ((Integer) get("fileStartIndex")).intValue();
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                // Flag i belongs to list item start + i, because the file items begin at
                // fileStartIndex.
                names.add(items()[start + i]);
            }
        }
        java.util.Collections.sort(names);
        return names.toString();
    }

    /** The current form as "title|text|text". */
    String text() {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder(form.getTitle());
        for (int i = 0; i < form.size(); i++) {
            // Only StringItems count; other form items, such as text fields, are left out.
            if (form.get(i) instanceof StringItem) {
                text.append('|').append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    static File write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        for (int i = 0; i < size; i++) {
            // Only the low 8 bits are written, and the content depends on the size. For example,
            // size 3 gives the bytes 3, 10, 17.
            out.write(i * 7 + size);
        }
        out.close();
        return f;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
