package unnamed;

/**
 * The archive entries marked for extraction, with the archive folder they are in.
 */
public final class EntryGroup {

    /** The common file name prefix.*/
    private String name;
    /** The files in the chain, ordered. */
    private Node[] entries;


    // Public instance methods.
    /**
     * @return the group name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * @return the nodes in this chain
     */
    public final Node[] getEntries() {
        // Returns the stored array itself, so callers share it with this group.
        return this.entries;
    }


    // Public setters.
    /**
     * Sets the group contents.
     *
     * @param name the group name
     * @param entries the entry array
     */
    public final void setContents(String name, Node[] entries) {
        // Keeps the caller's array without copying it.
        this.name = name;
        this.entries = entries;
    }
}
