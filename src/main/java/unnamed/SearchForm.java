/*
 * Search dialog that collects a text, a set of file types, a size range in kilobytes and a date
 * range, then hands a FileFilter to the caller. open remembers the current screen and returns to
 * it after OK or cancel; OK first rejects inverted ranges with an error alert. The six values are
 * kept in a record store named by the caller, one record each in ids 1 to 6, loaded when the form
 * is built and written again on each accepted search.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SearchForm extends Form implements CommandListener {

    private String rmsName;
    private ActionHandler listener;
    private int id;
    private Displayable prev;
    private Command okCommand, koCommand, resetCommand, clearModeCommand;
    private Command checkModeCommand, clearFromCommand, clearToCommand;
    private TextField textField;
    private ChoiceGroup modeChoice;
    private TextField minSizeField, maxSizeField;
    private DateField minDateField, maxDateField;

    public static final void open(String rmsName, ActionHandler listener, int id) {
        SearchForm form = new SearchForm(rmsName, listener, id);
        form.prev = ScreenManager.getCurrent();
        ScreenManager.setScreen(form);
    }

    /**
     * Handles every soft key: OK validates, saves and reports a FileFilter with sub-action 1, the
     * cancel key reports 256 with no data, and the other commands only change fields in place.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand || command == koCommand) {
            if (command == okCommand) {
                long minSize = parseSizeField(minSizeField);
                long maxSize = parseSizeField(maxSizeField);
                long minDate = getDateValue(minDateField);
                long maxDate = getDateValue(maxDateField);

                // Zero means a bound was left empty, so a range is checked only when both ends are
                // set; min 10 KB with max 5 KB shows the alert and returns without saving or
                // notifying.
                if (minSize > 0 && maxSize > 0 && minSize > maxSize) {
                    ScreenManager.setScreen(new Alert(Resources.getInstance().getString("usp", "title_error"),
                            Resources.getInstance().getString("usp", "size_error"),
                            null, AlertType.ERROR
                    ));
                    return;
                }

                if (minDate > 0 && maxDate > 0 && minDate > maxDate) {
                    ScreenManager.setScreen(new Alert(Resources.getInstance().getString("usp", "title_error"),
                            Resources.getInstance().getString("usp", "date_error"),
                            null, AlertType.ERROR
                    ));
                    return;
                }

                // Only accepted searches are saved; cancelling leaves the stored values as they
                // were.
                saveState(); // Save search parameters
                if (listener != null)
                    listener.onAction(id, 1,
                            new FileFilter(getText(), getModeBits(), minSize, maxSize, minDate, maxDate)
                    );
            } else if (listener != null)
                listener.onAction(id, 256, null);

            // Both OK and cancel return to the screen that was current when open was called.
            ScreenManager.setScreen(prev);
        } else if (command == resetCommand)
            resetForm();
        else if (command == clearModeCommand) {
            for (int i = 0; i < modeChoice.size(); i++) modeChoice.setSelectedIndex(i, false);
        } else if (command == checkModeCommand) {
            for (int i = 0; i < modeChoice.size(); i++) modeChoice.setSelectedIndex(i, true);
        } else if (command == clearFromCommand)
            minDateField.setDate(null);
        else if (command == clearToCommand)
            maxDateField.setDate(null);
    }

    private SearchForm(String rmsName, ActionHandler listener, int id) {
        super(Resources.getInstance().getString("usp", "title"));
        this.id = id;
        this.listener = listener;
        this.rmsName = rmsName;

        okCommand = new Command(Resources.getInstance().getString("usp", "ok_button"), Command.OK, 1);
        resetCommand = new Command(Resources.getInstance().getString("usp", "reset_form_btn"), Command.SCREEN, 2);
        clearModeCommand = new Command(Resources.getInstance().getString("usp", "clear_mode_btn"), Command.SCREEN, 3);
        checkModeCommand = new Command(Resources.getInstance().getString("usp", "check_mode_btn"), Command.SCREEN, 4);
        clearFromCommand = new Command(Resources.getInstance().getString("usp", "clear_from_date_btn"), Command.SCREEN, 5);
        clearToCommand = new Command(Resources.getInstance().getString("usp", "clear_to_date_btn"), Command.SCREEN, 6);
        koCommand = new Command(Resources.getInstance().getString("usp", "ko_button"), Command.SCREEN, 7);

        addCommand(okCommand);
        addCommand(resetCommand);
        addCommand(clearModeCommand);
        addCommand(checkModeCommand);
        addCommand(clearFromCommand);
        addCommand(clearToCommand);
        addCommand(koCommand);
        setCommandListener(this);

        // ChoiceGroup requires the image array to be as long as the mode_txt array, so that
        // resource must list ten labels in this order.
        Image images[] = new Image[] {
                MediaTypes.loadCachedImage("/media/path.png"),
                MediaTypes.loadCachedImage("/media/image.png"),
                MediaTypes.loadCachedImage("/media/music.png"),
                MediaTypes.loadCachedImage("/media/movie.png"),
                MediaTypes.loadCachedImage("/media/text.png"),
                MediaTypes.loadCachedImage("/media/exec.png"),
                MediaTypes.loadCachedImage("/media/zip.png"),
                MediaTypes.loadCachedImage("/media/net.png"),
                MediaTypes.loadCachedImage("/media/thm.png"),
                MediaTypes.loadCachedImage("/media/file.png")
        };

        textField = new TextField(Resources.getInstance().getString("usp", "text_lbl"), "", 128, TextField.ANY);
        modeChoice = new ChoiceGroup(Resources.getInstance().getString("usp", "mode_lbl"), Choice.MULTIPLE,
                Resources.getInstance().getStringArray("usp", "mode_txt"), images
        );
        // Sizes are typed in kilobytes, at most seven digits, and converted to bytes by
        // parseSizeField.
        minSizeField = new TextField(Resources.getInstance().getString("usp", "min_size_lbl"), "", 7, TextField.NUMERIC);
        maxSizeField = new TextField(Resources.getInstance().getString("usp", "max_size_lbl"), "", 7, TextField.NUMERIC);
        minDateField = new DateField(Resources.getInstance().getString("usp", "min_date_lbl"), DateField.DATE_TIME);
        maxDateField = new DateField(Resources.getInstance().getString("usp", "max_date_lbl"), DateField.DATE_TIME);

        append(textField);
        append(modeChoice);
        append(minSizeField);
        append(maxSizeField);
        append(minDateField);
        append(maxDateField);

        // A missing store or any unreadable record falls back to defaults; resetForm overwrites
        // every field, so values loaded before the failure do not remain.
        if (!loadState()) resetForm();
    }

    /**
     * Defaults check every mode except the first and the last.
     */
    private final void resetForm() {
        textField.setString("");
        minSizeField.setString("");
        maxSizeField.setString("");
        minDateField.setDate(null);
        maxDateField.setDate(null);
        for (int i = 0; i < modeChoice.size(); i++)
            modeChoice.setSelectedIndex(i, i != 0 && i != modeChoice.size() - 1);
    }

    private final boolean loadState() {
        RecordStore store = null;
        try {
            // Opening with create set to false throws when nothing has been saved yet, which makes
            // loadState return false.
            store = RecordStore.openRecordStore(rmsName, false);
            setTextFromBytes(store.getRecord(1));
            setModeFromBytes(store.getRecord(2));
            setSizeField(minSizeField, store.getRecord(3));
            setSizeField(maxSizeField, store.getRecord(4));
            setDateField(minDateField, store.getRecord(5));
            setDateField(maxDateField, store.getRecord(6));
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }

        return true;
    }

    private final void saveState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(rmsName, true);
            // Records are written in order 1 to 6 because writeRecord adds a record whenever the
            // store holds fewer than num, and a fresh store hands out ids 1, 2, 3 and so on in
            // that order.
            writeRecord(store, 1, getText().getBytes("UTF-8"));
            writeRecord(store, 2, MiscUtils.intToBytes(getModeBits()));
            writeRecord(store, 3, MiscUtils.longToBytes(parseSizeField(minSizeField)));
            writeRecord(store, 4, MiscUtils.longToBytes(parseSizeField(maxSizeField)));
            writeRecord(store, 5, MiscUtils.longToBytes(getDateValue(minDateField)));
            writeRecord(store, 6, MiscUtils.longToBytes(getDateValue(maxDateField)));
        } catch (Exception e) {
            // Ignore
        } finally {
            closeStore(store);
        }
    }

    private final String getText() {
        // Trimmed so that leading or trailing spaces neither reach the filter nor get saved.
        return textField.getString().trim();
    }

    private final void setTextFromBytes(byte b[]) {
        String text = "";
        try {
            // A null record, which RMS returns for one saved with no data, or undecodable bytes
            // leave the text field empty.
            if (b != null) text = new String(b, "UTF-8");
        } catch (Exception e) {
            // Ignore
        }
        textField.setString(text);
    }

    /**
     * Bit i is set when choice i is checked, so checking items 1 and 3 gives 0b1010, which is 10;
     * setModeFromBytes reverses this, and at most 32 choices fit.
     */
    private final int getModeBits() {
        int mode = 0;
        for (int i = 0; i < modeChoice.size(); i++)
            mode |= modeChoice.isSelected(i) ? (1 << i) : 0;
        return mode;
    }

    private final void setModeFromBytes(byte b[]) {
        for (int i = 0, bit = 1, mode = MiscUtils.bytesToInt(b); i < modeChoice.size(); i++, bit <<= 1)
            modeChoice.setSelectedIndex(i, (mode & bit) == bit);
    }

    /**
     * An empty, non-numeric or negative entry counts as 0, meaning no bound; otherwise kilobytes
     * become bytes, so 5 gives 5120.
     */
    private final long parseSizeField(TextField field) {
        long size = 0;
        try {
            size = Long.parseLong(field.getString());
            if (size < 0) size = 0;
        } catch (Exception e) {
            // Ignore
        }

        return size << 10; // Translate to bytes
    }

    private final void setSizeField(TextField field, byte b[]) {
        long size = MiscUtils.bytesToLong(b);
        // Values below 1024 bytes, including the stored 0 for no bound, leave the field blank;
        // 5120 shows as 5.
        field.setString(size >= 1024 ? Long.toString(size >> 10) : "");
    }

    private final long getDateValue(DateField field) {
        Date date = field.getDate();
        // An unset date is stored as 0, and setDateField turns any value not above 0 back into an
        // empty field.
        return date != null ? date.getTime() : 0;
    }

    private final void setDateField(DateField field, byte b[]) {
        long time = MiscUtils.bytesToLong(b);
        field.setDate(time > 0 ? new Date(time) : null);
    }

    private final void writeRecord(RecordStore store, int num, byte b[]) throws RecordStoreException {
        if (store == null) return;

        // Records numbered up to the current count are overwritten in place; a null array writes
        // an empty record.
        if (store.getNumRecords() >= num)
            store.setRecord(num, b, 0, b != null ? b.length : 0);
        else
            store.addRecord(b, 0, b != null ? b.length : 0);
    }

    /**
     * Close failures are swallowed so they neither change the load result nor break off saving.
     */
    private final void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
            // Ignore
        }
    }

}
