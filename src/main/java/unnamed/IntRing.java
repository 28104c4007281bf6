package unnamed;

/**
 * Array implementation of a ring buffer.
 */
public class IntRing {
    // BEGIN COLLECTION_DECL
    /**
     * Array of values.
     */
    private int[] values;

    /**
     * Current array position.
     */
    private int head;
    // END COLLECTION_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Constructor.
     *
     * @param initial_value initial value to place in the current
     *            position.
     */
    public IntRing(int initial_value) {
        // The size is fixed at 16 because get masks with 0xF. The size must stay a power of two
        // that matches that mask.
        values = new int[16];
        values[0] = initial_value;
        head = 1;
        for (int i = 1; i < 16; ++i) {
            values[i] = -1;
        }
    }
    // END LIFECYCLE_DECL

    // BEGIN ELEMENTS_DECL
    /**
     * Places a new value into the ring.
     *
     * @param value the value to place.
     */
    public final void push(int value) {
        values[head] = value;
        if (++head >= 16) {
            head = 0;
        }
    }

    /**
     * Gets the n-th value prior to an internal position defined by
     * <code>offset</code>.
     *
     * @param offset the offset.
     * @return the value at position n, where
     *         <code>0 &lt;= n &lt; 16</code>.
     */
    public final int get(int offset) {
        // Offset 0 returns the most recent push. With head 3, offset 0 reads slot 2 and offset 3
        // reads slot (3-3-1)&15 = 15. Slots never pushed read -1.
        return values[(head - offset - 1) & 0xF /* ring size - 1 */];
    }
    // END ELEMENTS_DECL
} // END IntRing class
