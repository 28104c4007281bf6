/*
 * Shows the details of one archive entry in a scrollable list of caption/value rows. The entry is
 * taken from the node at construction time, and the rows are rebuilt whenever the language
 * changes. Rows 0–7 are shared by every format: folder, comment, date, time, both sizes, ratio and
 * CRC. Rows from 8 up hold the fields of the gzip, zip or tar format that the entry's runtime type
 * selects. Each format first installs the base captions followed by its own, then fills the values
 * it knows. Rows with unknown values keep no value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ArchiveInfoForm extends ScrollableList {

    private final ArchiveEntry source;

    public ArchiveInfoForm(final Node forNode,
                           final BaseCanvas canvas,
                           final String title,
                           final Image icon) {
        // The numeric arguments are passed to the list unchanged.
        super(canvas, title, 85, 70, null, 0, 1, icon);
        this.source = forNode.getTarget();
        refreshArchiveInfo();
    }

    /**
     * The captions come from localized resources, so a language change must rebuild every row.
     */
    public final void setLanguage(final String code) {
        super.setLanguage(code);
        refreshArchiveInfo();
    }

    private final void refreshArchiveInfo() {
        // A node with no target leaves the list with no rows.
        if (source == null) {
            return;
        }

        // Each matching instanceof branch calls setItems, so if several matched, the last one's
        // rows would replace the earlier ones.
        if (source instanceof GzipEntryInfo) {
            addGzipFields((GzipEntryInfo) source);
        }
        if (source instanceof ZipEntryInfo) {
            addZipFields((ZipEntryInfo) source);
        }
        if (source instanceof FileInfo) {
            addTarFields((FileInfo) source);
        }
    }

    private final void addZipFields(final ZipEntryInfo entry) {
        final String[] captions = concat(Resources.getInstance().getStrings(
                "gdbkfa", "base_captions"),
                Resources.getInstance().getStrings(
                        "gdbkfa", "zip_captions"));
        setItems(captions);
        if (entry != null) {
            addCommonFields(entry);
            // versionNeeded is split into its tens and units digits, so 20 becomes "v2.0" and 45
            // becomes "v4.5".
            final String version = "v"
                    + Integer.toString(entry.versionNeeded / 10) + "."
                    + Integer.toString(entry.versionNeeded % 10);
            setValue(8, version, false, false);

            switch (entry.compressionMethod) {
                case 0:
                    setValue(9, "Stored", false, false);
                    break;
                case 8:
                    setValue(9, "Deflate", false, false);
                    break;
                case 9:
                    setValue(9, "Deflate64", false, false);
                    break;
                // Any unlisted method is shown by its number.
                default:
                    setValue(9, Integer.toString(entry.compressionMethod), false, false);
                    break;
            }

            // Row 10 is filled only for methods 8 and 9. Any other deflateOption value also leaves
            // it empty.
            if ((entry.compressionMethod == 8)
                    || (entry.compressionMethod == 9)) {
                switch (entry.deflateOption) {
                    case 0:
                        setValue(10, "Normal", false, false);
                        break;
                    case 1:
                        setValue(10, "Maximum", false, false);
                        break;
                    case 2:
                        setValue(10, "Fast", false, false);
                        break;
                    case 3:
                        setValue(10, "Super-fast", false, false);
                        break;
                }
            }

            switch (entry.encryption) {
                case 0:
                    setValue(11, "No", false, false);
                    break;
                case 1:
                    setValue(11, "Simple", false, false);
                    break;
                case 2:
                    setValue(11, "Strong", false, false);
                    break;
                // Unknown encryption codes leave row 11 empty.
                default:
                    break;
            }
        }
    }

    private final void addGzipFields(final GzipEntryInfo entry) {
        final String[] captions = concat(Resources.getInstance().getStrings(
                "gdbkfa", "base_captions"),
                Resources.getInstance().getStrings(
                        "gdbkfa", "gz_captions"));
        setItems(captions);
        if (entry != null) {
            addCommonFields(entry);
            setValue(8,
                    Resources.getInstance().getString(
                            "common", (entry.encrypted
                                    ? "yes" : "no")), false, false);
            // Only extra-flag values 2 and 4 produce a label. Other values leave row 9 empty.
            switch (entry.extraFlags) {
                case 2:
                    setValue(9, "Maximum", false, false);
                    break;
                case 4:
                    setValue(9, "Fast", false, false);
                    break;
                default:
                    break;
            }
            // Operating system
            switch (entry.operatingSystem) {
                case 0:
                    setValue(10, "FAT (MS-DOS, OS/2, NT/Win32)", false, false);
                    break;
                case 1:
                    setValue(10, "Amiga", false, false);
                    break;
                case 2:
                    setValue(10, "VMS/OpenVMS", false, false);
                    break;
                case 3:
                    setValue(10, "Unix", false, false);
                    break;
                case 4:
                    setValue(10, "VM/CMS", false, false);
                    break;
                case 5:
                    setValue(10, "Atari TOS", false, false);
                    break;
                case 6:
                    setValue(10, "HPFS filesystem (OS/2, NT)", false, false);
                    break;
                case 7:
                    setValue(10, "Macintosh", false, false);
                    break;
                case 8:
                    setValue(10, "Z-System", false, false);
                    break;
                case 9:
                    setValue(10, "CP/M", false, false);
                    break;
                case 10:
                    setValue(10, "TOPS-20", false, false);
                    break;
                case 11:
                    setValue(10, "NTFS filesystem (NT)", false, false);
                    break;
                case 12:
                    setValue(10, "QDOS", false, false);
                    break;
                case 13:
                    setValue(10, "Acorn RISCOS", false, false);
                    break;
                default:
                    break;
            }
        }
    }

    private final void addTarFields(final FileInfo entry) {
        final String[] captions = concat(Resources.getInstance().getStrings(
                "gdbkfa", "base_captions"),
                Resources.getInstance().getStrings(
                        "gdbkfa", "tar_captions"));
        setItems(captions);
        if (entry != null) {
            addCommonFields(entry);
            // Mode is shown in octal, with a leading zero when the value is below 512 (octal
            // 1000). So 420 becomes "0644" and 493 becomes "0755", while 1023 becomes "1777" with
            // no extra zero.
            final String mode = new StringBuffer()
                    .append((entry.mode < 512L) ? "0" : "")
                    .append(Long.toString(entry.mode, 8))
                    .toString();
            setValue(8, mode, false, false);
            // With no user name only the numeric id is shown. Otherwise the result looks like
            // "name (1000)". The group row follows the same rule.
            if (entry.userName != null) {
                setValue(9, entry.userName + " ("
                        + Long.toString(entry.userId) + ")", false, false);
            } else {
                setValue(9, Long.toString(entry.userId), false, false);
            }
            if (entry.groupName != null) {
                setValue(10, entry.groupName
                        + " (" + Long.toString(entry.groupId) + ")", false, false);
            } else {
                setValue(10, Long.toString(entry.groupId), false, false);
            }
        }
    }

    private final void addCommonFields(final ArchiveEntry entry) {
        // A modification time of zero or below counts as unknown, and the date and time rows stay
        // empty.
        Timestamp modified = (entry.modified.getTime() > 0L
                ? new Timestamp(entry.modified) : null);

        if (entry.path != null) {
            // Row 0 shows the folder part of the path and is the only row passed true as the first
            // flag.
            setValue(0, parentPath(entry.path), true, false);
        }
        if (entry.comment != null) {
            setValue(1, entry.comment, false, false);
        }
        if (modified != null) {
            setValue(2, modified.formatDate(), false, false);
            setValue(3, modified.formatTime(), false, false);
        }

        setValue(4, MiscUtils.formatSize(entry.compressedSize), false, false);

        setValue(5, MiscUtils.formatSize(entry.uncompressedSize), false, false);

        final String ratio = formatRatio(entry.compressedSize,
                entry.uncompressedSize);
        setValue(6, ratio, false, false);

        // The CRC is shown as upper-case hex without zero padding, so 0x0000ABCD becomes "ABCD". A
        // negative int shows all eight digits.
        final String crc = Integer.toHexString(entry.crc).toUpperCase();
        setValue(7, crc, false, false);
    }

    /**
     * Copies both arrays in order into one new array. Neither argument may be null.
     */
    private static final String[] concat(final String[] array1,
                                         final String[] array2) {
        int item = 0;
        final String[] result = new String[array1.length + array2.length];
        for (int i = 0; i < array1.length; i++) {
            result[item++] = array1[i];
        }
        for (int i = 0; i < array2.length; i++) {
            result[item++] = array2[i];
        }
        return result;
    }

    /**
     * Gives the percentage saved, truncated to one decimal. For 30 out of 100 the result is 100 -
     * 30 = 70 and the text is "70.0%". For 1 out of 3 the ratio is 66.66, shown as "66.6%". An
     * empty or non-shrinking entry gives "0%".
     */
    private static final String formatRatio(final int compressed,
                                            final int uncompressed) {
        if (uncompressed == 0 || compressed >= uncompressed) {
            return "0%";
        }
        final float ratio = 100f - ((float) compressed
                / (float) uncompressed) * 100f;
        return Integer.toString((int) ratio) + "."
                + Integer.toString((int) (10f * (ratio - (int) ratio))) + "%";
    }

    /**
     * "a/b/c.txt" gives "a/b/". A null path, a path with no slash, or one whose only slash is the
     * first character gives the localized root name.
     */
    private static final String parentPath(final String path) {
        if (path == null) {
            return Resources.getInstance()
                    .getString("common", "root");
        }
        final int fPos = path.lastIndexOf('/');
        if (fPos <= 0) {
            return Resources.getInstance()
                    .getString("common", "root");
        }
        return path.substring(0, fPos) + "/";
    }
}
