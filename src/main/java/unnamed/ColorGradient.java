package unnamed;

/**
 * Generates a color gradient.
 */
public final class ColorGradient {

    /** The colors to use. */
    private int startColor, endColor;
    /** The current values. */
    private float curR, curG, curB;
    /** By how much we must change the base colors, per step. */
    private float stepR, stepG, stepB;


    // Constructors/Finalizer.
    /**
     * Create a new instance.
     * @param colorStart the color to start from
     * @param colorEnd the color to end to
     * @param steps the number of colors that we want to iterate through
     */
    public ColorGradient(int colorStart, int colorEnd, int steps) {
        startColor = colorStart;
        endColor = colorEnd;
        resetToStart();
        setSteps(steps);
    }


    /**
     * @return the current gradient color
     */
    public final int getColor() {
        // Adding 0.5 before truncating rounds to the nearest value: 127.5 becomes 128.
        return packRgb((int) (curR + .5f),
            (int) (curG + .5f), (int) (curB + .5f));
    }

    /**
     * Move gradient to start position.
     */
    public final void resetToStart() {
        curR = redOf(startColor);
        curG = greenOf(startColor);
        curB = blueOf(startColor);
    }

    /**
     * Step to next value.
     */
    public final void step() {
        // Steps accumulate in floats, so colors are rounded only when read, not on every step.
        curR += stepR;
        curG += stepG;
        curB += stepB;
    }


    // Public static methods.
    /**
     * Fills an array with a color gradient.
     *
     * @param start the starting color
     * @param end the end color
     * @param steps the number of steps
     * @param colors the array to fill
     * @param offset the array start offset to write to
     * @return true on success, false if the operation was not possible
     */
    public final static boolean fillGradient(int start, int end,
        int steps, int[] colors, int offset) {
        // A zero or negative step count writes nothing and still returns true.
        if (colors == null || offset < 0 || (offset + steps) > colors.length) {
            return false;
        } else {
            ColorGradient g = new ColorGradient(start, end, steps);

            for (int i = 0; i < steps; i++) {
                colors[offset + i] = g.getColor();
                g.step();
            }
            return true;
        }
    }

    /**
     * Fills an array with a color gradient.
     *
     * @param start the starting color
     * @param end the end color
     * @param steps the number of steps
     * @param colors the array to fill
     * @return true on success, false if the operation was not possible
     */
    public final static boolean fillGradient(int start, int end,
        int steps, int[] colors) {
        return fillGradient(start, end, steps, colors, 0);
    }

    /**
     * Generates a new color gradient array.
     *
     * @param start the starting color
     * @param end the end color
     * @param length the number of steps
     * @return the array
     */
    public final static int[] createGradient(int start, int end, int length) {
        // A negative length throws NegativeArraySizeException here.
        int[] colors = new int[length];

        fillGradient(start, end, length, colors);
        return colors;
    }

    /**
     * Composes a color object from the main components.
     *
     * @param red red component (has a 0-255 range)
     * @param green green component (has a 0-255 range)
     * @param blue blue component (has a 0-255 range)
     * @return the RGB color
     */
    public final static int packRgb(int red, int green, int blue) {
        // Components are not masked, so values outside 0-255 spill into the neighbouring channels.
        return (red << 16) + (green << 8) + blue;
    }

    /**
     * Returns the red component.
     *
     * @param color the source color
     * @return the red component (has a 0-255 range)
     */
    public final static int redOf(int color) {
        // Bits above the red byte, such as alpha, are dropped.
        return (color >> 16) & 255;
    }

    /**
     * Returns the green component.
     *
     * @param color the source color
     * @return the green component (has a 0-255 range)
     */
    public final static int greenOf(int color) {
        return (color >> 8) & 255;
    }

    /**
     * Returns the blue component.
     *
     * @param color the source color
     * @return the blue component (has a 0-255 range)
     */
    public final static int blueOf(int color) {
        return color & 255;
    }


    // Private instance methods.
    /**
     * Computes the r, g and b steps to iterate
     * through the the gradient.
     *
     * @param steps the number of steps
     */
    private final void setSteps(int steps) {
        // There are steps - 1 intervals, so the last color is exactly the end color. Example:
        // 0x000000 to 0x0000FF in 5 steps gives blue 0, 64, 128, 191, 255.
        float span = --steps;

        // One step or fewer gives a zero step, so only the start color is produced.
        if (span > 0) {
            stepR = (float) (redOf(endColor) - redOf(startColor)) / span;
            stepG = (float) (greenOf(endColor) - greenOf(startColor)) / span;
            stepB = (float) (blueOf(endColor) - blueOf(startColor)) / span;
        } else {
            stepR = stepG = stepB = (float) 0.0;
        }
    }
}
