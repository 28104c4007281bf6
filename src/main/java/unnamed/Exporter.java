package unnamed;

import java.io.OutputStream;

/** One extraction of an archive entry: StoredExtractor, InflatingExtractor, GzipExtractor, TarEntryExtractor. */
public interface Exporter {

    /** Writes the decoded entry; false if it was cancelled. I/O errors are thrown undeclared. */
    boolean extract(OutputStream output);

    /**
     * ExtractJobScreen asks this only after extract returned true.
     */
    boolean isChecksumValid();

    /** Bytes written so far. */
    int getProgress();

    void cancel();

    void closeSource();
}
