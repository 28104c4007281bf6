package unnamed;

/**
 * Synchronized integer cell that notifies waiting threads when set.
 */
final class SyncValue {
    // BEGIN DATA_DECL
    /**
     * Current value.
     */
    private int value;

    /**
     * Associated screen.
     */
    private final FileBrowser screen;
    // END DATA_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Default constructor.
     *
     * @param obj associated screen.
     */
    public SyncValue(final FileBrowser obj) {
        this.screen = obj;
        // -1 means the value has never been set.
        this.value = -1;
    }
    // END LIFECYCLE_DECL

    // BEGIN PAINT_DECL
    /**
     * Gets the current value.
     *
     * @return the current value, -1 if never set.
     */
    public final synchronized int get() {
        return value;
    }
    // END PAINT_DECL

    // BEGIN EVENT_DECL
    /**
     * Sets and sends a notification.
     *
     * @param v the new value.
     */
    public final synchronized void set(int v) {
        this.value = v;
        // Wakes at most one thread, and only one that is waiting on this object's own monitor.
        notify();
    }
    // END EVENT_DECL
} // END SyncValue
