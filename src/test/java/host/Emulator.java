package host;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test harness: starts MicroEmulator headless once per test JVM (RMS in memory, JSR-75 over a folder of
 * target/), so that lcdui screens, images, fonts, RMS, file connections and MMAPI work inside a test.
 * Screens are then built as the program builds them and driven through their own key and action handlers.
 */
public final class Emulator extends MIDlet {
    private static final Object LOCK = new Object();
    private static Emulator instance;

    protected void startApp() {
        synchronized (LOCK) {
            instance = this;
            LOCK.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** The running host MIDlet; the emulator is started on the first call. */
    public static MIDlet start() {
        synchronized (LOCK) {
            if (instance == null) {
                // Set before the emulator starts, since its JSR-75 folders live under user.home
                // and root() reads the same property.
                System.setProperty("user.home", new File("target/emu-home").getAbsolutePath());
                new Thread(new Runnable() {
                    public void run() {
                        // The emulator runs on its own thread; this thread only waits for startApp
                        // to publish the host MIDlet.
                        Headless.main(new String[] {"--usesystemclassloader", "--impl",
                                "org.microemu.cldc.file.FileSystem", Emulator.class.getName()});
                    }
                }).start();
            }
            // A loop rather than a single wait, to cope with spurious wakeups and to catch a
            // startApp that ran before the wait.
            while (instance == null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return instance;
        }
    }

    /** An empty JSR-75 root folder named name ("file:///name/"), made anew. */
    public static File root(String name) {
        start();
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + name);
        delete(dir);
        dir.mkdirs();
        return dir;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        f.delete();
    }
}
