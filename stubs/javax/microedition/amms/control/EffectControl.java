/*
 * Stand-in for the JSR-234 (AMMS) EffectControl interface: the phone's audio renderer, not served by any registry.
 * Only the members the project calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface EffectControl extends Control {
    String[] getPresetNames();

    String getPreset();

    void setPreset(String preset);

    void setEnabled(boolean enable);
}
