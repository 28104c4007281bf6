/*
 * Wraps an input stream in an Inflate32Stream and decompresses all of it into a given output in
 * one call, then compares the result with an expected checksum. cancel() and getProgress() act on
 * the same inflater that extract() drives.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

final class GzipExtractor implements Exporter {
	private final InputStream source;
	private final Inflate32Stream inflater;
	private final int expectedChecksum;
	private final int expectedSize;

	public GzipExtractor(InputStream source, int expectedChecksum, int expectedSize) {
		this.source = source;
		this.expectedChecksum = expectedChecksum;
		this.expectedSize = expectedSize;
		inflater = new Inflate32Stream(source);
	}

	/**
	 * Returns false only on InterruptedException. In every case the inflater is reset and the
	 * source closed afterwards.
	 */
	public final boolean extract(OutputStream output) {
		try {
			inflater.inflateAll(output);
			return true;
		} catch (InterruptedException e) {
			return false;
		} finally {
			inflater.reset();
			closeSource();
		}

	}

	public final boolean isChecksumValid() {
		// The mask widens the int to its unsigned 32-bit value, so an expected value of -1
		// compares as 4294967295.
		return (expectedChecksum & 4294967295L) == inflater.getChecksum();
	}

	public final int getProgress() {
		return inflater.getBytesInflated();
	}

	public final void cancel() {
		inflater.abort();
	}

	public final void closeSource() {
		try {
			source.close();
		} catch (Exception ignored) {
		}

	}
}
