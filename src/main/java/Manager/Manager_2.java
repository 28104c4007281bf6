/*
 * A Bluetooth file manager MIDlet that browses local storage through a FileStoreBase and a remote
 * device's folders through an OBEX folder-browsing session sent over BluetoothClient. It copies,
 * moves, deletes and renames items between the two. commandAction reacts to each Command according
 * to screenState, and any slow step is queued with startTask and run by run() on a new thread
 * guarded by busy. The current listing lives in fileList, fileStartIndex and selectedFlags, and a
 * held clipboard lives in savedList, savedFileStart, pastePath and savedRemoteMode, which
 * swapClipboardState trades with the current values. actionState carries cancel or failure back
 * out of the recursive helpers.
 */
package Manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Manager_2 extends MIDlet implements Runnable, CommandListener {

	/**
	 * Localized UI texts, looked up by fixed index everywhere. LocaleStrings.forLanguage rebuilds
	 * them when the language changes, and after that every Command must be recreated because
	 * Command labels are taken from here when they are created.
	 */
	private String[] strings;
	private Gauge progressGauge;
	/**
	 * Outcome of the running job, which the copy, delete and transfer loops read so they can stop
	 * early. 0 is normal, 1 follows Stop, 2 follows a failure whose message waits in dialogForm, 3
	 * means the listing cannot be reloaded so OK must lead to a menu, and 4 comes from destroyApp.
	 * run() sets it back to 0 at the end.
	 */
	private byte actionState = 0;
	private StringItem statusItem;
	/**
	 * Bytes moved since the last refresh tick. Transfer loops add to it, and the refresh loop
	 * turns it into speed and remaining time every 3 seconds and then zeroes it.
	 */
	private int progressBytes;
	private String currentPath;
	/**
	 * The other local folder of a paste. copyOrPaste sets it to the copy source, and
	 * swapClipboardState then exchanges it with currentPath, so during the paste currentPath is
	 * the source and pastePath the destination.
	 */
	private String pastePath;
	private String remotePath;
	/**
	 * Payload limit for OBEX packets: 512 << blockSizeIndex, lowered in connectSession to the
	 * server's maximum. uploadFile sizes its chunks from it.
	 */
	private int blockSize;
	/**
	 * Index 0 to 4 into the block size choices of 512 to 8192 bytes, as offered in the connection
	 * options form.
	 */
	private int blockSizeIndex;
	private FileStoreBase fileAccess;
	private Display display;
	private boolean holdingItems = false;
	private boolean moving = false;
	/**
	 * Index of the first real entry: 1 when a ".." row is at the top of the list, 0 otherwise.
	 */
	private int firstItemIndex;
	/**
	 * Browse option 0 to 2. Any value but 1 adds the ".." row, and any value but 0 adds the Back
	 * command to file lists.
	 */
	private int browseMode;
	/**
	 * Check marks for file rows only, so row i uses element i - fileStartIndex. While holdingItems
	 * is set, the listing code keeps this array, so the clipboard's marks survive browsing to the
	 * destination.
	 */
	private boolean[] selectedFlags;
	/**
	 * Per-row {size, modified} strings of the last remote listing, in list order starting at
	 * firstItemIndex. Size is "-1" and modified is null when the listing gave none.
	 */
	private Vector fileInfos;
	/**
	 * Index of the first file row. Rows firstItemIndex to fileStartIndex - 1 are folders, because
	 * listings insert folders ahead of files.
	 */
	private int fileStartIndex;
	/**
	 * fileStartIndex of the clipboard list while items are held; swapClipboardState exchanges it
	 * with fileStartIndex.
	 */
	private int savedFileStart;
	/**
	 * Bytes still to transfer. It is decreased on each refresh tick to estimate the remaining
	 * time.
	 */
	private long progressTotal;
	private int languageIndex;
	/**
	 * Foreground form of the current screen. During operations, showProgress appends its gauge and
	 * status text to it.
	 */
	private Form currentForm;
	/**
	 * Message or loading form kept apart from currentForm, so a failure message can be prepared
	 * during a task and shown once the task ends.
	 */
	private Form dialogForm;
	private BluetoothClient bluetoothClient;
	/**
	 * True while the current listing is the remote device. savedRemoteMode is the same flag for
	 * the clipboard's source.
	 */
	private boolean remoteMode = false;
	private boolean savedRemoteMode = false;
	private List mainList;
	private List storageMenu;
	private List fileList;
	/**
	 * The clipboard's source list while items are held. At other times it holds the language or
	 * time zone choice list.
	 */
	private List savedList;
	private TextField nameField;
	private ChoiceGroup optionGroup, optionGroup2;
	/**
	 * Task code for run(): 0 is the refresh loop, -1 the device search, -2 the language reload,
	 * and 1 to 10 file operations.
	 */
	private int pendingTask;
	private String selectedName;
	private String inputText;
	private boolean busy = false;
	/**
	 * Shared row index. It holds the row being renamed, the next clipboard row to check in the
	 * overwrite dialog (-2 for a folder), the bookmark being renamed (-1 for a new one), or
	 * seconds since UTC midnight in the time zone menu.
	 */
	private int selectedIndex = 0;
	/**
	 * -1 when the selection is one folder, otherwise the number of checked file rows.
	 */
	private int selectionCount;
	private boolean stayConnected = true;
	/**
	 * Milliseconds added to UTC times before they are displayed. savedTimeZoneOffset is the
	 * device's raw offset, rounded to half hours, as seen at the last start.
	 */
	private int timeZoneOffset;
	private int savedTimeZoneOffset;
	private boolean humanReadableSize = true;
	private String[][] bookmarks;
	/**
	 * Name of the folder to highlight in the next listing. navigatePath sets it when going up, so
	 * the folder just left stays selected.
	 */
	private String pendingSelectName;
	private int delayMs;
	/**
	 * Refresh loop mode: 1 animates the search gauge, 2 polls the language list, 3 waits for the
	 * reload, 4 shows speed, 5 shows speed and remaining time, and 6 shows remaining time only.
	 */
	private int progressState = 0;
	/**
	 * Number of the screen shown. commandAction picks the reaction to each Command from it, so
	 * every screen change must set it.
	 */
	private int screenState;
	private int refreshCounter = 0; // incremented to stop the running refresh loop
	private String deviceName;
	private byte connectionState = 2; // 0 = connected, 1 = device selected but disconnected, 2 = no device
	/**
	 * Built-in images /0.png to /7.png. The code uses 0 for folders, 1 for unknown files, 2 for
	 * checked rows, 3 for local storage, 4 for devices and 7 for the ".." row.
	 */
	private final Image[] icons = new Image[8];
	/**
	 * Maps a lower-case file extension to its Image, filled from icons.ini.
	 */
	private final Hashtable iconsByExtension = new Hashtable();
	/**
	 * All commands, built from strings. The index used in commandAction identifies each one, and
	 * commands[12] is replaced by a paste label while items are held.
	 */
	private final Command[] commands = new Command[26];
	/**
	 * Connection id header prefixed to OBEX requests: one header byte followed by four id bytes,
	 * which connectSession fills in from the server's reply.
	 */
	private final byte[] sessionHeader = { (byte) 0xCB, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Sixteen bytes sent as the target header value in connectSession.
	 */
	private final static byte[] serviceUuid = { (byte) 0xF9, (byte) 0xEC, 0x7B, (byte) 0xC4,
			(byte) 0x95, 0x3C, 0x11, (byte) 0xD2, (byte) 0x98, 0x4E, 0x52, 0x54, 0x00, (byte) 0xDC, (byte) 0x9E, 0x09 };
	/**
	 * Twenty-two bytes sent as the type header value of the listing request in loadRemoteListing.
	 */
	private final static byte[] folderListingTypeBytes = { 0x78, 0x2D, 0x6F, 0x62, 0x65, 0x78, 0x2F,
			0x66, 0x6F, 0x6C, 0x64, 0x65, 0x72, 0x2D, 0x6C, 0x69, 0x73, 0x74, 0x69, 0x6E, 0x67, 0x00 };
	/**
	 * Entity texts at indexes 0 and 1, with their replacements at 2 and 3; decodeEntities pairs
	 * them by i and i + 2.
	 */
	private final static String[] xmlEntities = { "&amp;", "&apos;", "&", "'" };

	/**
	 * Loads settings from record 1 and falls back to defaults on any read error or out-of-range
	 * value. It then picks up a time zone change and shows either the main menu or the first error
	 * found.
	 */
	public Manager_2() {
		display = Display.getDisplay(this);
		DataInputStream in = null;
		RecordStore rs = null;
		try {
			// read settings
			rs = RecordStore.openRecordStore("btfilemanager", true);
			if (rs.getNumRecords() == 0) {
				resetSettings();
			} else {
				// Record 1 layout, matching saveSettings: boolean stayConnected; bytes
				// blockSizeIndex, browseMode and languageIndex; ints timeZoneOffset and
				// savedTimeZoneOffset; boolean humanReadableSize.
				byte[] buffer = rs.getRecord(1);
				in = new DataInputStream(new ByteArrayInputStream(buffer));
				stayConnected = in.readBoolean();
				blockSizeIndex = in.readByte();
				browseMode = in.readByte();
				languageIndex = in.readByte();
				timeZoneOffset = in.readInt();
				savedTimeZoneOffset = in.readInt();
				humanReadableSize = in.readBoolean();
				// Any value outside the checked ranges resets every setting, not only the bad one.
				if (blockSizeIndex < 0 || blockSizeIndex > 4 || browseMode > 2 || browseMode < 0
						|| languageIndex > 13 || languageIndex < -1) {
					resetSettings();
				}
			}
		} catch (Exception ex) {
			resetSettings();
		} finally {
			try {
				if (in != null)
					in.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			} // ignore
		}
		int newTimeZoneOffset;
		// The raw offset is truncated to whole half hours. 19800000 ms (5 h 30 min) divided by
		// 1800000 gives 11, which multiplies back to 19800000, while 20700000 (5 h 45 min) also
		// gives 19800000. The user's chosen offset is overwritten only when this differs from the
		// last seen value.
		if ((newTimeZoneOffset = TimeZone.getDefault().getRawOffset() / 1800000 * 1800000)
				!= savedTimeZoneOffset) { // check for time zone change
			savedTimeZoneOffset = newTimeZoneOffset;
			timeZoneOffset = newTimeZoneOffset;
		}
		strings = LocaleStrings.forLanguage(languageIndex);
		createCommands();
		// Without Bluetooth or file access, a modal message with Exit is already on screen, so
		// nothing else is built.
		if (!initTransports())
			return;
		// If an icon fails to load, loadIcons has prepared a message form whose OK leads to
		// mainList. The menu is therefore built anyway and the message is shown first.
		if (loadIcons()) {
			showMainMenu();
			screenState = 1;
			display.setCurrent(mainList);
		} else {
			showMainMenu();
			display.setCurrent(currentForm); // error message
		}
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	/**
	 * If a file task is running, setting actionState to 4 stops its loops and makes run()
	 * disconnect at the end. Otherwise an open session is closed here. Settings are written only
	 * if they changed.
	 */
	public void destroyApp(boolean unconditional) {
		if (busy && pendingTask >= 0)
			actionState = 4;
		else if (connectionState == 0)
			disconnect(true);
		saveSettings(false);
	}

	/**
	 * Restores default settings and saves them
	 **/
	private void resetSettings() {
		// Picks the language by prefix of the platform locale, so "de-DE" matches "de" at index 4.
		// With no match, English stays at index 0.
		int languageIndex = 0; // fallback en
		String locale = System.getProperty("microedition.locale");
		String[] langCodes = { "en", "cs", "sk", "ru", "de", "pl", "es", "pt", "sr", "uk", "ar", "fr",
				"it", "lt" };
		for (int i = 0; locale != null && i < langCodes.length; i++) {
			if (locale.toLowerCase().startsWith(langCodes[i])) {
				languageIndex = i;
				break;
			}
		}
		this.languageIndex = languageIndex;
		stayConnected = true;
		humanReadableSize = true;
		blockSizeIndex = 4; // 8192 B
		browseMode = 2;
		timeZoneOffset = savedTimeZoneOffset = 0;
		// A forced write, so a missing or damaged record 1 is replaced.
		saveSettings(true);
	}

	/**
	 * Saves settings
	 * 
	 * @param save True to write the settings even if they have not changed
	 **/
	private void saveSettings(boolean save) {
		// With save false, the stored record is read field by field and compared, and the first
		// difference turns the write on. Any exception, such as record 1 not existing yet, ends
		// the method without writing.
		RecordStore rs = null;
		DataInputStream in = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream out = null;
		try {
			rs = RecordStore.openRecordStore("btfilemanager", true);
			if (!save) {
				byte[] buffer = rs.getRecord(1);
				in = new DataInputStream(new ByteArrayInputStream(buffer));
				if (!(stayConnected == in.readBoolean() && blockSizeIndex == in.readByte()
						&& browseMode == in.readByte() && languageIndex == in.readByte()
						&& timeZoneOffset == in.readInt()
						&& savedTimeZoneOffset == in.readInt()
						&& humanReadableSize == in.readBoolean())) {
					save = true;
				}
			}
			if (save) {
				bos = new ByteArrayOutputStream();
				out = new DataOutputStream(bos);
				out.writeBoolean(stayConnected);
				out.writeByte(blockSizeIndex);
				out.writeByte(browseMode);
				out.writeByte(languageIndex);
				out.writeInt(timeZoneOffset);
				out.writeInt(savedTimeZoneOffset);
				out.writeBoolean(humanReadableSize);
				byte[] buffer = bos.toByteArray();
				// Record 1 is overwritten when it exists. In an empty store addRecord creates it,
				// and RMS numbers the first record 1.
				if (rs.getNumRecords() > 0)
					rs.setRecord(1, buffer, 0, buffer.length);
				else
					rs.addRecord(buffer, 0, buffer.length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (out != null)
					out.close();
				if (bos != null)
					bos.close();
				if (in != null)
					in.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			} // ignore
		}
	}

	/**
	 * Checks for the required Bluetooth and file connection packages
	 *
	 * @return True if all requirements have been satisfied
	 **/
	private boolean initTransports() {
		// Class.forName probes for the optional API before any class that refers to it is created.
		// A missing Bluetooth API ends startup with the modal message strings[19].
		try {
			Class.forName("javax.bluetooth.RemoteDevice");
			bluetoothClient = new BluetoothClient();
		} catch (ClassNotFoundException ex) {
			showMessage(strings[19], true);
			return false;
		}
		// The JSR-75 FileConnection API is preferred, and the Siemens file API is tried only if it
		// is absent. With neither, strings[20] ends startup.
		try {
			Class.forName("javax.microedition.io.file.FileConnection");
			fileAccess = new Jsr75FileStore();
		} catch (ClassNotFoundException ex) {
			try {
				Class.forName("com.siemens.mp.io.file.FileConnection");
				fileAccess = new SiemensFileStore();
			} catch (ClassNotFoundException ex2) {
				showMessage(strings[20], true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the built-in images and the icons listed in icons.ini
	 *
	 * @return True if all icons have been successfully loaded
	 **/
	private boolean loadIcons() {
		// All eight built-in images must load; the first missing one stops loading with a message
		// naming it.
		for (int i = 0; i < 8; i++) {
			try {
				icons[i] = Image.createImage("/" + i + ".png");
			} catch (IOException ex) {
				showMessage(strings[106] + " " + i + ".png", false);
				return false;
			}
		}
		InputStream in = null;
		try {
			int count;
			// available() supplies the file size. An empty icons.ini means no extra icons, which
			// still counts as success.
			if ((count = (in = Class.forName("java.lang.Class").getResourceAsStream("/icons.ini"))
					.available()) == 0) {
				in.close();
				in = null;
				return true;
			}
			byte[] buffer = new byte[count];
			in.read(buffer, 0, count);
			// the first 3 bytes are skipped (UTF-8 byte order mark)
			String iniData = new String(buffer, 3, count - 3, "UTF-8"),
					currentLine;
			// p is the start of the current line in iniData until the line is cut out. It is then
			// reused as a position inside currentLine, and at the end of a line it is set to n +
			// 2, the start of the next line.
			int p = 0, n = 0;
			while (n != iniData.length()) {
				// read icon data from a line: file=ext1,ext2,...
				n = iniData.indexOf('\n', p + 1) - 1;
				if (n == -2) {
					n = iniData.length();
				}
				if (n == 0) {
					return true;
				}
				currentLine = iniData.substring(p, n);
				// A line needs a file name before '='. No '=', or '=' at position 0, is a format
				// error.
				p = currentLine.indexOf('=');
				if (p < 1) {
					showMessage(strings[105], false);
					return false;
				}
				try {
					Image icon = Image.createImage("/icons/" + currentLine.substring(0, p));
					// Each extension between commas maps to the same Image. For "a.png=txt,log",
					// the comma after '=' gives "txt" and moves p to that comma; no further comma
					// remains, so "log" is stored and the line ends. Empty items, as in
					// "a.png=txt,,log" or "a.png=", are rejected.
					for (;;) {
						// iterate through associated file extensions
						if (currentLine.indexOf(',', p + 1) <= -1) {
							if (p + 1 == currentLine.length()) {
								showMessage(strings[105], false); // empty list
								return false;
							}
							iconsByExtension.put(currentLine.substring(p + 1), icon);
							p = n + 2;
							break;
						}
						if (p + 1 == currentLine.indexOf(',', p + 1)) {
							showMessage(strings[105], false); // empty list item
							return false;
						}
						iconsByExtension.put(currentLine.substring(p + 1, p = currentLine.indexOf(',', p + 1)),
								icon);
					}
				} catch (IOException ex) {
					showMessage(
							strings[106] + " " + currentLine.substring(0, p),
							false);
					return false;
				}
			}
		} catch (Exception ex) {
			showMessage(strings[106] + " icons.ini", false);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
			} // ignore
		}
		return true;
	}

	/**
	 * Creates Command objects
	 **/
	private void createCommands() {
		// Command priorities order the entries in soft-key menus. Each index here is matched by
		// identity in commandAction, so changing an index means changing both places.
		commands[0] = new Command(strings[0], Command.OK, 1);
		commands[1] = new Command(strings[1], Command.BACK, 3);
		commands[2] = new Command(strings[2], Command.SCREEN, 2);
		commands[3] = new Command(strings[3], Command.BACK, 12);
		commands[4] = new Command(strings[4], Command.STOP, 1);
		commands[5] = new Command(strings[5], Command.SCREEN, 6);
		commands[6] = new Command(strings[6], Command.SCREEN, 3);
		commands[7] = new Command(strings[7], Command.SCREEN, 1);
		commands[8] = new Command(strings[8], Command.SCREEN, 3);
		commands[9] = new Command(strings[9], Command.SCREEN, 7);
		commands[10] = new Command(strings[10], Command.SCREEN, 8);
		commands[11] = new Command(strings[11], Command.SCREEN, 10);
		commands[12] = new Command(strings[12], Command.SCREEN, 4);
		commands[13] = new Command(strings[13], Command.SCREEN, 2);
		commands[14] = new Command(strings[14], Command.SCREEN, 13);
		commands[15] = new Command(strings[15], Command.SCREEN, 5);
		commands[16] = new Command(strings[16], Command.SCREEN, 1);
		commands[17] = new Command(strings[17], Command.SCREEN, 2);
		commands[18] = new Command(strings[18], Command.SCREEN, 3);
		commands[19] = new Command(strings[32], Command.SCREEN, 9);
		commands[20] = new Command(strings[86], Command.SCREEN, 2);
		commands[21] = new Command(strings[88], Command.SCREEN, 1);
		commands[22] = new Command(strings[93], Command.SCREEN, 1);
		commands[23] = new Command(strings[97], Command.BACK, 12);
		commands[24] = new Command(strings[99], Command.SCREEN, 11);
		commands[25] = new Command(strings[100], Command.SCREEN, 3);
	}

	/**
	 * Initializes progress state counter
	 * 
	 * @param byteCount Total
	 *                  transfer size
	 * @param showSpeed
	 *                  True if the transfer speed is to be displayed
	 **/
	private void startProgress(long byteCount, boolean showSpeed) {
		// A known size with speed gives mode 5 (time and speed), and a known size without speed
		// gives mode 6 (time only). No size with speed gives mode 4; with neither, no loop is
		// started. Ticks are 3000 ms, which the refresh loop's divisions by 3 assume.
		if (byteCount > 0)
			progressState = showSpeed ? 5 : 6;
		else if (showSpeed)
			progressState = 4;
		else
			return;
		progressTotal = byteCount;
		progressBytes = 0;
		scheduleRefresh(3000);
	}

	/**
	 * Cleans up after file transfer
	 **/
	private void stopProgress() {
		// Any running refresh loop compares its saved counter value with this field, so changing
		// it ends the loop at its next wake-up.
		refreshCounter++;
		progressState = 0;
	}

	/**
	 * Starts the thread that periodically refreshes indicator values
	 * 
	 * @param ms Refresh interval
	 **/
	private void scheduleRefresh(int ms) {
		// The counter is bumped before the new thread starts so that any older loop stops.
		// startTask(0) is allowed even while busy.
		delayMs = ms;
		refreshCounter++;
		startTask(0);
	}

	/**
	 * Formats a data size
	 * 
	 * @param byteCount Size
	 *                  in bytes
	 * @return String representation of given byteCount
	 **/
	private String formatSize(long byteCount) {
		// Human-readable mode picks the largest unit of 1024, up to the third (i = 3), that has a
		// nonzero value, and prints two decimals after a comma. Plain mode prints all digits in
		// groups of three.
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		if (humanReadableSize) {
			for (; i < 3; i++) // find the largest fitting size unit
			{
				if (byteCount >> (10 * (i + 1)) == 0)
					break;
			}
			if (i > 0) {
				// Fixed point with two decimals: for 1536 bytes, i is 1 and 1536 * 100 >> 10 =
				// 150, printed as "1,50" followed by the unit. The unit is the two characters at i
				// * 3 - 1 of strings[113]; its first character is the byte unit.
				int sizeInt = (int) (byteCount * 100 >> (i * 10));
				buffer.append(sizeInt / 100).append(',');
				if (sizeInt % 100 < 10)
					buffer.append('0');
				buffer.append(sizeInt % 100).append(' ').append(strings[113].substring(i * 3 - 1, i * 3 + 1));
				return buffer.toString();
			}
		}
		buffer.append(byteCount);
		// Plain mode inserts a space every three digits from the right, so 1234567 becomes "1 234
		// 567".
		if (!humanReadableSize) {
			// separate thousands
			for (i = buffer.length() - 3; i > 0; i -= 3)
				buffer.insert(i, ' ');
		}
		buffer.append(' ').append(strings[113].substring(0, 1));
		return buffer.toString();
	}

	/**
	 * Creates main menu
	 **/
	private void showMainMenu() {
		// The title tells whether the clipboard holds items to copy or to move.
		mainList = new List(
				!holdingItems ? strings[25] : !moving ? strings[107] : strings[108],
				List.IMPLICIT);
		mainList.append(strings[26], icons[3]); // local storage
		// While holding items taken from the remote device, the remote entry is left out, so a
		// remote-to-remote paste cannot start.
		if (!holdingItems || !savedRemoteMode) // remote storage
			mainList.append(strings[27], icons[4]);
		// With a held clipboard, only the cancel command (commands[14]) is offered, instead of
		// options, about and exit.
		if (!holdingItems) {
			mainList.addCommand(commands[17]);
			mainList.addCommand(commands[18]);
			mainList.addCommand(commands[3]);
		} else {
			mainList.addCommand(commands[14]);
		}
		mainList.setCommandListener(this);
	}

	/**
	 * Displays secondary menu for choosing a remote device
	 **/
	private void showStorageMenu() {
		// With a known device (connectionState below 2), the device is row 0 and search and
		// bookmarks shift to rows 1 and 2. commandAction maps the selected row with the same
		// shift.
		storageMenu = new List(strings[27], List.IMPLICIT);
		if (connectionState < 2) {
			storageMenu.append(deviceName, icons[4]); // last used device
		}
		storageMenu.append(strings[28], icons[5]);
		storageMenu.append(strings[87], icons[6]);
		storageMenu.addCommand(commands[1]);
		if (holdingItems)
			storageMenu.addCommand(commands[14]);
		else if (connectionState < 2) {
			storageMenu.addCommand(commands[16]);
			storageMenu.addCommand(commands[2]);
		}
		storageMenu.setCommandListener(this);
		screenState = 3;
		display.setCurrent(storageMenu);
	}

	/**
	 * Creates secondary menu for adjusting app settings
	 **/
	private void showOptionsMenu() {
		// The options list is kept in fileList. Callers display it themselves, and rows 0 to 3 are
		// what commandAction's screen 4 handler switches on.
		fileList = new List(strings[17], List.IMPLICIT); // re-using List object
		fileList.append(strings[29], null);
		fileList.append(strings[30], null);
		fileList.append(strings[31], null);
		fileList.append(strings[94], null);
		fileList.addCommand(commands[1]);
		screenState = 4;
		fileList.setCommandListener(this);
	}

	/**
	 * Displays language selection
	 **/
	private void showLanguageMenu() {
		// Rows must stay in the order of langCodes in resetSettings, since both are indexed by
		// languageIndex. An EXCLUSIVE list sends no select event, so progressState 2 makes the
		// refresh loop poll the selection; the caller starts that loop.
		savedList = new List(strings[29], List.EXCLUSIVE); // re-using List object
		savedList.append("English", null);
		savedList.append("Čeština", null);
		savedList.append("Slovenčina", null);
		savedList.append("Русский", null);
		savedList.append("Deutsch", null);
		savedList.append("Polski", null);
		savedList.append("Español", null);
		savedList.append("Português", null);
		savedList.append("Srpski", null);
		savedList.append("Українська", null);
		savedList.append("العربية", null);
		savedList.append("Français", null);
		savedList.append("Italiano", null);
		savedList.append("Lietuvių", null);
		savedList.setSelectedIndex(languageIndex, true);
		savedList.addCommand(commands[1]);
		savedList.setCommandListener(this);
		progressState = 2;
		screenState = 5;
		display.setCurrent(savedList);
	}

	/**
	 * Displays secondary menu for time zone settings
	 **/
	private void showTimeZoneMenu() {
		savedList = new List(strings[94], List.EXCLUSIVE);
		savedList.addCommand(commands[1]);
		savedList.setCommandListener(this);
		// selectedIndex becomes seconds since UTC midnight, and time becomes the seconds past the
		// last half hour. Each of the 48 rows shows hour i / 2 with the current minute of that
		// half-hour slot, so the user picks the row that reads like their clock. At 10:47:20 UTC
		// the rows are 0:17, 0:47, 1:17 and so on.
		selectedIndex = (int) (new Date().getTime() % 86400000 / 1000);
		int time = selectedIndex % 3600;
		if (time >= 1800)
			time -= 1800;
		// Generate a list of time values offset by half an hour
		int savedTime = (timeZoneOffset / 1000 + selectedIndex + 86400) % 86400; // local time of day
		// savedTime is the local time of day under the stored offset, and the row whose seconds
		// value equals it is preselected. With offset 0 at 10:47:20 UTC, this selects row 21,
		// "10:47".
		for (int i = 0; i < 48; i++) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(i / 2).append(':');
			int timeInt;
			if ((timeInt = time % 3600 / 60) < 10)
				buffer.append('0');
			buffer.append(timeInt);
			savedList.append(buffer.toString(), null);
			if (savedTime == time)
				savedList.setSelectedIndex(i, true);
			time += 1800;
		}
		screenState = 8;
		display.setCurrent(savedList);
	}

	/**
	 * Searches for Bluetooth devices and displays the result
	 **/
	private void searchDevices() {
		// Runs on the task thread because discovery blocks. The 20-step gauge is animated every
		// 500 ms by the refresh loop in mode 1 until stopProgress.
		progressGauge = new Gauge(null, false, 20, 0);
		currentForm = new Form(strings[62]);
		currentForm.append(strings[63]);
		currentForm.append(progressGauge);
		currentForm.addCommand(commands[4]);
		currentForm.setCommandListener(this);
		screenState = 22;
		display.setCurrent(currentForm);
		progressState = 1;
		scheduleRefresh(500);
		Enumeration devices;
		// A null result means discovery failed or was stopped. actionState 1, set by the Stop
		// command, tells the two apart.
		if ((devices = bluetoothClient.discoverDevices()) != null) {
			if (devices.hasMoreElements()) {
				fileList = new List(strings[64], List.IMPLICIT);
				while (devices.hasMoreElements()) {
					fileList.append((String) devices.nextElement(), icons[4]);
				}
				fileList.addCommand(commands[21]);
				fileList.addCommand(commands[20]);
				fileList.addCommand(commands[1]);
				fileList.setCommandListener(this);
				screenState = 30;
				display.setCurrent(fileList);
			} else {
				// No devices were found: a form offers a new search (commands[22]) or Back,
				// handled as screen 12.
				currentForm = new Form(strings[39]);
				currentForm.append(strings[40]);
				currentForm.addCommand(commands[22]);
				currentForm.addCommand(commands[1]);
				currentForm.setCommandListener(this);
				screenState = 12;
				display.setCurrent(currentForm);
			}
		} else if (actionState == 1) // cancelled
			showStorageMenu();
		else
			showMessageForm(strings[79], true, true);
		// Ends the gauge animation whichever screen was reached.
		stopProgress();
	}

	/**
	 * Loads list of bookmarked devices
	 * 
	 * @param showlist True when the list of bookmarks is to be displayed
	 **/
	private void loadBookmarks(boolean showlist) {
		// Record 2 holds a short count followed by that many pairs of UTF strings: the name, then
		// the connection address. A store with only the settings record gets an empty record 2
		// created. An unreadable record gives an empty array without changing the store.
		short count = 0;
		RecordStore rs = null;
		DataInputStream in = null;
		try {
			rs = RecordStore.openRecordStore("btfilemanager", true);
			if (rs.getNumRecords() == 1) {
				bookmarks = new String[0][2];
				saveBookmarks(null, null, -1); // create an empty bookmark record
			} else {
				byte[] buffer = rs.getRecord(2);
				count = (in = new DataInputStream(new ByteArrayInputStream(buffer))).readShort();
				bookmarks = new String[count][2];
				for (int i = 0; i < count; i++) {
					bookmarks[i][0] = in.readUTF();
					bookmarks[i][1] = in.readUTF();
				}
			}
		} catch (Exception ex) {
			bookmarks = new String[0][2]; // Invalid record structure
		} finally {
			try {
				if (in != null)
					in.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			} // ignore
		}
		if (showlist) {
			fileList = new List(strings[64], List.IMPLICIT);
			fileList.addCommand(commands[21]);
			fileList.addCommand(commands[6]);
			fileList.addCommand(commands[11]);
			fileList.addCommand(commands[1]);
			fileList.setCommandListener(this);
			// Row i of the list is bookmark i, which commandAction relies on when opening,
			// renaming or deleting.
			for (int i = 0; i < count; i++)
				fileList.append(bookmarks[i][0], icons[4]);
			screenState = 9;
			display.setCurrent(fileList);
		}
	}

	/**
	 * Saves the bookmark list with the indicated change
	 * 
	 * @param item   Name of the bookmark to add, or null
	 * @param path   Connection URL of the bookmark to add
	 * @param remove Index in the bookmark array for removal, or -1
	 **/
	private void saveBookmarks(String item, String path, int remove) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("btfilemanager", true);
			int count = bookmarks.length;
			// The count written accounts for the change. With 3 bookmarks, remove 1 writes 2 and
			// skips row 1, adding writes 4, and neither writes 3 as a plain rewrite.
			out.writeShort(remove > -1 ? count - 1 : item == null ? count : count + 1);
			for (int i = 0; i < count; i++) {
				if (i != remove) {
					out.writeUTF(bookmarks[i][0]);
					out.writeUTF(bookmarks[i][1]);
				}
			}
			if (item != null) {
				out.writeUTF(item);
				out.writeUTF(path);
			}
			byte[] buffer = bos.toByteArray();
			// Record 2 is replaced when present; otherwise addRecord appends it after the settings
			// record.
			if (rs.getNumRecords() > 1)
				rs.setRecord(2, buffer, 0, buffer.length);
			else
				rs.addRecord(buffer, 0, buffer.length);
		} catch (Exception ex) {
		} finally {
			try {
				out.close();
				bos.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			} // ignore
		}
		// After an add or a remove, the array no longer matches the record, so it is dropped and
		// must be reloaded. A plain rewrite keeps it.
		if (item != null || remove > -1)
			bookmarks = null;
	}

	/**
	 * Displays input form for editing a bookmark name
	 **/
	private void showNameInput(String initialValue, boolean newBookmark) {
		// Screen 11: OK goes to applyBookmarkName, and Back returns to the device or bookmark list
		// depending on selectedIndex.
		nameField = new TextField(strings[57], initialValue, 200, TextField.ANY);
		currentForm = new Form(!newBookmark ? strings[11] : strings[101]);
		currentForm.append(nameField);
		currentForm.addCommand(commands[0]);
		currentForm.addCommand(commands[1]);
		currentForm.setCommandListener(this);
		screenState = 11;
		display.setCurrent(currentForm);
	}

	/**
	 * Finds an Image object associated with name's filename
	 * extension
	 * 
	 * @param name Path name
	 * @return Image to be displayed in the file list
	 **/
	private Image iconFor(String name) {
		// No dot, or a dot only at position 0, counts as no extension. Lookup uses the lower-cased
		// extension, so icons.ini entries match only if written in lower case.
		if (name.lastIndexOf('.') < 1)
			return icons[1]; // Unknown file type
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return iconsByExtension.containsKey(extension)
				? (Image) iconsByExtension.get(extension)
				: icons[1]; // Unknown file type
	}

	/**
	 * Mark a list item with a specific icon, state and label
	 * 
	 * @param index    Position index of the item in list
	 * @param name     Label string for list item
	 * @param selected True if item is "selected" - drawn with a checkbox
	 **/
	private void setItemSelected(int index, String name, boolean selected) {
		// Only file rows can be checked, so index must be at least fileStartIndex. A checked row
		// shows icons[2]; an unchecked one shows its type icon again.
		selectedFlags[index - fileStartIndex] = selected;
		fileList.set(index, name, selected ? icons[2] : iconFor(name));
	}

	/**
	 * Creates an empty folder contents list with its commands
	 **/
	private void buildFileList() {
		// A new List is built for each listing, and the remote title is the device name.
		fileList = new List(remoteMode ? deviceName : strings[26], List.IMPLICIT);
		if (browseMode != 1) {
			firstItemIndex = 1;
			fileList.append("..", icons[7]);
		} else
			firstItemIndex = 0;
		if (browseMode != 0)
			fileList.addCommand(commands[1]);
		fileList.addCommand(commands[5]);
		fileList.addCommand(commands[23]);
		fileList.addCommand(commands[24]);
		fileList.addCommand(commands[12]);
		// While holding items, the commands that act on the current list's selection are left out
		// and the cancel command (commands[14]) is added. Rename (commands[11]) is offered only
		// for local lists.
		if (!holdingItems) {
			fileList.addCommand(commands[2]);
			fileList.addCommand(commands[3]);
			fileList.addCommand(commands[6]);
			fileList.addCommand(commands[9]);
			fileList.addCommand(commands[10]);
			fileList.addCommand(commands[19]);
			fileList.addCommand(commands[15]);
			if (!remoteMode)
				fileList.addCommand(commands[11]);
		} else
			fileList.addCommand(commands[14]);
		fileList.setCommandListener(this);
	}

	/**
	 * Sets range of progress gauge
	 * 
	 * @param max      Maximum value = number of total steps
	 * @param itemName Label
	 *                 string for progress gauge
	 **/
	private void showProgress(int max, String itemName) {
		// Does nothing once the operation is cancelled or has failed. The first call on an
		// operation form finds only its text item, so it appends a gauge and a status line; later
		// calls reset and relabel them for the next item.
		if (actionState == 0) {
			if (currentForm.size() > 1) {
				progressGauge.setValue(0);
				progressGauge.setMaxValue(max);
				progressGauge.setLabel(itemName);
				statusItem.setText(null);
			} else {
				progressGauge = new Gauge(itemName, false, max, 0);
				currentForm.append(progressGauge);
				statusItem = new StringItem(null, null);
				currentForm.append(statusItem);
			}
		}
	}

	/**
	 * Shows progress notification
	 **/
	private void showLoadingForm() {
		// A three-step gauge that loadRemoteListing advances while this is the shown screen (16).
		progressGauge = new Gauge(null, false, 3, 0);
		dialogForm = new Form(strings[41]);
		dialogForm.append(strings[48]);
		dialogForm.append(progressGauge);
		dialogForm.setCommandListener(this);
		screenState = 16;
		display.setCurrent(dialogForm);
	}

	/**
	 * Asks for confirmation to overwrite an existing item
	 * 
	 * @param name Duplicate name
	 **/
	private void showOverwriteDialog(String name) {
		// Folders (selectionCount below 0) get a fixed question, while files show their name. Yes
		// and No (commands[7] and [8]) always appear; overwrite-all, skip-all and cancel appear
		// only when more than one file is pasted. This is screen 18.
		currentForm = new Form(strings[53]);
		currentForm.append(selectionCount < 0 ? strings[98]
				: new StringBuffer().append(strings[52]).append(" \n")
						.append(name).toString());
		currentForm.addCommand(commands[7]);
		currentForm.addCommand(commands[8]);
		if (selectionCount > 1) {
			currentForm.addCommand(commands[13]);
			currentForm.addCommand(commands[25]);
			currentForm.addCommand(commands[14]);
		}
		currentForm.setCommandListener(this);
		screenState = 18;
		display.setCurrent(currentForm);
	}

	/**
	 * Asks for confirmation of a delete operation
	 **/
	private void showDeleteDialog(int question) {
		// question 0 is one file, 1 the checked files and 2 a folder, mapped to strings[54] to
		// strings[56]. This is screen 19.
		currentForm = new Form(strings[53]);
		currentForm.append(strings[question + 54]);
		currentForm.addCommand(commands[7]);
		currentForm.addCommand(commands[8]);
		currentForm.setCommandListener(this);
		screenState = 19;
		display.setCurrent(currentForm);
	}

	/**
	 * Creates an informational message form
	 * 
	 * @param message Text string for item
	 * @param modal   True if the message is shown at once with an exit command
	 **/
	private void showMessage(String message, boolean modal) {
		// Modal means the message is shown now with Exit, as screen 24, used when startup cannot
		// continue. Otherwise it is only built, with OK leading to the main menu as screen 23, for
		// the caller to show.
		currentForm = new Form(strings[65]);
		currentForm.append(message);
		currentForm.setCommandListener(this);
		if (!modal) {
			screenState = 23;
			currentForm.addCommand(commands[0]);
		} else {
			screenState = 24;
			currentForm.addCommand(commands[3]);
			display.setCurrent(currentForm);
		}
	}

	/**
	 * Creates an informational message form
	 * 
	 * @param message   Text string for Form
	 * @param isMessage True if the OK command returns to a menu instead of the file list
	 * @param show      True if the form is to be displayed now
	 **/
	private void showMessageForm(String message, boolean isMessage, boolean show) {
		// isMessage picks screen 25, where OK returns to a menu, over screen 26, where OK returns
		// to the file list. With show false, the form waits in dialogForm and screenState is left
		// for showResult or run() to set.
		dialogForm = new Form(strings[65]);
		dialogForm.append(message);
		dialogForm.addCommand(commands[0]);
		dialogForm.setCommandListener(this);
		if (show) {
			screenState = isMessage ? 25 : 26;
			display.setCurrent(dialogForm);
		}
	}

	/**
	 * Shows an error message form which returns to the previous input form
	 * 
	 * @param message Text string for item
	 **/
	private void showErrorForm(String message) {
		dialogForm = new Form(strings[65]);
		dialogForm.append(message);
		dialogForm.addCommand(commands[0]);
		dialogForm.setCommandListener(this);
		// Maps each input screen to an error screen whose OK reshows the same input form: 11 to 32
		// for bookmark names, 28 to 27 for new folders and 29 to 17 for renames.
		switch (screenState) {
			case 11:
				screenState = 32;
				break;
			case 28:
				screenState = 27;
				break;
			case 29:
				screenState = 17;
				break;
			default:
				break;
		}
		display.setCurrent(dialogForm);
	}

	/**
	 * Validates the inputText value on a file rename or create new directory operation
	 * 
	 * @param isNew True if a new item is being created
	 * @return True if inputText is valid
	 **/
	private boolean validateName(boolean isNew) {
		if (inputText.length() == 0) {
			showErrorForm(strings[66]);
			return false;
		}
		// Characters forbidden in names are rejected, and the message lists them.
		if (inputText.indexOf('/') > -1 || inputText.indexOf(':') > -1 || inputText.indexOf('*') > -1
				|| inputText.indexOf('?') > -1 || inputText.indexOf('\"') > -1 || inputText.indexOf('<') > -1
				|| inputText.indexOf('>') > -1 || inputText.indexOf('|') > -1 || inputText.indexOf('\\') > -1) {
			showErrorForm(strings[67] + "\n\\ / : * ? \" < > |");
			return false;
		}
		// Names are compared, ignoring case, with every folder and file row. A rename skips its
		// own row, so changing only the case of a name passes.
		for (int i = firstItemIndex; i < fileList.size(); i++) // Also check for duplicate names
		{
			if (!isNew && i == selectedIndex)
				continue;
			if (fileList.getString(i).toLowerCase().equals(inputText.toLowerCase())) {
				showErrorForm(strings[68]);
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks for confirmation to delete the selected item or the checked list items
	 **/
	private void deleteSelected() {
		// Checked files win over the highlighted row. With none checked, a highlighted file is
		// checked here so the delete loop finds it. A highlighted folder sets selectionCount to
		// -1, and its name is read when deletion is confirmed. The ".." row does nothing.
		if (fileList.size() > 0) {
			selectionCount = 0;
			int selectedIndex = fileList.getSelectedIndex();
			for (int i = fileStartIndex; i < fileList.size(); i++) {
				if (selectedFlags[i - fileStartIndex])
					selectionCount++; // number of checked list items
			}
			if (selectionCount > 0) {
				showDeleteDialog(1);
				return;
			}
			if (fileStartIndex <= selectedIndex) // file
			{
				selectedFlags[selectedIndex - fileStartIndex] = true;
				selectionCount = 1;
				showDeleteDialog(0);
			} else if (selectedIndex > firstItemIndex - 1) // directory
			{
				selectionCount = -1;
				showDeleteDialog(2);
			}
		}
	}

	/**
	 * Puts the selected item or the checked list items to the clipboard, or pastes
	 * the clipboard contents if it is not empty
	 **/
	private void copyOrPaste() {
		// Pasting checks for name clashes from the first file row of the clipboard list, asking
		// about each one.
		if (holdingItems) {
			handleSelection(savedFileStart, 0); // the clipboard is currently not empty
			return;
		}
		// Needs at least one row beyond "..". When nothing is checked, the highlighted folder or
		// file becomes the selection, as in deleteSelected.
		if (fileList.size() > firstItemIndex) {
			selectionCount = 0;
			for (int i = fileStartIndex; i < fileList.size(); i++) {
				if (selectedFlags[i - fileStartIndex])
					selectionCount++; // number of checked list items
			}
			int selectedIndex = fileList.getSelectedIndex();
			if (selectionCount == 0) {
				if (selectedIndex < firstItemIndex)
					return; // invalid list item type
				if (selectedIndex < fileStartIndex) {
					selectedName = fileList.getString(selectedIndex);
					selectionCount = -1; // directory
				} else {
					selectedFlags[selectedIndex - fileStartIndex] = true;
					selectionCount = 1;
				}
			}
			if (!remoteMode) // remember path of the current list in local file system for when returning
				// to the list after selecting the paste command
				pastePath = currentPath;
			// The whole list and its file start are kept as the clipboard. selectedFlags stays
			// with them, since listings do not replace it while holdingItems is true.
			savedRemoteMode = remoteMode;
			savedList = fileList;
			savedFileStart = fileStartIndex;
			holdingItems = true;
			// The copy command now reads as paste; finishOperation puts the original label back.
			commands[12] = new Command(strings[95], Command.SCREEN, 4);
			showMainMenu();
			screenState = 1;
			display.setCurrent(mainList);
		}
	}

	/**
	 * Shows input form for editing file name
	 * 
	 * @param name Old name, or null if creating a new
	 *             directory
	 **/
	private void showRenameForm(String name) {
		// With null, this is the new-folder form, screen 28, prefilled with strings[5]. Otherwise
		// it is the rename form, screen 29, and the maximum length is raised to the name's own
		// length when it exceeds 200 so the existing name fits.
		if (name == null) {
			nameField = new TextField(strings[57], strings[5], 200, TextField.ANY);
			currentForm = new Form(strings[5]);
			screenState = 28;
		} else {
			nameField = new TextField(strings[57], name, name.length() < 201 ? 200 : name.length(),
					TextField.ANY);
			currentForm = new Form(strings[11]);
			screenState = 29;
		}
		currentForm.append(nameField);
		currentForm.addCommand(commands[0]);
		currentForm.addCommand(commands[1]);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	/**
	 * Asynchronous operation thread
	 **/
	public void run() {
		// Task 0 loops until refreshCounter changes. Several loops can overlap briefly, but each
		// stops once the counter differs from the value it started with.
		if (pendingTask == 0) { // progress refresh loop
			int timeoutID = refreshCounter;
			while (refreshCounter == timeoutID) {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException ex) {
				}
				if (refreshCounter != timeoutID)
					break;
				// Mode 1: the search gauge counts from 0 to 20 and wraps.
				if (progressState == 1)
					progressGauge.setValue(progressGauge.getValue() == 20 ? 0 : progressGauge.getValue() + 1);
				// Mode 2: a new language row was picked. The wait form uses fixed texts in the
				// target language because strings is not reloaded yet. progressState 3 stops the
				// polling until task -2 rebuilds the menus and sets it back to 2.
				if (progressState == 2 && languageIndex != savedList.getSelectedIndex()) { // language changed
					progressState = 3;
					languageIndex = savedList.getSelectedIndex();
					switch (languageIndex) {
						case 1: // Czech
							currentForm = new Form("Prosím čekejte");
							currentForm.append("Načítám data");
							break;
						case 2: // Slovak
							currentForm = new Form("Prosím čakajte");
							currentForm.append("Načítám dáta");
							break;
						case 3: // Russian
							currentForm = new Form("Ожидайте");
							currentForm.append("Загрузка");
							break;
						case 4: // German
							currentForm = new Form("Bitte warten");
							currentForm.append("Lade Daten");
							break;
						case 5: // Polish
							currentForm = new Form("Proszę czekać");
							currentForm.append("Ładowanie danych");
							break;
						case 6: // Spanish
							currentForm = new Form("Por favor Espere");
							currentForm.append("Cargando datos");
							break;
						case 7: // Portuguese
							currentForm = new Form("Por favor Aguarde");
							currentForm.append("Carregando datos");
							break;
						case 8: // Serbian
							currentForm = new Form("Sacekajte");
							currentForm.append("Ucitavam podatke");
							break;
						case 9: // Ukrainian
							currentForm = new Form("Зачекайте будь ласка");
							currentForm.append("Завантаження даних");
							break;
						case 10: // Arabic
							currentForm = new Form("الرجاء الإنتظار");
							currentForm.append("تحميل البيانات\u200e");
							break;
						case 11: // French
							currentForm = new Form("Patienter s'il vous plaît");
							currentForm.append("Chargement des données");
							break;
						case 12: // Italian
							currentForm = new Form("Attendi");
							currentForm.append("Sto caricando i dati");
							break;
						case 13: // Lithuanian
							currentForm = new Form("Prašome palaukti");
							currentForm.append("Kraunama");
							break;
						default: // English
							currentForm = new Form("Please wait");
							currentForm.append("Loading data");
							break;
					}
					display.setCurrent(currentForm);
					startTask(-2);
				}
				// Transfer status, skipped once the operation is cancelled or has failed.
				if (progressState > 3 && actionState == 0) { // file transfer
					StringBuffer progressText = new StringBuffer();
					if (progressState > 4) { // estimated remaining time
						progressText.append(strings[102]).append(' ');
						if (progressBytes > 0) {
							// progressBytes counts the last 3 s. With 300000 bytes left after
							// subtracting and 30000 moved, the rate is 10000 B/s and secs is 30,
							// shown as "0:30"; 3700 s would show "1:01:40".
							progressTotal -= progressBytes;
							// the refresh occurs every 3 seconds
							long secs;
							if ((secs = progressTotal / (progressBytes / 3)) / 3600 > 0) {
								progressText.append(secs / 3600).append(':'); // "h:"
								if ((secs %= 3600) / 60 < 10)
									progressText.append('0');
							}
							progressText.append(secs / 60).append(':'); // "mm:ss"
							long seconds;
							if ((seconds = secs % 60) < 10)
								progressText.append('0');
							if (seconds == 0) // do not display 0:00
								seconds = 1;
							progressText.append(seconds);
						} else
							progressText.append('?');
						progressText.append('\n');
					}
					if (progressState < 6) {
						// For example, 30720 bytes in 3 s gives 10240 B/s. Times 10 is 102400, and
						// >> 10 gives 100, shown as "10,0".
						int speed = (progressBytes / 3 * 10) >> 10; // speed in tenths of KiB/sec
						progressText.append(strings[103]).append(' ')
								.append(speed / 10).append(',').append(speed % 10).append(' ')
								.append(strings[112]);
					}
					progressBytes = 0;
					statusItem.setText(progressText.toString());
				}
			}
			return;
		}
		// Only one file or menu task runs at a time. The refresh loop returned above and never
		// sets busy.
		if (busy)
			return; // already running a queued task
		busy = true;
		// Menu tasks reset busy themselves and return before the connection handling below.
		if (pendingTask < 0) { // menu action
			switch (pendingTask) {
				case -2: // reload strings after a language change
					strings = LocaleStrings.forLanguage(languageIndex);
					createCommands();
					showMainMenu();
					showOptionsMenu();
					showLanguageMenu();
					busy = false;
					return;
				case -1: // show Bluetooth devices list
					searchDevices();
					actionState = 0;
					busy = false;
					return;
				default:
					break;
			}
		}
		// Task 10 ends or cancels a paste. The source list's state comes back and the clipboard is
		// cleared, then the listing below is reloaded.
		if (pendingTask == 10) { // paste finished or cancelled
			swapClipboardState();
			finishOperation();
		}
		if (remoteMode) {
			// With stayConnected off, run() closes the session after each task and leaves
			// connectionState at 1, so the next remote task reconnects first.
			if (stayConnected || connectionState != 1 || reconnect()) // reconnect if the connection was closed
			{
				task: switch (pendingTask) {
					case 1: // open root
						showLoadingForm();
						// First task on a device: find the service, connect and open the session.
						// Any failure forgets the device and shows a message that returns to a
						// menu.
						if (connectionState > 0) { // connect and log in
							switch (bluetoothClient.searchService()) {
								case BluetoothClient.SERVICE_SEARCH_COMPLETED: // service found
									if (bluetoothClient.connect() && connectSession()) {
										connectionState = 0;
										break;
									}
									disconnect(true);
									showMessageForm(strings[76], true, true);
									break task;
								case BluetoothClient.SERVICE_SEARCH_NO_RECORDS:
									disconnect(true);
									showMessageForm(strings[109], true, true);
									break task;
								default:
									disconnect(true);
									showMessageForm(strings[76], true, true);
									break task;
							}
						}
						// Goes to the remote root and lists it. A failed root change after a
						// successful connect closes the session.
						if (changeRemoteDir(null, false, false)) {
							loadRemoteListing(true);
							break;
						}
						if (connectionState == 0) {
							disconnect(true);
							showMessageForm(strings[75], true, true);
						}
						break;
					case 2: // go back
						showLoadingForm();
						// On a failed folder change, the device's current folder is listed again
						// and the failure message prepared by changeRemoteDir is shown over it as
						// screen 26.
						if (!changeRemoteDir(null, true, false)) {
							if (connectionState == 0 && loadRemoteListing(false)) {
								screenState = 26;
								display.setCurrent(dialogForm);
							}
							break;
						}
						loadRemoteListing(true);
						break;
					case 3: // open
						showLoadingForm();
						if (!changeRemoteDir(fileList.getString(fileList.getSelectedIndex()), false, false)) {
							if (connectionState == 0 && loadRemoteListing(false)) {
								screenState = 26;
								display.setCurrent(dialogForm);
							}
							break;
						}
						loadRemoteListing(true);
						break;
					case 4: // create directory
						showLoadingForm();
						// Creating a folder through set-path with create allowed also enters it,
						// so a step up is needed before the parent is listed again.
						if (changeRemoteDir(inputText, false, true) && changeRemoteDir(null, true, false)) {
							loadRemoteListing(true);
							break;
						}
						if (connectionState == 0 && loadRemoteListing(false)) {
							screenState = 26;
							display.setCurrent(dialogForm);
						}
						break;
					case 5: // delete
						deleteItems();
						break;
					case 6: // paste
						pasteItems();
						break;
					case 9: // refresh
					case 10:
						showLoadingForm();
						loadRemoteListing(true);
						break;
					default:
						break;
				}
			}
		} else {
			switch (pendingTask) {
				case 1: // open storage root
					// Local browsing always starts at the file system root URL.
					currentPath = "file:///";
					openDirectory(null, false, true);
					break;
				case 2: // go back
					openDirectory(null, true, true);
					break;
				case 3: // open
					openDirectory(fileList.getString(fileList.getSelectedIndex()), false, true);
					break;
				case 4: // create directory
					showLoadingForm();
					makeDirectory(new StringBuffer().append(currentPath).append(inputText).toString(), true);
					break;
				case 5: // delete
					deleteItems();
					break;
				case 6: // paste
					pasteItems();
					break;
				case 7: { // rename file/folder
					showLoadingForm();
					String path = new StringBuffer().append(currentPath).append(fileList.getString(selectedIndex))
							.toString();
					// Folder paths get a trailing '/', as the file store calls here and in
					// deleteLocalItem expect for folders.
					if (selectedIndex < fileStartIndex)
						path = new StringBuffer().append(path).append('/').toString();
					if (fileAccess.renameFile(path, inputText)) {
						progressGauge.setValue(progressGauge.getMaxValue());
						openDirectory(null, false, true);
						break;
					}
					// If the listing also fails, the message leads to the main menu instead of the
					// list.
					showMessageForm(selectedIndex < fileStartIndex ? strings[81] : strings[82],
							openDirectory(null, false, false), true);
					break;
				}
				case 8: { // list item properties
					int i = fileList.getSelectedIndex();
					StringBuffer buffer = new StringBuffer();
					// getFileStats gives the size (-1 when unknown) and the modification time in
					// ms since the epoch (0 when unknown).
					long[] stats = fileAccess.getFileStats(new StringBuffer().append(currentPath)
							.append(fileList.getString(i)).toString(), i < fileStartIndex);
					currentForm = new Form(strings[2]);
					buffer.append(strings[57]).append('\n')
							.append(fileList.getString(i)).append('\n');
					buffer.append(strings[58]).append('\n')
							.append(i < fileStartIndex ? strings[59] : strings[60])
							.append('\n');
					if (stats[0] > -1)
						buffer.append(strings[61]).append('\n')
								.append(formatSize(stats[0])).append('\n');
					if (stats[1] > 0) {
						buffer.append(strings[92]).append('\n');
						// A UTC calendar plus the chosen offset shows local time independent of
						// the device's zone setting.
						Date accessDate = new Date(stats[1] + timeZoneOffset);
						Calendar accessTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")); // UTC plus timeZoneOffset
						accessTime.setTime(accessDate);
						StringBuffer timeString = new StringBuffer();
						timeString.append(accessTime.get(Calendar.DATE)).append('.')
								.append(accessTime.get(Calendar.MONTH) + 1).append('.')
								.append(accessTime.get(Calendar.YEAR)).append(' ');
						timeString.append(accessTime.get(Calendar.HOUR_OF_DAY)).append(':');
						if (accessTime.get(Calendar.MINUTE) < 10) {
							timeString.append('0');
						}
						timeString.append(accessTime.get(Calendar.MINUTE)).append(':');
						if (accessTime.get(Calendar.SECOND) < 10) {
							timeString.append('0');
						}
						timeString.append(accessTime.get(Calendar.SECOND));
						buffer.append(timeString.toString()).append('\n');
					}
					buffer.append(strings[110]).append('\n')
							.append(strings[26])
							.append(currentPath.substring(7, currentPath.length() - 1).replace('/', '\\'))
							.append('\n');
					currentForm.append(buffer.toString());
					currentForm.addCommand(commands[1]);
					currentForm.setCommandListener(this);
					screenState = 20;
					display.setCurrent(currentForm);
					break;
				}
				case 9: // refresh
					openDirectory(null, false, true);
					break;
				case 10: // paste finished
					if (!openDirectory(null, false, false)) {
						screenState = 13;
						display.setCurrent(fileList);
						break;
					}
					screenState = 25;
					display.setCurrent(dialogForm);
					break;
				default:
					break;
			}
		}
		// Closes the session after each task unless stayConnected is set or the app is exiting.
		// connectionState 1 keeps the device for reconnect.
		if (connectionState == 0 && (!stayConnected || actionState == 4))
			disconnect(false);
		busy = false;
		actionState = 0;
	}

	/**
	 * Swaps the state of the clipboard source with the current one
	 **/
	private void swapClipboardState() {
		// Only a local source has a path in pastePath to exchange. With a remote source,
		// currentPath stays the local destination, which downloadFile writes into.
		if (!savedRemoteMode) {
			String tempName = currentPath;
			currentPath = pastePath;
			pastePath = tempName;
		}
		// Both flags flip together, so after the swap remoteMode describes the source, and the two
		// still differ for a cross-storage paste.
		if (remoteMode != savedRemoteMode) {
			remoteMode = !remoteMode;
			savedRemoteMode = !savedRemoteMode;
		}
		// Swaps without a temporary: with 3 and 5, fileStartIndex becomes 8, savedFileStart
		// becomes 8 - 5 = 3, and fileStartIndex becomes 8 - 3 = 5.
		fileStartIndex += savedFileStart;
		savedFileStart = fileStartIndex - savedFileStart;
		fileStartIndex -= savedFileStart;
		fileList = savedList;
		savedList = null;
	}

	/**
	 * Cleans up after a paste operation
	 **/
	private void finishOperation() {
		// Restores the copy label of commands[12] and rebuilds the main menu without clipboard
		// entries.
		commands[12] = new Command(strings[12], Command.SCREEN, 4);
		statusItem = null;
		moving = false;
		holdingItems = false;
		showMainMenu();
	}

	/**
	 * Reloads the current folder contents and displays the list or the pending message
	 **/
	private void showResult() {
		// After a cross-storage paste with the session closed, the listing cannot be reloaded.
		if (remoteMode != savedRemoteMode && connectionState > 0)
			actionState = 3;
		if (actionState < 3) {
			if (!remoteMode) {
				if (openDirectory(null, false, false))
					actionState = 3;
			} else if (!loadRemoteListing(false) && connectionState > 0)
				actionState = 3;
		}
		// Cancelled (1) or fine (0) shows the list. 2 shows the waiting message with OK back to
		// the list, and 3 shows it with OK back to a menu.
		if (actionState < 2) {
			screenState = 13;
			display.setCurrent(fileList);
		} else {
			if (actionState == 2)
				screenState = 26;
			else
				screenState = 25;
			display.setCurrent(dialogForm);
		}
	}

	/**
	 * Pastes the clipboard contents into the destination location
	 **/
	private void pasteItems() {
		// Operation form with Stop, screen 14. Its single text item is what showProgress checks
		// for to add the gauge on first use.
		currentForm = new Form(strings[41]);
		currentForm.append(selectionCount == -1 ? !moving ? strings[43] : strings[46]
				: !moving ? strings[42] : strings[45]);
		currentForm.addCommand(commands[4]);
		currentForm.setCommandListener(this);
		screenState = 14;
		display.setCurrent(currentForm);
		// Equal modes mean a local paste, since remote-to-remote cannot be chosen.
		if (savedRemoteMode == remoteMode) { // local to local
			if (selectionCount == -1) {
				if (pastePath.toLowerCase().equals(currentPath.toLowerCase())) {
					actionState = 2;
					showMessageForm(strings[69], false, false);
				} else if (pastePath.toLowerCase().startsWith(new StringBuffer().append(currentPath)
						.append(selectedName).append('/').toString().toLowerCase())) { // folder into itself
					actionState = 2;
					showMessageForm(strings[85], false, false);
				} else {
					copyFolder(selectedName);
				}
			} else {
				copyLocalFiles(false);
			}
		} else if (remoteMode) { // remote to local
			if (selectionCount == -1) {
				downloadFolder(selectedName);
			} else {
				downloadFiles(false);
			}
		} else if (stayConnected || connectionState != 1 || reconnect()) { // local to remote
			// Uploading needs the session; a failed reconnect has already shown its own message.
			if (selectionCount == -1) {
				uploadFolder(selectedName);
			} else {
				uploadFiles(false);
			}
		}
		// The clipboard is cleared whatever the outcome. The source listing is then reloaded, and
		// the list or the pending message is shown.
		finishOperation();
		showResult();
	}

	/**
	 * Recursively copies a local folder
	 * 
	 * @param name Folder name
	 **/
	private void copyFolder(String name) {
		// Recursive step: enters the source subfolder, which replaces fileList, and creates the
		// same folder under pastePath. It copies the files, then recurses into the subfolders
		// before stepping both paths back out.
		int created = 1;
		if (openDirectory(name, false, false)) {
			actionState = 2;
			return;
		}
		if (!makeDirectory(new StringBuffer().append(pastePath).append(name).toString(), false)) {
			actionState = 2;
			created = 0;
		}
		pastePath = new StringBuffer().append(pastePath).append(name).append('/').toString();
		copyLocalFiles(true);
		if (actionState == 0 && fileStartIndex - firstItemIndex > 0) {
			// Subfolder names are copied out first because each recursive call replaces fileList.
			String[] copyList = new String[fileStartIndex - firstItemIndex]; // subfolders
			for (int i = firstItemIndex; i < fileStartIndex; i++)
				copyList[i - firstItemIndex] = fileList.getString(i);
			for (int i = 0; i < copyList.length && actionState == 0; i++)
				copyFolder(copyList[i]);
		}
		currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
		if (created == 1)
			pastePath = pastePath.substring(0, pastePath.lastIndexOf('/', pastePath.length() - 2) + 1);
		// For a move, the source folder is removed once all of its contents were moved without
		// error.
		if (actionState == 0 && moving && !deleteLocalItem(name, true))
			actionState = 2;
	}

	/**
	 * Recursively uploads a local folder to the remote device
	 * 
	 * @param name Folder name
	 **/
	private void uploadFolder(String name) {
		// Creates and enters the remote folder, enters the local one, uploads its files and
		// recurses into subfolders, then steps out of both. If create-and-enter fails, a plain
		// enter is tried only while connectionState is not 0.
		int opened = 1;
		if (!changeRemoteDir(name, false, true) && (connectionState == 0 || !changeRemoteDir(name, false, false))) {
			actionState = 2;
			return;
		}
		if (openDirectory(name, false, false)) {
			actionState = 2;
			opened = 0;
		}
		uploadFiles(true);
		if (fileStartIndex - firstItemIndex > 0) {
			String[] copyList = new String[fileStartIndex - firstItemIndex]; // subfolders
			for (int i = firstItemIndex; i < fileStartIndex; i++)
				copyList[i - firstItemIndex] = fileList.getString(i);
			for (int i = 0; i < copyList.length && actionState == 0; i++)
				uploadFolder(copyList[i]);
		}
		// Stepping up is skipped after an error, leaving the remote folder where it is.
		if (actionState < 2 && !changeRemoteDir(null, true, false))
			actionState = 2;
		if (opened == 1)
			currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
		if (actionState == 0 && moving && !deleteLocalItem(name, true))
			actionState = 2;
	}

	/**
	 * Tells whether a remote name would lead out of currentPath (it holds / or \, or is ..)
	 **/
	private static boolean leavesFolder(String name) {
		// Names come from the device's listing; refusing these keeps downloads under currentPath.
		return name.indexOf('/') > -1 || name.indexOf('\\') > -1 || name.equals("..");
	}

	/**
	 * Recursively downloads a remote folder
	 * 
	 * @param name Folder name
	 **/
	private void downloadFolder(String name) {
		// Mirror of uploadFolder: enters the remote folder, lists it, creates the local folder,
		// downloads its files and recurses. A failed step up afterwards sets actionState 3 rather
		// than 2, so the final message leads back to a menu.
		int created = 1;
		if (leavesFolder(name)) {
			showMessageForm(new StringBuffer().append(strings[51]).append(" ").append(name).toString(), false, false);
			actionState = 2;
			return;
		}
		if (!changeRemoteDir(name, false, false)) {
			actionState = 2;
			return;
		}
		// loadRemoteListing replaces fileList and fileInfos with this folder's remote contents,
		// which the loops below read.
		if (!loadRemoteListing(false)
				|| !makeDirectory(new StringBuffer().append(currentPath).append(name).toString(), false)) {
			actionState = 2;
			created = 0;
		}
		currentPath = new StringBuffer().append(currentPath).append(name).append('/').toString();
		downloadFiles(true);
		if (fileStartIndex - firstItemIndex > 0) {
			String[] copyList = new String[fileStartIndex - firstItemIndex]; // subfolders
			for (int i = firstItemIndex; i < fileStartIndex; i++)
				copyList[i - firstItemIndex] = fileList.getString(i);
			for (int i = 0; i < copyList.length && actionState == 0; i++)
				downloadFolder(copyList[i]);
		}
		if (actionState < 2 && !changeRemoteDir(null, true, false))
			actionState = 3;
		if (created == 1)
			currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
		if (actionState == 0 && moving && !deleteRemoteItem(name, true))
			actionState = 2;
	}

	/**
	 * Copies the files of the current local list
	 * 
	 * @param all True to copy all files, false for the checked ones only
	 **/
	private void copyLocalFiles(boolean all) {
		// Stops before each file once the operation is cancelled or has failed. When moving, each
		// source file is deleted right after its copy succeeds, and only if not cancelled.
		int size = fileList.size();
		for (int i = fileStartIndex; i < size; i++) {
			if (actionState > 0)
				return;
			if (!all && !selectedFlags[i - fileStartIndex])
				continue;
			String name = fileList.getString(i);
			if (!copyFile(name)
					|| (moving && actionState == 0 && !deleteLocalItem(name, false))) {
				actionState = 2;
				return;
			}
			if (actionState > 0)
				return;
			progressGauge.setValue(progressGauge.getMaxValue());
		}
	}

	/**
	 * Uploads the files of the current local list to the remote device
	 * 
	 * @param all True to upload all files, false for the checked ones only
	 **/
	private void uploadFiles(boolean all) {
		int size = fileList.size();
		for (int i = fileStartIndex; i < size; i++) {
			if (actionState > 0)
				return;
			if (!all && !selectedFlags[i - fileStartIndex])
				continue;
			String name = fileList.getString(i);
			if (!uploadFile(name) || (moving && actionState == 0 && !deleteLocalItem(name, false))) {
				actionState = 2;
				return;
			}
			if (actionState > 0)
				return;
			progressGauge.setValue(progressGauge.getMaxValue());
		}
	}

	/**
	 * Downloads the files of the current remote list
	 * 
	 * @param all True to download all files, false for the checked ones only
	 **/
	private void downloadFiles(boolean all) {
		int size = fileList.size();
		for (int i = fileStartIndex; i < size; i++) {
			if (actionState > 0)
				return;
			if (!all && !selectedFlags[i - fileStartIndex])
				continue;
			String name = fileList.getString(i);
			// Sizes come from fileInfos, aligned with the list rows from firstItemIndex.
			if (!downloadFile(name, Long.parseLong(((String[]) fileInfos.elementAt(i - firstItemIndex))[0]))
					|| (moving && actionState == 0 && !deleteRemoteItem(name, false))) {
				actionState = 2;
				return;
			}
			if (actionState > 0)
				return;
			progressGauge.setValue(progressGauge.getMaxValue());
		}
	}

	/**
	 * Deletes the selected folder or the checked files
	 **/
	private void deleteItems() {
		// holdingItems is set during the delete, so the listings made while descending keep
		// selectedFlags and skip the modified attribute.
		holdingItems = true;
		currentForm = new Form(strings[41]);
		currentForm.append(selectionCount > -1 ? strings[49] : strings[50]);
		currentForm.addCommand(commands[4]);
		currentForm.setCommandListener(this);
		screenState = 14;
		display.setCurrent(currentForm);
		if (remoteMode) {
			if (selectionCount == -1)
				deleteRemoteFolder(selectedName);
			else
				deleteRemoteFiles(false);
		} else if (selectionCount == -1)
			deleteLocalFolder(selectedName);
		else
			deleteLocalFiles(false);
		holdingItems = false;
		showResult();
	}

	/**
	 * Recursively deletes a remote folder
	 * 
	 * @param name Folder name
	 */
	private void deleteRemoteFolder(String name) {
		// Enters, lists and deletes the files, recurses into subfolders, steps back up and finally
		// deletes the now empty folder itself. After a failed listing nothing more is deleted and
		// no step up is sent.
		if (!changeRemoteDir(name, false, false)) {
			actionState = 2;
			return;
		}
		if (!loadRemoteListing(false)) {
			actionState = 2;
		}
		deleteRemoteFiles(true);
		if (actionState == 0) // directory listing has been loaded
		{
			if (fileStartIndex - firstItemIndex > 0) // folder contains subfolders
			{
				String[] copyList = new String[fileStartIndex - firstItemIndex]; // list of directories
				for (int i = firstItemIndex; i < fileStartIndex; i++)
					copyList[i - firstItemIndex] = fileList.getString(i);
				for (int i = 0; i < copyList.length && actionState == 0; i++)
					deleteRemoteFolder(copyList[i]);
			}
		}
		// Sets 3 instead of 2 when the step up fails, so the final message returns to a menu.
		if (actionState < 2 && !changeRemoteDir(null, true, false)) {
			actionState = 3;
		}
		if (actionState == 0) {
			showProgress(1, name);
			if (deleteRemoteItem(name, true)) {
				progressGauge.setValue(progressGauge.getMaxValue());
			} else
				actionState = 2;
		}
	}

	/**
	 * Recursively deletes a local folder
	 * 
	 * @param name Folder name
	 */
	private void deleteLocalFolder(String name) {
		// Same order as deleteRemoteFolder, for the local store: contents first, then the folder
		// once currentPath points at its parent.
		if (openDirectory(name, false, false)) {
			actionState = 2;
			return;
		}
		deleteLocalFiles(true);
		if (actionState == 0 && fileStartIndex - firstItemIndex > 0) {
			String[] copyList = new String[fileStartIndex - firstItemIndex]; // subfolders
			for (int i = firstItemIndex; i < fileStartIndex; i++)
				copyList[i - firstItemIndex] = fileList.getString(i);
			for (int i = 0; i < copyList.length && actionState == 0; i++)
				deleteLocalFolder(copyList[i]);
		}
		currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
		if (actionState == 0) {
			showProgress(1, name);
			if (deleteLocalItem(name, true)) {
				progressGauge.setValue(progressGauge.getMaxValue());
			} else
				actionState = 2;
		}
	}

	/**
	 * Deletes the files of the current remote list
	 * 
	 * @param all True to delete all files, false for the checked ones only
	 **/
	private void deleteRemoteFiles(boolean all) {
		int size = fileList.size();
		for (int i = fileStartIndex; i < size; i++) {
			if (actionState > 0)
				return;
			if (!all && !selectedFlags[i - fileStartIndex])
				continue;
			String name = fileList.getString(i);
			showProgress(1, name);
			if (!deleteRemoteItem(name, false)) {
				actionState = 2;
				return;
			}
			if (actionState > 0)
				return;
			progressGauge.setValue(progressGauge.getMaxValue());
		}
	}

	/**
	 * Deletes the files of the current local list
	 * 
	 * @param all True to delete all files, false for the checked ones only
	 **/
	private void deleteLocalFiles(boolean all) {
		int size = fileList.size();
		for (int i = fileStartIndex; i < size; i++) {
			if (actionState > 0)
				return;
			if (!all && !selectedFlags[i - fileStartIndex])
				continue;
			String name = fileList.getString(i);
			showProgress(1, name);
			if (!deleteLocalItem(name, false)) {
				actionState = 2;
				return;
			}
			if (actionState > 0)
				return;
			progressGauge.setValue(progressGauge.getMaxValue());
		}
	}

	/**
	 * Checks the clipboard items for existing names in the destination list and
	 * starts the paste
	 * 
	 * @param startIndex Clipboard list index to continue the check from
	 * @param mode       0 to ask for each existing item, 1 to overwrite all, 2 to skip existing items
	 **/
	private void handleSelection(int startIndex, int mode) {
		// A folder is checked against all rows before fileStartIndex, which are the folders and
		// "..". On a clash, selectedIndex -2 makes Yes call handleSelection(-1, 0), which skips
		// this check and goes on.
		if (selectionCount == -1 && startIndex > -1) {
			for (int i = 0; i < fileStartIndex; i++) {
				if (selectedName.toLowerCase().equals(fileList.getString(i).toLowerCase())) {
					selectedIndex = -2;
					showOverwriteDialog(selectedName);
					return;
				}
			}
		} else if (selectionCount > 0 && mode != 1) {
			// For files, each checked clipboard row from startIndex is compared, ignoring case,
			// with every destination file. Mode 0 stops at the first clash and remembers the row
			// for the dialog; mode 2 unchecks the row and lowers the count; mode 1 skips the
			// checking.
			for (; startIndex < savedList.size(); startIndex++) {
				if (selectedFlags[startIndex - savedFileStart]) {
					for (int i = fileStartIndex; i < fileList.size(); i++) {
						if (savedList.getString(startIndex).toLowerCase()
								.equals(fileList.getString(i).toLowerCase())) {
							if (mode != 2) {
								selectedIndex = startIndex;
								showOverwriteDialog(savedList.getString(startIndex));
								return;
							}
							selectedFlags[startIndex - savedFileStart] = false;
							selectionCount--;
						}
					}
				}
			}
		}
		// If anything is left to paste, the state swaps to the source and task 6 runs. If skipping
		// removed everything, task 10 ends the paste.
		if (selectionCount != 0) {
			swapClipboardState();
			startTask(6);
			return;
		}
		startTask(10);
	}

	/**
	 * Signals the Thread to perform a task
	 * 
	 * @param task Task type, 0 for the progress refresh loop
	 **/
	private void startTask(int task) {
		// Each task gets its own thread. While busy, only the refresh loop may start, and other
		// requests are dropped.
		if (!busy || task == 0) {
			pendingTask = task;
			new Thread(this).start();
		}
	}

	/**
	 * Checks or unchecks all files of the list
	 **/
	private void markAll(boolean selected) {
		// Touches only rows whose mark differs, so unchanged rows are not redrawn.
		int size = fileList.size();
		for (int i = fileStartIndex; i < size; i++) {
			if (selectedFlags[i - fileStartIndex] == !selected)
				setItemSelected(i, fileList.getString(i), selected);
		}
	}

	/**
	 * Goes to the parent folder or leaves the storage root
	 **/
	private void navigateBack() {
		if ((remoteMode ? remotePath.length() : currentPath.length()) > 8) {
			startTask(2);
			return;
		}
		if (remoteMode) {
			fileList = null;
			showStorageMenu();
			return;
		}
		fileList = null;
		screenState = 1;
		display.setCurrent(mainList);
	}

	/**
	 * Saves the entered bookmark name
	 **/
	private void applyBookmarkName() {
		// Empty names are rejected. For a new bookmark (selectedIndex -1) the list is loaded
		// first, since bookmarks is null outside the bookmark screen. An unchanged name of an
		// existing bookmark just returns.
		String name;
		if ((name = nameField.getString()).length() == 0) {
			showErrorForm(strings[66]);
			return;
		}
		if (selectedIndex == -1)
			loadBookmarks(false);
		else if (name.equals(bookmarks[selectedIndex][0])) {
			screenState = 9;
			display.setCurrent(fileList);
			return;
		}
		// Duplicate names, ignoring case, are rejected, except the bookmark's own entry.
		for (int i = 0; i < bookmarks.length; i++) {
			if (i != selectedIndex && name.toLowerCase().equals(bookmarks[i][0].toLowerCase())) {
				showErrorForm(strings[90]);
				return;
			}
		}
		if (selectedIndex == -1) { // new bookmark
			// The address comes from the device picked with commands[20], and the device list
			// stays shown.
			saveBookmarks(name, bluetoothClient.address, -1);
			screenState = 30;
			display.setCurrent(fileList);
			return;
		}
		// Renames the entry in memory and rewrites record 2, then reloads to show the list again.
		bookmarks[fileList.getSelectedIndex()][0] = name;
		saveBookmarks(null, null, -1);
		loadBookmarks(true);
	}

	/**
	 * Everything but a list selection is dispatched here by Command and then by screenState. List
	 * selections and commands[21] fall through to the labelled block below.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command != List.SELECT_COMMAND && command != commands[21]) {
			if (command == commands[0]) {
				switch (screenState) {
					case 11:
						applyBookmarkName();
						return;
					case 17:
						screenState = 29;
						display.setCurrent(currentForm);
						return;
					case 23:
						screenState = 1;
						display.setCurrent(mainList);
						return;
					case 25:
						if (!remoteMode) {
							screenState = 1;
							display.setCurrent(mainList);
							return;
						}
						showStorageMenu();
						return;
					case 26:
						screenState = 13;
						display.setCurrent(fileList);
						return;
					case 27:
						screenState = 28;
						display.setCurrent(currentForm);
						return;
					case 28:
						inputText = nameField.getString();
						if (validateName(true))
							startTask(4);
						return;
					case 29:
						inputText = nameField.getString();
						if (fileList.getString(selectedIndex).equals(inputText)) {
							screenState = 13;
							display.setCurrent(fileList);
							return;
						}
						if (validateName(false))
							startTask(7);
						return;
					case 32:
						screenState = 11;
						display.setCurrent(currentForm);
						return;
					default:
						return;
				}
			}
			if (command == commands[1]) {
				switch (screenState) {
					case 2:
					case 3:
					case 4:
						screenState = 1;
						display.setCurrent(mainList);
						return;
					case 5:
						stopProgress();
						screenState = 4;
						display.setCurrent(fileList);
						return;
					case 6:
						// Options forms apply their choices when left with Back; there is no
						// separate OK.
						browseMode = optionGroup.getSelectedIndex();
						humanReadableSize = optionGroup2.getSelectedIndex() == 0;
						screenState = 4;
						display.setCurrent(fileList);
						return;
					case 7:
						stayConnected = optionGroup.getSelectedIndex() == 0;
						blockSizeIndex = optionGroup2.getSelectedIndex();
						screenState = 4;
						display.setCurrent(fileList);
						return;
					case 8:
						// Reverses showTimeZoneMenu: row i stands for i * 1800 s plus the seconds
						// past the half hour, minus UTC now. At 10:47:20 UTC, row 23 gives 41400 +
						// 2840 - 38840 = 5400, minus 1800 because 2840 ≥ 1800, so 3600 s, or +1 h.
						timeZoneOffset = 1800 * savedList.getSelectedIndex() + selectedIndex % 3600 - selectedIndex;
						if (selectedIndex % 3600 >= 1800)
							timeZoneOffset -= 1800;
						// Folds the offset into the range above -12 h and up to +12 h. Row 1 at
						// the same time gives -36000 s (-10 h), while a raw 79200 would become
						// -7200.
						if (timeZoneOffset > 43200) // local day after UTC's
							timeZoneOffset -= 86400;
						else if (timeZoneOffset <= -43200) // local day before UTC's
							timeZoneOffset += 86400;
						timeZoneOffset *= 1000;
						screenState = 4;
						display.setCurrent(fileList);
						return;
					case 9:
						bookmarks = null;
						screenState = 3;
						display.setCurrent(storageMenu);
						return;
					case 11:
						screenState = selectedIndex == -1 ? 30 : 9;
						display.setCurrent(fileList);
						return;
					case 12:
						showStorageMenu();
						return;
					case 13:
						navigateBack();
						return;
					case 20:
					case 28:
					case 29:
						screenState = 13;
						display.setCurrent(fileList);
						return;
					case 30:
						showStorageMenu();
						return;
					case 31:
						screenState = 3;
						display.setCurrent(storageMenu);
						return;
					default:
						return;
				}
			}
			if (command == commands[2]) {
				switch (screenState) {
					case 3: { // device properties
						StringBuffer buffer = new StringBuffer();
						currentForm = new Form(strings[2]);
						buffer.append(strings[57]).append('\n').append(deviceName).append('\n');
						// Shows characters 8 to 19 of bluetoothClient.address upper-cased, plus
						// the byte counters that disconnect(true) resets.
						buffer.append(strings[111]).append('\n')
								.append(bluetoothClient.address.substring(8, 20).toUpperCase()).append('\n');
						buffer.append(strings[71]).append('\n').append(formatSize(bluetoothClient.bytesSent))
								.append('\n');
						buffer.append(strings[104]).append('\n').append(formatSize(bluetoothClient.bytesReceived))
								.append('\n');
						currentForm.append(buffer.toString());
						currentForm.addCommand(commands[1]);
						currentForm.setCommandListener(this);
						screenState = 31;
						display.setCurrent(currentForm);
						return;
					}
					case 13:
						// Remote properties are built here from fileInfos without a task; local
						// ones need the file store and run as task 8.
						if (fileList.size() > 0 && fileList.getSelectedIndex() > firstItemIndex - 1) {
							if (remoteMode) { // remote list item properties
								int i = fileList.getSelectedIndex();
								StringBuffer buffer = new StringBuffer();
								currentForm = new Form(strings[2]);
								buffer.append(strings[57]).append('\n').append(fileList.getString(i)).append('\n');
								buffer.append(strings[58]).append('\n')
										.append(i < fileStartIndex ? strings[59] : strings[60]).append('\n');
								long size;
								if ((size = Long.parseLong(
										((String[]) fileInfos.elementAt(i - firstItemIndex))[0])) > -1) {
									buffer.append(strings[61]).append('\n').append(formatSize(size)).append('\n');
								}
								String modified;
								if ((modified = ((String[]) fileInfos.elementAt(i - firstItemIndex))[1]) != null) {
									buffer.append(strings[92]).append('\n');
									// timestamp format: yyyyMMddTHHmmss[Z]
									Calendar accessTime = Calendar.getInstance();
									accessTime.set(Calendar.YEAR, Integer.parseInt(modified.substring(0, 4)));
									accessTime.set(Calendar.MONTH, Integer.parseInt(modified.substring(4, 6)) - 1);
									accessTime.set(Calendar.DATE, Integer.parseInt(modified.substring(6, 8)));
									accessTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(modified.substring(9, 11)));
									accessTime.set(Calendar.MINUTE, Integer.parseInt(modified.substring(11, 13)));
									accessTime.set(Calendar.SECOND, Integer.parseInt(modified.substring(13, 15)));
									// Times ending in "Z" are UTC and get the chosen offset added;
									// others are shown as given.
									if (modified.toUpperCase().endsWith("Z") && timeZoneOffset != 0) { // UTC time
										Date time = accessTime.getTime();
										time.setTime(time.getTime() + timeZoneOffset);
										accessTime.setTime(time);
									}
									StringBuffer timeString = new StringBuffer();
									timeString.append(accessTime.get(Calendar.DATE)).append('.')
											.append(accessTime.get(Calendar.MONTH) + 1).append('.')
											.append(accessTime.get(Calendar.YEAR)).append(' ')
											.append(accessTime.get(Calendar.HOUR_OF_DAY)).append(':');
									if (accessTime.get(Calendar.MINUTE) < 10) {
										timeString.append('0');
									}
									timeString.append(accessTime.get(Calendar.MINUTE)).append(':');
									if (accessTime.get(Calendar.SECOND) < 10) {
										timeString.append('0');
									}
									timeString.append(accessTime.get(Calendar.SECOND));
									buffer.append(timeString.toString()).append('\n');
								}
								buffer.append(strings[110]).append('\n').append(deviceName)
										.append(remotePath.substring(7, remotePath.length() - 1).replace('/', '\\'))
										.append('\n');
								currentForm.append(buffer.toString());
								currentForm.addCommand(commands[1]);
								currentForm.setCommandListener(this);
								screenState = 20;
								display.setCurrent(currentForm);
								return;
							}
							startTask(8);
						}
						return;
					default:
						return;
				}
			}
			if (command == commands[3]) {
				switch (screenState) {
					case 1:
					case 24:
						destroyApp(false);
						notifyDestroyed();
						return;
					case 13:
						// Exit from a file list asks first (screen 21), and Yes on that screen
						// exits.
						currentForm = new Form(strings[53]);
						currentForm.append(strings[83]);
						currentForm.addCommand(commands[7]);
						currentForm.addCommand(commands[8]);
						currentForm.setCommandListener(this);
						screenState = 21;
						display.setCurrent(currentForm);
						return;
					default:
						return;
				}
			}
			if (command == commands[4]) {
				switch (screenState) {
					case 14:
						// Stop only requests cancellation. The running loop sees actionState and
						// ends, and showResult later replaces this waiting form.
						if (actionState == 0)
							actionState = 1;
						dialogForm = new Form(strings[41]);
						dialogForm.append(strings[84]);
						screenState = 15;
						display.setCurrent(dialogForm);
						return;
					case 22:
						if (actionState == 0)
							actionState = 1;
						// actionState 1 lets searchDevices treat the resulting null as a cancel.
						bluetoothClient.cancelDiscovery();
						return;
					default:
						return;
				}
			}
			if (command == commands[5]) {
				showRenameForm(null);
				return;
			}
			if (command == commands[6]) {
				switch (screenState) {
					case 9:
						if (fileList.size() > 0) {
							currentForm = new Form(strings[53]);
							currentForm.append(strings[89]);
							currentForm.addCommand(commands[7]);
							currentForm.addCommand(commands[8]);
							currentForm.setCommandListener(this);
							screenState = 10;
							display.setCurrent(currentForm);
						}
						return;
					case 13:
						deleteSelected();
						return;
					default:
						return;
				}
			}
			if (command == commands[7]) {
				switch (screenState) {
					case 10:
						// Deletes the bookmark row by rewriting record 2 without it, then reloads
						// the list.
						saveBookmarks(null, null, fileList.getSelectedIndex());
						loadBookmarks(true);
						return;
					case 18:
						// Yes on overwrite keeps this item and continues checking after it. For a
						// folder, selectedIndex is -2, so the check restarts at -1 and is skipped.
						handleSelection(selectedIndex + 1, 0);
						return;
					case 19:
						// A folder's name is taken now from the highlighted row.
						if (selectionCount == -1)
							selectedName = fileList.getString(fileList.getSelectedIndex());
						startTask(5);
						return;
					case 21:
						destroyApp(false);
						notifyDestroyed();
						return;
					default:
						return;
				}
			}
			if (command == commands[8]) {
				switch (screenState) {
					case 10:
						screenState = 9;
						display.setCurrent(fileList);
						return;
					case 18:
						// No on one of several files unchecks it and continues checking after it.
						// With a single item or a folder, No ends the paste and refreshes the
						// source list.
						if (selectionCount > 1) { // skip this item
							selectedFlags[selectedIndex - savedFileStart] = false;
							handleSelection(selectedIndex + 1, 0);
							selectionCount--;
							return;
						}
						swapClipboardState();
						finishOperation();
						startTask(9); // the paste is ended: refresh the list copied from
						return;
					case 19:
						markAll(false);
						screenState = 13;
						display.setCurrent(fileList);
						return;
					case 20:
					case 21:
						screenState = 13;
						display.setCurrent(fileList);
						return;
					default:
						return;
				}
			}
			if (command == commands[9]) {
				// Toggles the highlighted row only if it is a file.
				int selected = fileList.getSelectedIndex();
				if (fileStartIndex <= selected)
					setItemSelected(selected, fileList.getString(selected), !selectedFlags[selected - fileStartIndex]);
				return;
			}
			if (command == commands[10]) {
				markAll(true);
				return;
			}
			if (command == commands[11]) {
				switch (screenState) {
					case 9:
						if (fileList.size() > 0) {
							selectedIndex = fileList.getSelectedIndex();
							showNameInput(fileList.getString(selectedIndex), false);
						}
						return;
					case 13:
						if (fileList.size() > 0 && fileList.getSelectedIndex() > firstItemIndex - 1) {
							selectedIndex = fileList.getSelectedIndex();
							showRenameForm(fileList.getString(selectedIndex));
						}
						return;
					default:
						return;
				}
			}
			if (command == commands[12]) {
				copyOrPaste();
				return;
			}
			if (command == commands[13]) {
				// Overwrite all rechecks from the current item with mode 1, which pastes without
				// asking.
				handleSelection(selectedIndex, 1);
				return;
			}
			if (command == commands[14]) {
				startTask(10);
				return;
			}
			if (command == commands[15]) {
				// Move uses the same clipboard as copy; moving makes each paste step delete its
				// source afterwards.
				moving = true;
				copyOrPaste();
				return;
			}
			if (command == commands[16]) {
				// Disconnect forgets the device, so the storage menu loses its device row.
				disconnect(true);
				showStorageMenu();
				return;
			}
			if (command == commands[17]) {
				showOptionsMenu();
				display.setCurrent(fileList);
				return;
			}
			if (command == commands[18]) { // about
				StringBuffer buffer = new StringBuffer();
				currentForm = new Form(strings[18]);
				buffer.append(strings[21]).append("\nExample Author\n");
				buffer.append(strings[22]).append("\nauthor@mail.example\n");
				buffer.append(strings[23]).append("\nhttp://www.app.example\n");
				buffer.append(strings[24]).append("\n1.3.2\n");
				currentForm.append(buffer.toString());
				currentForm.addCommand(commands[1]);
				currentForm.setCommandListener(this);
				screenState = 2;
				display.setCurrent(currentForm);
				return;
			}
			if (command == commands[19]) {
				markAll(false);
				return;
			}
			if (command == commands[20]) {
				selectedIndex = -1;
				// Selects the found device so its address is available when the bookmark is saved.
				bluetoothClient.selectDevice(fileList.getSelectedIndex());
				showNameInput(fileList.getString(fileList.getSelectedIndex()), true);
				return;
			}
			if (command == commands[22]) {
				startTask(-1);
				return;
			}
			if (command == commands[23]) {
				fileList = null;
				screenState = 1;
				display.setCurrent(mainList);
				return;
			}
			if (command == commands[24]) {
				startTask(9);
				return;
			}
			if (command == commands[25]) {
				handleSelection(selectedIndex, 2);
			}
			return;
		}
		// The labelled block handles selections. Breaking out of it means a storage menu row;
		// falling out of the switch means a bookmark row.
		storageSelection: {
			switch (screenState) {
				case 1:
					switch (mainList.getSelectedIndex()) {
						case 0:
							remoteMode = false;
							startTask(1);
							return;
						case 1:
							remoteMode = true;
							showStorageMenu();
							return;
						default:
							break storageSelection;
					}
				case 3:
					break storageSelection;
				case 4:
					switch (fileList.getSelectedIndex()) {
						case 0:
							showLanguageMenu();
							// The language list is polled every 500 ms.
							scheduleRefresh(500);
							return;
						case 1:
							optionGroup = new ChoiceGroup(strings[33], ChoiceGroup.EXCLUSIVE);
							optionGroup.append(strings[34], null);
							optionGroup.append(strings[35], null);
							optionGroup.append(strings[36], null);
							optionGroup.setSelectedIndex(browseMode, true);
							optionGroup2 = new ChoiceGroup(strings[96], ChoiceGroup.EXCLUSIVE);
							optionGroup2.append(strings[7], null);
							optionGroup2.append(strings[8], null);
							optionGroup2.setSelectedIndex(humanReadableSize ? 0 : 1, true);
							currentForm = new Form(strings[30]);
							currentForm.append(optionGroup);
							currentForm.append(optionGroup2);
							currentForm.addCommand(commands[1]);
							currentForm.setCommandListener(this);
							screenState = 6;
							display.setCurrent(currentForm);
							return;
						case 2:
							optionGroup = new ChoiceGroup(strings[37], ChoiceGroup.EXCLUSIVE);
							optionGroup.append(strings[7], null);
							optionGroup.append(strings[8], null);
							optionGroup.setSelectedIndex(stayConnected ? 0 : 1, true);
							optionGroup2 = new ChoiceGroup(strings[38], ChoiceGroup.EXCLUSIVE);
							optionGroup2.append("512 B", null);
							optionGroup2.append("1024 B", null);
							optionGroup2.append("2048 B", null);
							optionGroup2.append("4096 B", null);
							optionGroup2.append("8192 B", null);
							optionGroup2.setSelectedIndex(blockSizeIndex, true);
							currentForm = new Form(strings[31]);
							currentForm.append(optionGroup);
							currentForm.append(optionGroup2);
							currentForm.addCommand(commands[1]);
							currentForm.setCommandListener(this);
							screenState = 7;
							display.setCurrent(currentForm);
							return;
						case 3:
							showTimeZoneMenu();
							return;
						default:
							break;
					}
					break;
				case 9:
					break;
				case 13:
					if (fileList.size() > 0) {
						int selected = fileList.getSelectedIndex();
						// Folder rows open (task 3), and the row before firstItemIndex (the ".."
						// row) goes back. File rows toggle their mark unless a clipboard is held.
						if (fileStartIndex > selected) {
							if (selected > firstItemIndex - 1) {
								startTask(3); // open folder
								return;
							}
							navigateBack();
							return;
						}
						if (!holdingItems)
							setItemSelected(selected, fileList.getString(selected),
									!selectedFlags[selected - fileStartIndex]);
					}
					return;
				case 30:
					// Connects to the device picked from the search results and remembers its name
					// for titles.
					deviceName = fileList.getString(fileList.getSelectedIndex());
					bluetoothClient.selectDevice(fileList.getSelectedIndex());
					startTask(1);
					return;
				default:
					return;
			}
			// open the selected bookmark
			if (fileList.size() > 0) {
				// Any previous device is forgotten before the bookmark's address and name are
				// taken.
				if (connectionState < 2)
					disconnect(true);
				bluetoothClient.address = bookmarks[fileList.getSelectedIndex()][1];
				deviceName = bookmarks[fileList.getSelectedIndex()][0];
				bookmarks = null;
				startTask(1);
			}
			return;
		}
		// With a known device, row 0 is that device, 1 is search and 2 is bookmarks; without one,
		// 0 is search and 1 is bookmarks. So with a device, row 1 reaches the search below and row
		// 2 the bookmarks; without one, row 1 reaches the bookmarks.
		int selected = storageMenu.getSelectedIndex();
		if (connectionState < 2 && selected == 0) { // last used device
			startTask(1);
			return;
		}
		if (selected != 0 && (connectionState >= 2 || selected != 1)) {
			loadBookmarks(true);
			return;
		}
		// A new search forgets the current device first.
		if (connectionState < 2)
			disconnect(true);
		startTask(-1);
	}

	/**
	 * Lists a local folder
	 * 
	 * @param name  Subfolder to open, or null
	 * @param up    True to open the parent folder
	 * @param show  True to display the list
	 * @return True if the folder could not be listed
	 **/
	private boolean openDirectory(String name, boolean up, boolean show) {
		// Returns true on failure, the reverse of the other helpers. The path is changed first and
		// put back if listing fails.
		String previousPath = currentPath;
		currentPath = navigatePath(currentPath, name, up);
		Enumeration entries;
		// isMessage is true only when reopening the current folder fails, so its OK leads to the
		// main menu. When entering a subfolder or the parent fails, OK returns to the old list.
		if ((entries = fileAccess.listDirectory(currentPath)) == null) {
			currentPath = previousPath;
			showMessageForm(strings[80], name == null && !up, show);
			return true;
		}
		buildFileList();
		int folderIndex = firstItemIndex;
		while (entries.hasMoreElements()) {
			String entry;
			// Entries ending in '/' are folders. Inserting them at folderIndex keeps them in
			// listing order ahead of all files.
			if ((entry = (String) entries.nextElement()).endsWith("/")) { // folders go before files
				String folderName;
				fileList.insert(folderIndex, folderName = entry.substring(0, entry.length() - 1), icons[0]);
				if (pendingSelectName != null && pendingSelectName.toLowerCase().equals(folderName.toLowerCase())) {
					pendingSelectName = null;
					fileList.setSelectedIndex(folderIndex, true);
				}
				folderIndex++;
				continue;
			}
			fileList.append(entry, iconFor(entry));
		}
		fileStartIndex = folderIndex;
		// A held clipboard keeps its check marks, so they are reset only when nothing is held.
		// Local lists have no fileInfos.
		if (!holdingItems) {
			selectedFlags = new boolean[fileList.size() - folderIndex];
			if (fileInfos != null)
				fileInfos = null;
		}
		if (show) {
			screenState = 13;
			display.setCurrent(fileList);
		}
		return false;
	}

	/**
	 * Copies a local file from the current path to the paste path
	 * 
	 * @param name Filename
	 * @return False when the operation needs to be aborted
	 **/
	private boolean copyFile(String name) {
		// Copying a file onto itself is refused.
		if (currentPath.toLowerCase().equals(pastePath.toLowerCase())) {
			showMessageForm(new StringBuffer().append(strings[91]).append(" ").append(name).toString(), false, false);
			return false;
		}
		long remaining;
		// openForReading gives the source size or -1, and openForWriting gives the free space at
		// the destination or -1. A file larger than the free space is refused before any byte is
		// written.
		if ((remaining = fileAccess.openForReading(new StringBuffer().append(currentPath).append(name)
				.toString())) == -1) {
			fileAccess.closeInput();
			showMessageForm(new StringBuffer().append(strings[47]).append(" ").append(name).toString(), false, false);
			return false;
		}
		long available;
		if ((available = fileAccess.openForWriting(new StringBuffer().append(pastePath).append(name)
				.toString())) == -1) {
			fileAccess.closeOutput(true);
			fileAccess.closeInput();
			showMessageForm(new StringBuffer().append(strings[51]).append(" ").append(name).toString(), false, false);
			return false;
		}
		if (remaining > available) {
			fileAccess.closeOutput(true);
			fileAccess.closeInput();
			showMessageForm(new StringBuffer().append(strings[74]).append(" ").append(name).toString(), false, false);
			return false;
		}
		long done = 0;
		byte[] buffer = new byte[1024];
		int step = 0;
		int chunk = 1024;
		int stepSize;
		// The gauge has 50 steps: a 1000000-byte file gives stepSize 20000, so after 60000 bytes
		// the gauge shows 3. Files of 50 bytes or less use one step, which the caller sets to
		// full.
		if (remaining > 50) {
			stepSize = (int) remaining / 50;
			showProgress(50, name);
		} else {
			showProgress(1, name);
			stepSize = -1;
		}
		startProgress(remaining, false);
		try {
			// Copies 1024-byte chunks, the last one shorter, and readFully waits for the whole
			// chunk. A cancel (actionState above 0) ends the loop with bytes left.
			do {
				if (remaining <= 0)
					return true;
				if (remaining < chunk)
					chunk = (int) remaining;
				new DataInputStream(fileAccess.inputStream).readFully(buffer, 0, chunk);
				fileAccess.outputStream.write(buffer, 0, chunk);
				remaining -= chunk;
				progressBytes += chunk;
				if (stepSize > 0) {
					done += chunk;
					if (step < done / stepSize) {
						step = (int) (done / stepSize);
						progressGauge.setValue(step);
					}
				}
			} while (actionState <= 0);
		} catch (IOException ex) {
			showMessageForm(new StringBuffer().append(strings[51]).append(" ").append(name).toString(), false, false);
			return false;
		} finally {
			stopProgress();
			// closeOutput gets whether bytes were left uncopied, as after a cancel or an error.
			// The finally block also runs after the return inside the loop.
			fileAccess.closeOutput(remaining > 0);
			fileAccess.closeInput();
		}
		return true;
	}

	/**
	 * Deletes a local file or folder in the current path
	 * 
	 * @param name     Item name
	 * @param isFolder True if the item is a folder
	 * @return True on success
	 **/
	private boolean deleteLocalItem(String name, boolean isFolder) {
		// Folders are addressed with a trailing '/'. A failed folder delete shows a message
		// without the name.
		if (fileAccess.deleteFile(isFolder ? new StringBuffer().append(currentPath).append(name).append('/').toString()
				: new StringBuffer().append(currentPath).append(name).toString())) {
			return true;
		}
		showMessageForm(isFolder ? strings[73] : new StringBuffer().append(strings[72]).append(" ").append(name)
				.toString(), false, false);
		return false;
	}

	/**
	 * Creates a local folder
	 * 
	 * @param path Folder path
	 * @param show True to display the refreshed list afterwards
	 * @return True on success
	 **/
	private boolean makeDirectory(String path, boolean show) {
		// On success with show, the gauge is filled and the listing is reloaded to include the new
		// folder.
		if (fileAccess.createDirectory(path)) {
			if (show) {
				progressGauge.setValue(progressGauge.getMaxValue());
				openDirectory(null, false, true);
			}
			return true;
		}
		showMessageForm(strings[70], openDirectory(null, false, false), show);
		return false;
	}

	/**
	 * Closes the Bluetooth connection
	 * 
	 * @param forget True to also forget the selected device
	 **/
	private void disconnect(boolean forget) {
		// The OBEX disconnect is sent only while a session is open. forget also clears the device
		// (state 2) and its byte counters.
		if (connectionState == 0)
			bluetoothClient.sendPacket(129, sessionHeader); // OBEX disconnect
		bluetoothClient.close();
		connectionState = 1;
		if (forget) {
			connectionState = 2;
			bluetoothClient.bytesSent = 0;
			bluetoothClient.bytesReceived = 0;
		}
	}

	/**
	 * Connects to the selected device again and re-enters the current remote folder
	 * 
	 * @return True on success
	 **/
	private boolean reconnect() {
		// State 2 first closes any leftover connection, which sets state 1.
		if (connectionState == 2)
			disconnect(false);
		if (bluetoothClient.connect() && connectSession()) {
			connectionState = 0;
			int pos = -1;
			// The relative path is taken before changeRemoteDir(null) resets remotePath to the
			// root. Each successful step below appends its segment again, so remotePath ends as
			// before.
			String path = remotePath.substring(8);
			if (!changeRemoteDir(null, false, false)) {
				disconnect(true);
				showMessageForm(strings[75], true, true);
				return false;
			}
			// Walks the segments: for "Music/Rock/", pos goes -1, 5, 10 while entering "Music" and
			// then "Rock", and stops at length - 1. A folder that no longer exists leaves the
			// session at the deepest folder reached, which is listed.
			while (pos < path.length() - 1) {
				if (!changeRemoteDir(path.substring(pos + 1, pos = path.indexOf('/', pos + 1)), false, false)) {
					loadRemoteListing(false);
					showMessageForm(strings[78], false, true);
					return false;
				}
			}
			return true;
		}
		disconnect(true);
		showMessageForm(strings[77], true, true);
		return false;
	}

	/**
	 * Downloads a remote file to the current local path
	 * 
	 * @param name Filename
	 * @param size File size
	 * @return False when the operation needs to be aborted
	 **/
	private boolean downloadFile(String name, long size) {
		long available;
		// A remote name that would leave currentPath is refused like an open failure.
		if (leavesFolder(name) || (available = fileAccess.openForWriting(new StringBuffer().append(currentPath).append(name)
				.toString())) == -1) {
			fileAccess.closeOutput(true);
			showMessageForm(new StringBuffer().append(strings[51]).append(" ").append(name).toString(), false, false);
			return false;
		}
		if (size > available) {
			fileAccess.closeOutput(true);
			showMessageForm(new StringBuffer().append(strings[74]).append(" ").append(name).toString(), false, false);
			return false;
		}
		long done = 0;
		int step = 0;
		int started = 0;
		int stepSize;
		if (size > 50) {
			stepSize = (int) size / 50;
			showProgress(50, name);
		} else {
			showProgress(1, name);
			stepSize = -1;
		}
		try {
			// GET request: the connection id header, then the name header.
			int nameLength = nameHeaderLength(name);
			byte[] request = new byte[nameLength + 5];
			writeNameHeader(name, request, 5, nameLength);
			System.arraycopy(sessionHeader, 0, request, 0, 5);
			bluetoothClient.sendPacket(131, request); // OBEX get
			startProgress(size, true);
			started = 1;
			int finished = 0;
			// Each response is a packet whose bytes 1 and 2 give its length, with headers
			// following from byte 3.
			while (finished == 0) {
				byte[] response;
				if (((response = bluetoothClient.readResponse())[0] & 0xff) != 160
						&& (response[0] & 0xff) != 144) { // neither success nor continue
					abortTransfer();
					stopProgress();
					fileAccess.closeOutput(true);
					showMessageForm(new StringBuffer().append(strings[47]).append(" ").append(name).toString(), false,
							false);
					return false;
				}
				int length = ((response[1] & 0xff) << 8) + (response[2] & 0xff);
				int pos = 3;
				// Header sizes: 4-byte value headers take 5 bytes with the id, and length-prefixed
				// ones take the length they state, which includes the id and length bytes. Unknown
				// bytes are stepped over one at a time.
				headers: while (pos < length) {
					switch (response[pos]) {
						case -64:
						case -61:
						case -60:
						case -53: // 4-byte headers
							pos += 5;
							break;
						case 1:
						case 5:
						case 66:
						case 68: // headers with a length field
							pos += ((response[pos + 1] & 0xff) << 8) + (response[pos + 2] & 0xff);
							break;
						case 73: // end of body
							// Falls through to the body case, so the last data is also written.
							finished = 1;
						case 72: { // body
							int bodyLength;
							// Data after the 3-byte body header is written and counted for the
							// gauge and the speed display. Only the first body header in a packet
							// is read.
							if ((bodyLength = ((response[pos + 1] & 0xff) << 8) + (response[pos + 2] & 0xff) - 3) > 0) {
								fileAccess.outputStream.write(response, pos + 3, bodyLength);
								progressBytes += bodyLength;
								if (stepSize > 0) {
									done += bodyLength;
									if (step < done / stepSize) {
										step = (int) (done / stepSize);
										progressGauge.setValue(step);
									}
								}
							}
							break headers;
						}
						default:
							pos++;
							break;
					}
				}
				// A cancel aborts the GET; otherwise an empty GET asks for the next packet.
				if (finished == 0) {
					if (actionState > 0) {
						abortTransfer();
						break;
					}
					bluetoothClient.sendPacket(131, new byte[0]);
				}
			}
			stopProgress();
			// Passes whether the file is incomplete.
			fileAccess.closeOutput(finished == 0);
			return true;
		} catch (IOException ex) {
			stopProgress();
			fileAccess.closeOutput(true);
			// After a lost connection, the session is reconnected. If the GET had not been sent
			// yet, the download is retried; otherwise strings[44] is shown and the paste stops.
			if (reconnect()) {
				if (started == 0)
					return downloadFile(name, size);
				showMessageForm(strings[44], false, false);
				return false;
			}
			return false;
		}
	}

	/**
	 * Uploads a local file from the current path to the remote device
	 * 
	 * @param name Filename
	 * @return False when the operation needs to be aborted
	 **/
	private boolean uploadFile(String name) {
		long remaining;
		if ((remaining = fileAccess.openForReading(new StringBuffer().append(currentPath).append(name)
				.toString())) == -1) {
			fileAccess.closeInput();
			showMessageForm(new StringBuffer().append(strings[47]).append(" ").append(name).toString(), false, false);
			return false;
		}
		long done = 0;
		int step = 0;
		int started = 0;
		int stepSize;
		if (remaining > 50) {
			stepSize = (int) remaining / 50;
			showProgress(50, name);
		} else {
			showProgress(1, name);
			stepSize = -1;
		}
		try {
			int nameLength = nameHeaderLength(name);
			int chunk;
			// The first packet has the connection id (5 bytes), the name header, a length header
			// (5) and a body header (3) before the data, so data starts at nameLength + 13. The
			// chunk leaves 16 + nameLength bytes of blockSize for these plus the 3-byte packet
			// prefix. With blockSize 8192 and "a.txt" (nameLength 15), the chunk is 8161 and the
			// array 8189 bytes.
			byte[] packet = new byte[(chunk = remaining > blockSize - 16 - nameLength ? blockSize - 16 - nameLength
					: (int) remaining) + 13 + nameLength];
			int bodyOffset = nameLength + 13;
			System.arraycopy(sessionHeader, 0, packet, 0, 5);
			writeNameHeader(name, packet, 5, nameLength);
			// Length header: the total file size as 4 big-endian bytes.
			packet[nameLength + 5] = -61; // length header
			packet[nameLength + 6] = (byte) (remaining >> 24 & 0xff);
			packet[nameLength + 7] = (byte) (remaining >> 16 & 0xff);
			packet[nameLength + 8] = (byte) (remaining >> 8 & 0xff);
			packet[nameLength + 9] = (byte) (remaining & 0xff);
			startProgress(remaining, true);
			// Each round reads a chunk into the array and sets the body header length (data + 3).
			// It sends the packet as a final PUT with an end-of-body header when nothing remains,
			// and as a PUT otherwise.
			while (true) {
				remaining -= chunk;
				new DataInputStream(fileAccess.inputStream).readFully(packet, bodyOffset, chunk);
				packet[bodyOffset - 2] = (byte) (chunk + 3 >> 8);
				packet[bodyOffset - 1] = (byte) (chunk + 3);
				if (remaining == 0) {
					packet[bodyOffset - 3] = 73; // end of body
					bluetoothClient.sendPacket(130, packet); // OBEX final put
				} else {
					packet[bodyOffset - 3] = 72; // body
					bluetoothClient.sendPacket(2, packet); // OBEX put
				}
				progressBytes += chunk;
				if (stepSize > 0) {
					done += chunk;
					if (step < done / stepSize) {
						step = (int) (done / stepSize);
						progressGauge.setValue(step);
					}
				}
				int responseCode;
				// 144 asks for more, and 160 after the final PUT means done. Any other code
				// aborts, and 224 picks strings[74] over strings[51] for the message.
				if ((responseCode = bluetoothClient.readResponse()[0] & 0xff) != 144) { // not continue
					stopProgress();
					fileAccess.closeInput();
					if (responseCode == 160) // success
						return true;
					abortTransfer();
					showMessageForm(new StringBuffer().append(responseCode == 224 ? strings[74] : strings[51])
							.append(" ").append(name).toString(), false, false);
					return false;
				}
				// A cancel aborts and returns true, so the calling loop stops on actionState
				// instead of reporting a failure.
				if (actionState > 0) {
					stopProgress();
					fileAccess.closeInput();
					abortTransfer();
					return true;
				}
				// Later packets reuse the same array from offset 3 with blockSize - 6 data bytes.
				// 8192 gives 8186, which with the 3-byte body header fills the 8189-byte array
				// exactly.
				if (started == 0) { // following packets carry the body header only
					started = 1;
					bodyOffset = 3;
					chunk = blockSize - 6;
				}
				// The last, smaller chunk gets an exactly sized array, since the whole array is
				// sent. A 20000-byte "a.txt" goes as chunks of 8161, 8186 and 3653 bytes.
				if (remaining < blockSize - 6)
					packet = new byte[(chunk = (int) remaining) + 3];
			}
		} catch (IOException ex) {
			stopProgress();
			fileAccess.closeInput();
			if (reconnect()) {
				if (started == 0)
					return uploadFile(name);
				showMessageForm(strings[44], false, false);
				return false;
			}
			return false;
		}
	}

	/**
	 * Aborts the current OBEX operation
	 **/
	private void abortTransfer() {
		// The reply to the abort is read and ignored, so the next readResponse gets the reply to
		// the next request.
		bluetoothClient.sendPacket(255, sessionHeader);
		bluetoothClient.readResponse();
	}

	/**
	 * Deletes a remote file or folder in the current remote folder
	 * 
	 * @param name     Item name
	 * @param isFolder True if the item is a folder
	 * @return True on success
	 **/
	private boolean deleteRemoteItem(String name, boolean isFolder) {
		int nameLength = nameHeaderLength(name);
		byte[] request = new byte[nameLength + 5];
		writeNameHeader(name, request, 5, nameLength);
		System.arraycopy(sessionHeader, 0, request, 0, 5);
		bluetoothClient.sendPacket(130, request); // final put without body deletes the item
		// Only 160 counts as success.
		if ((bluetoothClient.readResponse()[0] & 0xff) == 160)
			return true;
		showMessageForm(new StringBuffer().append(isFolder ? strings[73] : strings[72]).append(" ").append(name)
				.toString(), false, false);
		return false;
	}

	/**
	 * Retrieves and parses the folder listing of the current remote folder
	 * 
	 * @param show True to display the list
	 * @return True on success
	 **/
	private boolean loadRemoteListing(boolean show) {
		// carry, carryLength and rest hold what a packet could not finish: the trailing bytes of a
		// UTF-8 character, and the text of an element not yet closed.
		byte[] carry = null; // incomplete UTF-8 sequence from the previous packet
		int parsedTo = 0;
		int carryLength = 0;
		String rest = null; // unparsed text from the previous packet
		int listingStarted = 0;
		int showSteps;
		// Steps the three-step gauge only when the loading form is shown fresh: one step before
		// the request, one after it and one at the end.
		if ((showSteps = screenState == 16 && progressGauge.getValue() == 0 ? 1 : 0) == 1) {
			progressGauge.setValue(progressGauge.getValue() + 1);
		}
		try {
			// Request: the connection id (5 bytes), then a type header with id 66 and length 25,
			// which is three header bytes plus the 22 value bytes.
			byte[] request = new byte[30];
			System.arraycopy(sessionHeader, 0, request, 0, 5);
			request[5] = 66; // type header
			request[6] = 0;
			request[7] = 25;
			System.arraycopy(folderListingTypeBytes, 0, request, 8, 22);
			bluetoothClient.sendPacket(131, request); // OBEX get
			buildFileList();
			int folderIndex = firstItemIndex;
			fileInfos = new Vector();
			int finished = 0;
			if (showSteps == 1) {
				progressGauge.setValue(progressGauge.getValue() + 1);
			}
			while (finished == 0) {
				byte[] response;
				// Anything but success or continue ends the listing. If the connection could be
				// restored, strings[80] is shown with OK leading to a menu.
				if (((response = bluetoothClient.readResponse())[0] & 0xff) != 160 && (response[0] & 0xff) != 144) {
					if (reconnect()) {
						showMessageForm(strings[80], true, true);
					}
					return false;
				}
				int length = ((response[1] & 0xff) << 8) + (response[2] & 0xff);
				// The for loop's pos++ adds one, so 4-byte value headers step by 4 and
				// length-prefixed ones by their length minus one.
				headers: for (int pos = 3; pos < length; pos++) {
					switch (response[pos]) {
						case -64:
						case -61:
						case -60:
						case -53: // 4-byte headers
							pos += 4;
							break;
						case 1:
						case 5:
						case 66:
						case 68: // headers with a length field
							pos += ((response[pos + 1] & 0xff) << 8) + (response[pos + 2] & 0xff) - 1;
							break;
						case 73: // end of body
							finished = 1;
						case 72: { // body
							int bodyLength;
							if ((bodyLength = ((response[pos + 1] & 0xff) << 8) + (response[pos + 2] & 0xff) - 3) > 0) {
								// Carried bytes are copied back just in front of this packet's
								// data, over the already-read body header, and the decode start
								// moves back by their count.
								if (carryLength > 0) {
									System.arraycopy(carry, 0, response, pos + 3 - carryLength, carryLength);
									pos -= carryLength;
									bodyLength += carryLength;
								}
								// Walks back over bytes of 128 and above until it meets a lead
								// byte above 191, which is kept with its followers for the next
								// packet. A body ending in E2 82 carries both bytes, and one
								// ending in plain ASCII carries nothing. A complete character at
								// the very end is also carried and decoded with the next packet.
								carryLength = 0;
								// keep an incomplete UTF-8 sequence at the end for the next packet
								while ((response[bodyLength + pos + 2 - carryLength] & 0xff) >= 128) {
									carryLength++;
									if ((response[bodyLength + pos + 3 - carryLength] & 0xff) > 191) {
										carry = new byte[carryLength];
										System.arraycopy(response, bodyLength + pos + 3 - carryLength, carry, 0,
												carryLength);
										bodyLength -= carryLength;
										break;
									}
								}
								// Unparsed text from the previous packet comes first.
								String text = new String(response, pos + 3, bodyLength, "UTF-8");
								if (rest != null) {
									text = new StringBuffer().append(rest).append(text).toString();
								}
								int start;
								// The first "<f" found is the listing's root element. Entries are
								// searched from just after it, so the root itself is never read as
								// an entry; in later packets the search starts at 0.
								if (listingStarted == 0 && (start = text.indexOf("<f")) > -1) {
									listingStarted = 1;
								} else {
									start = -1;
								}
								if (listingStarted == 1) {
									parsedTo = start + 1;
									while ((start = text.indexOf("<f", start + 1)) > -1) {
										// An element that has no "/>" yet is left for the next
										// packet, starting at its "<f".
										if ((parsedTo = text.indexOf("/>", start)) == -1) {
											parsedTo = start;
											break;
										}
										String element;
										int nameStart;
										int nameEnd;
										String itemName;
										// The name is taken from between the first pair of quotes,
										// and entries with an empty name are skipped.
										if ((itemName = decodeEntities((element = text.substring(start, parsedTo))
												.substring(nameStart = element.indexOf('"') + 1,
														nameEnd = element.indexOf('"', nameStart))))
												.length() != 0) {
											String[] info = new String[2]; // size, modification time
											int attrPos;
											// size and modified are searched after the name's
											// closing quote, and a row without size gets "-1". The
											// modified value is not collected while holdingItems
											// is set.
											if ((attrPos = element.indexOf("size", nameEnd)) > -1) {
												int valueStart;
												info[0] = element.substring(valueStart = element.indexOf('"', attrPos) + 1,
														element.indexOf('"', valueStart + 1));
											} else {
												info[0] = "-1";
											}
											if (!holdingItems && (attrPos = element.indexOf("modified", nameEnd)) > -1) {
												int valueStart;
												info[1] = element.substring(valueStart = element.indexOf('"', attrPos) + 1,
														element.indexOf('"', valueStart + 1));
											}
											if (element.charAt(2) == 'o') { // <folder
												fileList.insert(folderIndex, itemName, icons[0]);
												fileInfos.insertElementAt(info, folderIndex - firstItemIndex);
												if (pendingSelectName != null
														&& pendingSelectName.toLowerCase().equals(itemName.toLowerCase())) {
													pendingSelectName = null;
													fileList.setSelectedIndex(folderIndex, true);
												}
												folderIndex++;
											} else {
												fileList.append(itemName, iconFor(itemName));
												fileInfos.addElement(info);
											}
											start = parsedTo;
										}
									}
								}
								// The tail from parsedTo is kept for the next packet unless
								// parsedTo is the last character. Before the root element is
								// found, the whole text is kept.
								rest = text.length() - 1 != parsedTo ? text.substring(parsedTo, text.length()) : null;
							}
							break headers;
						}
						default:
							break;
					}
				}
				if (finished == 0) {
					// A GET with only the connection id asks for the next packet.
					bluetoothClient.sendPacket(131, sessionHeader);
				}
			}
			// As in openDirectory, check marks are reset only when no clipboard is held.
			fileStartIndex = folderIndex;
			if (!holdingItems) {
				selectedFlags = new boolean[fileList.size() - folderIndex];
			}
			if (showSteps == 1) {
				progressGauge.setValue(progressGauge.getValue() + 1);
			}
			if (show) {
				screenState = 13;
				display.setCurrent(fileList);
			}
			return true;
		} catch (IOException ex) {
			// A lost connection is restored and the listing fetched again.
			if (reconnect()) {
				return loadRemoteListing(show);
			}
			return false;
		}
	}

	/**
	 * Changes the current remote folder
	 * 
	 * @param name   Subfolder name, or null for the root
	 * @param up     True to go to the parent folder
	 * @param create True to create the folder if it does not exist
	 * @return True on success
	 **/
	private boolean changeRemoteDir(String name, boolean up, boolean create) {
		// SETPATH request: a flags byte, a constants byte and the connection id, then the name
		// header. Flag 1 goes to the parent and flag 2 forbids creating the folder. A null name
		// without up sends an empty name header, which moves to the root, and remotePath is reset
		// for that case before sending.
		int flags = 0;
		if (name == null && !up) {
			remotePath = "file:///";
		}
		byte[] request;
		if (up) {
			flags = 1;
			request = new byte[7];
		} else {
			int nameLength = nameHeaderLength(name);
			request = new byte[nameLength + 7];
			writeNameHeader(name, request, 7, nameLength);
		}
		if (!create) {
			flags |= 2;
		}
		request[0] = (byte) flags;
		request[1] = 0;
		System.arraycopy(sessionHeader, 0, request, 2, 5);
		bluetoothClient.sendPacket(133, request); // OBEX set path
		// remotePath changes only on success, keeping it in step with the device.
		if ((bluetoothClient.readResponse()[0] & 0xff) == 160) {
			remotePath = navigatePath(remotePath, name, up);
			return true;
		}
		showMessageForm(create ? strings[70] : strings[80], false, false);
		return false;
	}

	/**
	 * Opens an OBEX folder browsing session
	 * 
	 * @return True on success
	 **/
	private boolean connectSession() {
		// blockSizeIndex 4 gives 8192.
		blockSize = 512 << blockSizeIndex;
		// CONNECT: the version, flags and a 2-byte maximum packet size, then a target header (id
		// 70, length 19 = 3 + 16) carrying serviceUuid.
		byte[] request = new byte[23];
		request[0] = 16; // OBEX version
		request[1] = 0;
		request[2] = (byte) (blockSize >> 8);
		request[3] = (byte) blockSize;
		request[4] = 70; // target header
		request[5] = 0;
		request[6] = 19;
		System.arraycopy(serviceUuid, 0, request, 7, 16);
		bluetoothClient.sendPacket(128, request); // OBEX connect
		byte[] response;
		if (((response = bluetoothClient.readResponse())[0] & 0xff) != 160) {
			return false;
		}
		int length = ((response[1] & 0xff) << 8) + (response[2] & 0xff);
		// Bytes 5 and 6 of the reply are the server's maximum packet size, and blockSize is
		// lowered to it if larger.
		int maxPacket = ((response[5] & 0xff) << 8) + (response[6] & 0xff);
		if (blockSize > maxPacket) {
			blockSize = maxPacket;
		}
		// Headers are walked in 19-byte steps, the size of a who header with a 16-byte value. The
		// first connection id header found copies its 4 bytes into sessionHeader and succeeds; any
		// other header fails.
		for (int pos = 7; pos < length; pos += 19) {
			switch (response[pos]) {
				case -53: // connection id
					System.arraycopy(response, pos + 1, sessionHeader, 1, 4);
					return true;
				case 74: // who header
					break;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * Builds a new path
	 * 
	 * @param path Current path
	 * @param name Subfolder to append, or null
	 * @param up   True to go to the parent folder
	 * @return New path
	 **/
	private String navigatePath(String path, String name, boolean up) {
		if (up) {
			int i = path.lastIndexOf('/', path.length() - 2) + 1;
			pendingSelectName = path.substring(i, path.length() - 1); // select the left folder
			path = path.substring(0, i);
		} else {
			pendingSelectName = null;
			if (name != null) {
				path = new StringBuffer().append(path).append(name).append('/').toString();
			}
		}
		return path;
	}

	/**
	 * Replaces the XML entities &amp;amp; and &amp;apos;
	 **/
	private static String decodeEntities(String text) {
		// Only "&amp;" and "&apos;" are replaced. Positions come from the unmodified text, and
		// shift, the characters already removed (4 per "&amp;", 5 per "&apos;"), maps them into
		// the buffer. In "a&amp;b&amp;c", the match at 1 leaves "a&b&amp;c" with shift 4, and the
		// match at 7 maps to 3, giving "a&b&c".
		if (text.indexOf('&') > -1) {
			StringBuffer buffer = new StringBuffer(text);
			for (int i = 0; i < 2; i++) {
				int pos = -1;
				int shift = 0;
				while ((pos = text.indexOf(xmlEntities[i], pos + 1)) > -1) {
					buffer.delete(pos - shift, pos + 5 + i - shift);
					buffer.insert(pos - shift, xmlEntities[i + 2]);
					shift += i + 4;
				}
				if (shift > 0) {
					text = buffer.toString();
				}
			}
		}
		return text;
	}

	/**
	 * @return Length of an OBEX name header for the given name
	 **/
	private static int nameHeaderLength(String name) {
		// The header is the id, 2 length bytes, 2 bytes per character and a 2-byte terminator, so
		// "a.txt" gives 5 + 10 = 15. Null or empty names get the bare 3-byte header.
		if (name != null && name.length() > 0) {
			return 5 + 2 * name.length();
		}
		return 3;
	}

	/**
	 * Writes an OBEX name header with the name encoded as UTF-16
	 **/
	private static void writeNameHeader(String name, byte[] buffer, int offset, int length) {
		// Writes UTF-16 big-endian characters from offset + 3. Bytes not written, including the
		// terminator, stay zero because callers pass new arrays.
		buffer[offset] = 1;
		buffer[offset + 1] = (byte) (length >> 8);
		buffer[offset + 2] = (byte) length;
		try {
			for (int i = 0; i < length; i++) {
				byte[] bytes;
				switch ((bytes = name.substring(i, i + 1).getBytes("UTF-8")).length) {
					case 1:
						// One UTF-8 byte: the character fits in the low byte.
						buffer[i * 2 + 4 + offset] = bytes[0];
						break;
					case 2:
						// Two UTF-8 bytes rebuild the 11-bit code. 'é' is C3 A9, giving a high
						// byte of (0xC3 & 0x1F) >> 2 = 0 and a low byte of 0x29 | 0xC0 = 0xE9.
						buffer[i * 2 + 3 + offset] = (byte) ((bytes[0] & 0x1f) >> 2);
						buffer[i * 2 + 4 + offset] = (byte) (bytes[1] & 0x3f | bytes[0] << 6);
						break;
					case 3:
						// Three UTF-8 bytes rebuild 16 bits. U+20AC, UTF-8 E2 82 AC, gives a high
						// byte of 0x20 | 0 = 0x20 and a low byte of 0x2C | 0x80 = 0xAC.
						buffer[i * 2 + 3 + offset] = (byte) (bytes[0] << 4 | (bytes[1] & 0x3f) >> 2);
						buffer[i * 2 + 4 + offset] = (byte) (bytes[2] & 0x3f | bytes[1] << 6);
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			// the loop ends past the name; the remaining bytes stay zero
		}
	}

}
