/*
 * These tests start MIDLET_Main in an in-process emulator and drive its start-up. A one-time setup
 * starts the emulated Bluetooth stack and the file roots. Each test then sets or clears
 * ConfigStore entries, calls startApp and waits on Screens for the screen it expects. The password
 * test stores the CRC-32 of the right password and answers the prompt through the box's private OK
 * command. The factory test reloads the app's classes in a fresh loader that hides whole API
 * packages, so static state such as ServiceRegistry's factory starts empty on every run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import host.Emulator;

/**
 * MIDLET_Main from its start: the first-run language chooser, the main screen each factory gives for the APIs the
 * phone has, and the start-up password.
 */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        // The emulated stack reads its settings from the file named by this property, so the file
        // must be written before the stack starts; a deviceInquiryDuration of 1 keeps device
        // inquiries short.
        File config = new File("target/bluecove.emulator.properties");
        Files.write(config.toPath(), "deviceInquiryDuration=1\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // Emulated stacks are kept per thread, so the current thread's stack is made the default
        // for every thread, including the app's event and worker threads.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Emulator.start();
        // An empty file under root "m" makes sure that root exists, so the first test can find it
        // in the root listing.
        new FileOutputStream(new File(Emulator.root("m"), "hello.txt")).close();
    }

    @Test
    public void firstStartChoosesTheLanguageThenShowsFilesAndDevices() throws Exception {
        // With no saved language, startApp shows the first-run LanguageGrid instead of the main
        // screen.
        ConfigStore.remove("language");
        new MIDLET_Main().startApp();
        LanguageGrid grid = (LanguageGrid) Screens.waitFor(LanguageGrid.class);
        // FIRE picks the highlighted cell; the last assertion expects this to save "en".
        grid.keyPressed(grid.getKeyCode(Canvas.FIRE));
        FileAndBluetoothPages main = (FileAndBluetoothPages) Screens.waitFor(FileAndBluetoothPages.class);
        LocalBrowser files = (LocalBrowser) main.getSelectedItem();
        // The file list fills on another thread, so the test polls for up to five seconds before
        // it checks the labels.
        long end = System.currentTimeMillis() + 5000;
        while (files.getItemCount() == 0 && System.currentTimeMillis() < end) { // the first listing: the roots
            Thread.sleep(10);
        }
        assertTrue(BluetoothTest.labels(files).contains("m"));
        // Page 1 of the main screen is the Bluetooth device list.
        main.selectItem(1);
        assertTrue(main.getSelectedItem() instanceof FtpDeviceListScreen);
        assertEquals("en", Resources.getSavedLanguage());
    }

    @Test
    public void passwordLetsInOrCloses() throws Exception {
        Resources.getInstance().loadLanguage("en");
        // The app stores a CRC-32 of the UTF-8 password rather than the text, so the prompt
        // accepts "1234" only if it hashes the typed text the same way.
        Crc32 crc = new Crc32();
        crc.update("1234".getBytes("UTF-8"));
        ConfigStore.putLong("password", crc.getValue());
        try {
            MIDLET_Main app = new MIDLET_Main();
            app.startApp();
            answer("1234");
            Screens.waitFor(FileAndBluetoothPages.class);
            assertFalse(destroyed(app));

            app = new MIDLET_Main();
            app.startApp();
            // A wrong answer destroys the MIDlet, but only once the OK command has run on the
            // event thread, so the test polls the flag.
            answer("123");
            long end = System.currentTimeMillis() + 5000;
            while (!destroyed(app) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(destroyed(app));
        } finally {
            // The password is removed even on failure, so later tests start without the prompt.
            ConfigStore.remove("password");
        }
    }

    @Test
    public void eachPhoneGetsTheScreenOfItsApis() throws Exception {
        Resources.getInstance().loadLanguage("en");
        // Each expected string lists the factory, the main screen and pages 0 and 1, in the order
        // startWithout returns them.
        assertEquals("FileOnlyPageFactory FileOnlyPages FileBrowser TextItem", startWithout("javax.bluetooth."));
        assertEquals("BluetoothOnlyPageFactory BluetoothOnlyPages TextItem FtpDeviceListScreen",
                startWithout("javax.microedition.io.file."));
        assertEquals("NoApiPageFactory NoApiMainScreen TextItem TextItem",
                startWithout("javax.bluetooth.", "javax.microedition.io.file."));
    }

    @Test
    public void logoScalingTakesImagesOnePixelHighOrWide() {
        int[] red = {0xFFFF0000, 0xFFFF0000, 0xFFFF0000};
        // A 3×1 and a 1×3 image are each scaled to 6×6, and all 36 pixels must come out opaque
        // red.
        for (int[] size : new int[][] {{3, 1}, {1, 3}}) {
            Image scaled = MiscUtils.scaleImage(Image.createRGBImage(red, size[0], size[1], false), 6, 6, 0);
            int[] pixels = new int[36];
            scaled.getRGB(pixels, 0, 6, 0, 0, 6, 6);
            for (int p : pixels) {
                assertEquals(0xFFFF0000, p);
            }
        }
    }

    /** Types the password into the start-up box and presses OK. */
    private static void answer(String password) throws Exception {
        final TextInputBox box = (TextInputBox) Screens.waitFor(TextInputBox.class);
        box.setString(password);
        // okCommand is private, so it is read by reflection to press the very command the box
        // listens for.
        Field field = TextInputBox.class.getDeclaredField("okCommand");
        field.setAccessible(true);
        final Command ok = (Command) field.get(box);
        // answer returns before this runs, so callers wait on Screens or poll for the outcome.
        ScreenManager.getDisplay().callSerially(new Runnable() { // on the event thread, as commands come
            public void run() {
                box.commandAction(ok, box);
            }
        });
    }

    private static boolean destroyed(MIDlet app) throws Exception {
        // This reads the MIDlet implementation's private destroyed flag and fails with
        // NoSuchFieldException if that field is absent.
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(app);
    }

    /**
     * Starts MIDLET_Main anew, as on a phone where the packages hidden are missing.
     *
     * @return the simple names of the factory, the main screen and its two pages
     */
    private static String startWithout(final String... hidden) throws Exception {
        ClassLoader phone = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()},
                StartTest.class.getClassLoader()) {
            // Hidden packages throw as they would on a phone without them. Other classes outside
            // "unnamed." come from the parent, so the emulator and MIDlet classes stay shared. App
            // classes are defined again from target/classes, which gives each loader its own
            // copies and statics.
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (String prefix : hidden) {
                    if (name.startsWith(prefix)) {
                        throw new ClassNotFoundException(name);
                    }
                }
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                // Returning the class this loader already defined avoids defining it twice, which
                // would throw a LinkageError.
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };
        // The cast works because MIDlet itself comes from the parent loader.
        MIDlet app = (MIDlet) phone.loadClass("unnamed.MIDLET_Main").newInstance();
        app.getClass().getMethod("startApp").invoke(app);
        // These classes differ from the test's own copies of the same names, so they can only be
        // used by reflection.
        Class<?> screens = phone.loadClass("unnamed.ScreenManager");
        Class<?> registry = phone.loadClass("unnamed.ServiceRegistry");
        Field factory = registry.getDeclaredField("factory");
        factory.setAccessible(true);
        Class<?> canvas = phone.loadClass("unnamed.BaseCanvas");
        long end = System.currentTimeMillis() + 5000;
        Object main;
        // The test waits until a BaseCanvas from this loader is current and fails after five
        // seconds.
        while (!canvas.isInstance(main = screens.getMethod("getCurrent").invoke(null))) {
            assertTrue("no main screen", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        String pages = "";
        for (int i = 0; i < 2; i++) {
            canvas.getMethod("selectItem", int.class).invoke(main, i);
            pages += " " + canvas.getMethod("getSelectedItem").invoke(main).getClass().getSimpleName();
        }
        // factory is static, so it is read with a null instance.
        return factory.get(null).getClass().getSimpleName() + " " + main.getClass().getSimpleName() + pages;
    }
}
