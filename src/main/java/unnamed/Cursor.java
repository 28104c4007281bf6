package unnamed;

import java.io.IOException;

/** One step of an archive writer: the entry that ArchiveWriter.parse prepared. */
public interface Cursor {

    /** Writes the whole entry; false if it was cancelled. */
    boolean hasMore() throws IOException;

    /** Input bytes done so far. */
    int getPosition();

    /** Cancels the step. */
    void advance();
}
