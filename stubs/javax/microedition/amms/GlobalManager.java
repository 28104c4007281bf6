/*
 * Stand-in for the JSR-234 (AMMS) GlobalManager: the phone's audio renderer, not served by any registry.
 * Only the members the project calls. Its global equalizer and reverb keep and return the values set
 * (they do not change the sound), so that the effects screen runs on MicroEmulator.
 */
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.amms.control.audioeffect.ReverbControl;
import javax.microedition.media.Control;

public class GlobalManager {
    private static final Equalizer EQUALIZER = new Equalizer();
    private static final Reverb REVERB = new Reverb();

    private GlobalManager() {
    }

    public static Control getControl(String controlType) {
        if (controlType.endsWith("EqualizerControl")) {
            return EQUALIZER;
        }
        if (controlType.endsWith("ReverbControl")) {
            return REVERB;
        }
        return null;
    }

    /** Preset name, enabled flag: what every effect keeps. */
    private static class Effect {
        private final String[] presets;
        String preset;
        boolean enabled;

        Effect(String[] presets) {
            this.presets = presets;
            preset = presets[0];
        }

        public String[] getPresetNames() {
            return presets.clone();
        }

        public String getPreset() {
            return preset;
        }

        public void setPreset(String name) {
            for (int i = 0; i < presets.length; i++) {
                if (presets[i].equals(name)) {
                    preset = name;
                    return;
                }
            }
            throw new IllegalArgumentException(name);
        }

        public void setEnabled(boolean enable) {
            enabled = enable;
        }
    }

    /** Five bands, levels in millibels -1500..1500, treble and bass in percent. */
    private static final class Equalizer extends Effect implements EqualizerControl {
        private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
        private final int[] levels = new int[CENTER_MILLIHERTZ.length];
        private int treble = 50;
        private int bass = 50;

        Equalizer() {
            super(new String[] {"flat", "rock", "pop", "jazz", "classical"});
        }

        public int getMinBandLevel() {
            return -1500;
        }

        public int getMaxBandLevel() {
            return 1500;
        }

        public int getNumberOfBands() {
            return levels.length;
        }

        /**
         * A band outside 0..4 fails here in getCenterFreq, getBandLevel and setBandLevel with
         * ArrayIndexOutOfBoundsException, where AMMS's EqualizerControl throws
         * IllegalArgumentException.
         */
        public int getCenterFreq(int band) {
            return CENTER_MILLIHERTZ[band];
        }

        public int getBandLevel(int band) {
            return levels[band];
        }

        public void setBandLevel(int level, int band) {
            if (level < getMinBandLevel() || level > getMaxBandLevel()) {
                throw new IllegalArgumentException("level " + level);
            }
            levels[band] = level;
        }

        public int getTreble() {
            return treble;
        }

        public int setTreble(int level) {
            treble = Math.max(0, Math.min(100, level));
            return treble;
        }

        public int getBass() {
            return bass;
        }

        public int setBass(int level) {
            bass = Math.max(0, Math.min(100, level));
            return bass;
        }
    }

    /** Reverb level in millibels (at most 0), reverb time in milliseconds. */
    private static final class Reverb extends Effect implements ReverbControl {
        private int level = -2000;
        private int time = 1000;

        Reverb() {
            super(new String[] {"smallroom", "mediumroom", "largeroom", "hall", "cathedral"});
        }

        public int getReverbLevel() {
            return level;
        }

        public int setReverbLevel(int level) {
            if (level > 0) {
                throw new IllegalArgumentException("level " + level);
            }
            this.level = level;
            return level;
        }

        public int getReverbTime() {
            return time;
        }

        public void setReverbTime(int time) {
            if (time < 0) {
                throw new IllegalArgumentException("time " + time);
            }
            this.time = time;
        }
    }
}
