/*
 * Checks which file store the app picks when the JSR-75 file package cannot be loaded: the vendor
 * file API when it is present, or else a fatal message with state 24.
 */
package Manager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import host.Emulator;

/** Manager_2's choice of file API on phones without JSR-75: the Siemens API, else the fatal message. */
public class ManagerFileApiTest {

    /** Loads the Manager package anew, as on a phone where the packages hidden are missing. */
    static ClassLoader without(final String... hidden) throws Exception {
        // This loader defines every Manager class itself from target/classes, so each Ui gets
        // fresh classes and statics. Other classes come from the parent unless they are hidden.
        return new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()},
                ManagerFileApiTest.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (String prefix : hidden) {
                    if (name.startsWith(prefix)) {
                        // A hidden prefix fails the way a package missing on the phone would.
                        throw new ClassNotFoundException(name);
                    }
                }
                if (!name.startsWith("Manager.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                // findLoadedClass returns a class already defined here, because defining the same
                // class twice in one loader is an error.
                return c != null ? c : findClass(name);
            }
        };
    }

    @Test
    public void browsesOnTheSiemensFileApiWithoutJsr75() throws Exception {
        Ui.write(new File(Emulator.root("s"), "dir/f.txt"), 4);
        new com.siemens.mp.io.file.FileSystem().registerImplementation(null); // the Siemens phone's file:// scheme
        Ui ui = new Ui(without("javax.microedition.io.file."));
        assertEquals("Manager.SiemensFileStore", ui.get("fileAccess").getClass().getName());
        ui.select("Phone").select("s").select("dir");
        assertEquals("Phone:..,f.txt", ui.files());
    }

    @Test
    public void endsWithAMessageWithoutAFileApi() throws Exception {
        Ui ui = new Ui(without("javax.microedition.io.file.", "com.siemens."));
        assertEquals("Message|File API is not supported", ui.text());
        assertEquals(24, ui.state());
    }
}
