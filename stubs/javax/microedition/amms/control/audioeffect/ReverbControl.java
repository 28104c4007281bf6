/*
 * Stand-in for the JSR-234 (AMMS) ReverbControl interface: the phone's audio renderer, not served by any registry.
 * Only the members the project calls.
 */
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

public interface ReverbControl extends EffectControl {
    int getReverbLevel();

    int setReverbLevel(int level);

    int getReverbTime();

    void setReverbTime(int time);
}
