/*
 * Stand-in for the JSR-135 (MMAPI) FramePositioningControl interface, which MicroEmulator lacks.
 * Compile-time only: the phone's MMAPI provides the real one. Only the members the project calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {
    int seek(int frameNumber);

    long mapFrameToTime(int frameNumber);

    int mapTimeToFrame(long mediaTime);
}
