package unnamed;

public final class GzipNode extends unnamed.Node {
	protected final GzipHeader header; // may be null
	/**
	 * Creates the node of a GZIP file.
	 * 
	 * @param header the header of the file
	 */
	protected GzipNode(GzipHeader header) {
		this.header = header;
	}
	public final ArchiveEntry getTarget() {
		// A new entry is built on every call.
		return this.header != null ? new GzipEntryInfo(this.header) : null;
	}
	// implementation of unnamed.Node
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		boolean b = false;
		if (obj instanceof GzipNode) {
			GzipNode that = (GzipNode) obj;
			// Nodes are equal only when they share the same header object, not equal header
			// contents.
			b = this.header == that.header;
		}
		return b;
	}
	public int hashCode() {
		final int seed = 7;
		final int mult = 43;
		int hash = seed;
		// Uses the header's identity hash, matching equals; a null header gives 7 * 43 = 301.
		hash = mult * hash + (this.header != null ? this.header.hashCode() : 0);
		return hash;
	}
	public final boolean isFolder() {
		return false;
	}
	public final boolean isFile() {
		return true;
	}
	public final String toString() {
		return this.header != null ? this.header.name : null;
	}
}
