package unnamed;

/**
 * An entry of an archive: a folder or a file.
 */
public abstract class Node {


    // Public abstract instance methods.
    /**
     * @return whether the target is a folder
     */
    public abstract boolean isFolder();

    /**
     * @return whether the target is a file
     */
    public abstract boolean isFile();

    /**
     * The archive entry behind this node, whether it is a folder or a file.
     */
    public abstract ArchiveEntry getTarget();
}
