/*
 * Stand-in for the JSR-135 (MMAPI) PitchControl interface, which MicroEmulator lacks.
 * Compile-time only: the phone's MMAPI provides the real one. Only the members the project calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface PitchControl extends Control {
    int setPitch(int millisemitones);

    int getPitch();

    int getMaxPitch();

    int getMinPitch();
}
