package unnamed;

import java.io.IOException;

/** One step of an archive writer: the entry that ArchiveWriter.addEntry prepared. */
public interface EntryWriter {

    /** Writes the whole entry; false if it was cancelled. */
    boolean write() throws IOException;

    /** Input bytes done so far. */
    int getPosition();

    /** Cancels the step. */
    void cancel();
}
