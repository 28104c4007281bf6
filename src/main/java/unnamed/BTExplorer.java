/*
 * Starts a Bluetooth explorer only when the JSR-82 API is present; otherwise it shows an error
 * alert. The check loads a JSR-82 class by name before any controller is built. destroyApp calls
 * the controller's static shutdown.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BTExplorer extends MIDlet {
    public BTExplorerController controller;

    public BTExplorer() {
    }

    public void startApp() {
        try {

            // On devices without the API this throws ClassNotFoundException before any
            // Bluetooth-typed code runs.
            Class.forName("javax.bluetooth.DiscoveryListener");
            controller = new BTExplorerController(this);
            controller.start();
        } catch (ClassNotFoundException e) {
            Alert a = new Alert("Fatal Error", "Java API for Bluetooth (JSR-82) not supported!", null, AlertType.ERROR);
            Display.getDisplay(this).setCurrent(a);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
        BTExplorerController.shutdown();
        System.gc();
    }
}
