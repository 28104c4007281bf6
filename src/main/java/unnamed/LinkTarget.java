package unnamed;

public final class LinkTarget extends unnamed.Node {
	protected final GzipHeader target; // may be null
	/**
	 * Creates a new entry pointing to a given target.
	 * 
	 * @param target the target node for this link
	 */
	protected LinkTarget(GzipHeader target) {
		this.target = target;
	}
	public final ArchiveEntry getTarget() {
		return this.target != null ? new GzipEntryInfo(this.target) : null;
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
		if (obj instanceof LinkTarget) {
			LinkTarget that = (LinkTarget) obj;
			b = this.target == that.target;
		}
		return b;
	}
	public int hashCode() {
		final int seed = 7;
		final int mult = 43;
		int hash = seed;
		hash = mult * hash + (this.target != null ? this.target.hashCode() : 0);
		return hash;
	}
	public final boolean isFolder() {
		return false;
	}
	public final boolean isExpanded() {
		return true;
	}
	public final String toString() {
		return this.target != null ? this.target.name : null;
	}
}
