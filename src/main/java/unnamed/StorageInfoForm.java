/*
 * Fills a two-column list from one FileDetails value, in one of two layouts chosen at
 * construction: a volume's folder with its total, used and free space, or an item's folder, name,
 * size, date, time and rights. Both constructors store the fields before calling refreshItems,
 * which reads them. setLanguage calls it again, so captions and texts follow the new language.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Image;

/** The details of a local item (folder, name, size, date, attributes) or of its memory (sizes). */
public final class StorageInfoForm extends ScrollableList {

    private final FileDetails info;
    private final boolean volume;

    public StorageInfoForm(FileDetails info, boolean volume, BaseCanvas canvas, String title, Image icon) {
        super(canvas, title, 85, 70, null, 0, 1, icon);
        this.info = info;
        this.volume = volume;
        refreshItems();
    }

    public StorageInfoForm(FileDetails info, boolean volume, BaseCanvas canvas, String title, int iconIndex) {
        super(canvas, title, 85, 70, null, 0, 1, iconIndex);
        this.info = info;
        this.volume = volume;
        refreshItems();
    }

    public final void setLanguage(String code) {
        super.setLanguage(code);
        refreshItems();
    }

    /**
     * Captions come first because setItems sets the rows that setValue then fills by index: the
     * volume layout fills rows 0 to 3, the item layout rows 0 to 8.
     */
    private final void refreshItems() {
        if (volume) {
            setItems(Resources.getInstance().getStringArray("gdbkfl", "volume_captions"));
            setValue(0, info.folder, true, false);
            setValue(1, MiscUtils.formatSize(info.totalSize), false, false);
            setValue(2, MiscUtils.formatSize(info.usedSize), false, false);
            setValue(3, MiscUtils.formatSize(info.availableSize), false, false);
            return;
        }
        setItems(Resources.getInstance().getStringArray("gdbkfl", "captions"));
        setValue(0, info.folder, true, false);
        setValue(1, info.name, false, false);
        setValue(2, MiscUtils.formatSize(info.size), false, false);
        // Row 2 holds the size formatted by formatSize, row 3 the same size through formatNumber.
        setValue(3, MiscUtils.formatNumber(info.size), false, false);
        // A time of zero or less leaves rows 4 and 5 unset.
        if (info.lastModified > 0) {
            final Timestamp ts = new Timestamp(new Date(info.lastModified));
            setValue(4, ts.formatDate(), false, false);
            setValue(5, ts.formatTime(), false, false);
        }
        setValue(6, allowed(info.canRead), false, false);
        setValue(7, allowed(info.canWrite), false, false);
        setValue(8, Resources.getInstance().getString("common", info.hidden ? "yes" : "no"), false, false);
    }

    private static final String allowed(boolean b) {
        return Resources.getInstance().getString("common", b ? "allowed" : "denied");
    }
}
