/*
 * Stand-in for the JSR-234 (AMMS) EqualizerControl interface: the phone's audio renderer, not served by any registry.
 * Only the members the project calls.
 */
package javax.microedition.amms.control.audioeffect;

import javax.microedition.amms.control.EffectControl;

public interface EqualizerControl extends EffectControl {
    int getMinBandLevel();

    int getMaxBandLevel();

    int getNumberOfBands();

    int getCenterFreq(int band);

    int getBandLevel(int band);

    void setBandLevel(int level, int band);

    int getTreble();

    int setTreble(int level);

    int getBass();

    int setBass(int level);
}
