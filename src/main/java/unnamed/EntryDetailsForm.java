package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Displays details of a file entry.
 */
public final class EntryDetailsForm extends ScrollableList {
    // BEGIN FIELDS_DECL
    /**
     * Path of the entry.
     */
    private FolderPath path;

    /**
     * The entry.
     */
    private FileEntry entry;
    // END FIELDS_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Constructor.
     *
     * @param preferred_path
     *            preferred path. It is used when entry doesn't have a
     *            path of its own.
     * @param entry
     *            file entry.
     * @param parent
     *            parent screen.
     * @param handle
     *            image passed to the list.
     */
    public EntryDetailsForm(final FolderPath preferred_path, final FileEntry entry, final BaseCanvas parent, final Image handle) {
        super(parent, entry.toString(), 80, 60, null, 0, 1, handle);
        // An entry without an owner folder shows the preferred path instead.
        this.path = FileEntry.ownerOrDefault(entry, preferred_path);
        this.entry = entry;
        // The row indexes 0 to 9 in refreshItems must follow the order of the "captions" string
        // array.
        refreshItems();
    }
    // END LIFECYCLE_DECL

    // BEGIN SETTINGS_DECL
    /**
     * Sets the language to use and refreshes the displayed items.
     *
     * @param code
     *            the code of the language to switch to. This value is
     *            case insensitive; you can use the one returned by
     *            {@link LanguageCatalog#getCode(int)}.
     */
    public final void setLanguage(String code) {
        super.setLanguage(code);
        // Captions come from the resources of the new language, so the whole list is rebuilt and
        // every value set again.
        refreshItems();
    }
    // END SETTINGS_DECL

    // BEGIN DRAWING_DECL
    /**
     * Refreshes the set of available items.
     */
    private final void refreshItems() {
        // refresh list
        setItems(Resources.getInstance().getStringArray("gdbkfr", "captions"));

        // set file path
        setValue(0, path.isRoot() ? Resources.getInstance().getString("common", "root") : path.toNativePath(), true, false);

        // set file name
        String str = entry.getName();
        // A null name or label leaves that row without a value.
        if (str != null) {
            setValue(1, str, false, false);
        }

        // set file label
        str = entry.getLabel();
        if (str != null) {
            setValue(2, str, false, false);
        }

        // set file size and number
        final long size = entry.getSize();
        // A negative size counts as unknown, so the size rows stay without a value.
        if (size >= 0) {
            setValue(3, MiscUtils.formatSize(size), false, false);
            setValue(4, MiscUtils.formatNumber(size), false, false);
        }

        // set file date and time
        final Timestamp ts = entry.getTimestamp();
        if (ts != null) {
            setValue(5, ts.formatDate(), false, false);
            setValue(6, ts.formatTime(), false, false);
        }

        // set file permissions
        final Permissions perms = entry.getPermissions();
        if (perms != null) {
            // Rows 7 to 9 show one caption for each flag: allowed or denied.
            setValue(7, perms.canRead ? Resources.getInstance().getString("common", "allowed") : Resources.getInstance().getString("common", "denied"), false, false);
            setValue(8, perms.canWrite ? Resources.getInstance().getString("common", "allowed") : Resources.getInstance().getString("common", "denied"), false, false);
            setValue(9, perms.canDelete ? Resources.getInstance().getString("common", "allowed") : Resources.getInstance().getString("common", "denied"), false, false);
        }
    }
    // END DRAWING_DECL

} // END EntryDetailsForm class
