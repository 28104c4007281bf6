package unnamed;

/**
 * A node that represents an archive or a group of archives.
 */
public abstract class Node {


    // Public abstract instance methods.
    /**
     * @return whether the target is a folder
     */
    public abstract boolean isFolder();

    /**
     * @return whether the node is expanded
     */
    public abstract boolean isExpanded();

    public abstract ArchiveEntry getTarget();
}
