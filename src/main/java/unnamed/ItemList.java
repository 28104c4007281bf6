/*
 * Collects FilePath entries into one list in arrival order, and into two split lists, folders and
 * files, by FilePath.isDirectory(). Null entries are skipped. The getters return the internal
 * vectors themselves, so callers share them and can change them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ItemList {
	private Vector files = new Vector();
	private Vector folders = new Vector();
	private Vector all = new Vector();

	public final boolean isEmpty() {
		return all.isEmpty();
	}

	public final void add(FilePath file) {
		if (file != null) {
			all.addElement(file);
			if (file.isDirectory()) {
				folders.addElement(file);
			} else {
				files.addElement(file);
			}

		}
	}

	public final Vector getAll() {
		return all;
	}

	public final Vector getFiles() {
		return files;
	}

	public final Vector getFolders() {
		return this.folders;
	}

	/**
	 * Each element has to be a String. A null enumeration yields an empty list.
	 */
	public static final ItemList fromEnumeration(Enumeration enumeration) {
		ItemList list = new ItemList();
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				list.add(new FilePath((String) enumeration.nextElement()));
			}
		}

		return list;
	}
}
