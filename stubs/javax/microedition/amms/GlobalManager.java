/*
 * Stand-in for the JSR-234 (AMMS) GlobalManager: the phone's audio renderer, not served by any registry.
 * Only the members the project calls.
 */
package javax.microedition.amms;

import javax.microedition.media.Control;

public class GlobalManager {
    private GlobalManager() {
    }

    public static Control getControl(String controlType) {
        return null;
    }
}
