/*
 * Stand-in for the JSR-135 (MMAPI) MetaDataControl interface, which MicroEmulator lacks.
 * Compile-time only: the phone's MMAPI provides the real one. Only the members the project calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
    String[] getKeys();

    String getKeyValue(String key);
}
