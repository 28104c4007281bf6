package Manager;

/**
 * User interface texts of Manager_2, by language index (0 en, 1 cs, 2 sk, 3 ru, 4 de, 5 pl, 6 es, 7 pt, 8 sr, 9 uk,
 * 10 ar, 11 fr, 12 it, 13 lt). Only the English table exists; every other index falls back to it.
 */
public final class LocaleStrings {

	/**
	 * English texts. A text's position in this array is its id, so entries must keep their order.
	 */
	private final static String[] english = { "OK", "Back", "Properties", "Exit", "Stop", "New folder", "Delete",
			"Yes", "No", "Mark", "Mark all", "Rename", "Copy", "Overwrite all", "Cancel", "Move", "Disconnect",
			"Settings", "About", "Bluetooth API (JSR-82) is not supported", "File API is not supported", "Author:",
			"E-mail:", "Web:", "Version:", "BT File Manager", "Phone", "Bluetooth", "Search devices", "Language",
			"Browsing", "Connection", "Unmark all", "Go up using", ".. item", "Back command", "Both",
			"Stay connected", "Packet size", "Search", "No devices found", "Please wait", "Copying files",
			"Copying folder", "Connection lost during transfer", "Moving files", "Moving folder", "Cannot read",
			"Loading...", "Deleting files", "Deleting folder", "Cannot write", "Overwrite?", "Confirm",
			"Delete file?", "Delete marked files?", "Delete folder?", "Name:", "Type:", "Folder", "File", "Size:",
			"Searching", "Searching for devices...", "Devices", "Message", "Name is empty", "Name must not contain",
			"Name already exists", "Source and destination are the same", "Cannot create folder", "Sent:",
			"Cannot delete file", "Cannot delete folder", "Not enough space for", "Cannot open the remote root folder",
			"Cannot connect to the device", "Reconnect failed", "Remote folder is no longer accessible",
			"Device search failed", "Cannot open folder", "Cannot rename folder", "Cannot rename file",
			"Exit the application?", "Cancelling...", "Cannot copy a folder into itself", "Add bookmark",
			"Bookmarks", "Connect", "Delete bookmark?", "A bookmark with this name exists", "Same folder:",
			"Modified:", "Search again", "Time", "Paste", "Human-readable sizes", "Menu", "Overwrite folder?",
			"Refresh", "Skip all", "New bookmark", "Remaining:", "Speed:", "Received:", "icons.ini: bad format",
			"Cannot load", "Paste: choose destination", "Move: choose destination",
			"No OBEX File Transfer service", "Location:", "Address:", "kB/s", "B kB MB GB" };

	/**
	 * @param languageIndex Language index, -1 for none
	 * @return The 114 texts of the language
	 **/
	static String[] forLanguage(int languageIndex) {
		// The language index is ignored: every index, -1 included, gets the English table. The
		// same shared array is returned each time, so a change to it shows for all callers.
		return english;
	}
}
