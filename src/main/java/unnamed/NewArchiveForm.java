/*
 * Builds a form that asks for a new archive's name, compression level and, optionally, a password,
 * and shows it in place of the current screen. show records the screen it replaces before
 * switching, so that commandAction can bring that screen back after reporting to the listener. The
 * title and field labels come from the Resources string tables, and the title and password label
 * have their placeholder filled with the archive type.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the name of a new ZIP-type archive, its compression and, where the type allows it, a
 * password. OK reports { name, password or null, Integer level } with type 1, Cancel type 256.
 */
public final class NewArchiveForm extends Form implements CommandListener {

    private final ActionHandler listener;
    private final int id;
    /**
     * Assigned by show after construction and read by commandAction, so it can't be final.
     */
    private Displayable prev;
    private final Command okCommand, koCommand;
    private final TextField nameField;
    private final TextField passwordField;
    private final ChoiceGroup levelChoice;

    public static final void show(String name, ActionHandler listener, int id, boolean askPassword, String type) {
        NewArchiveForm form = new NewArchiveForm(name, listener, id, askPassword, type);
        form.prev = ScreenManager.getCurrent();
        ScreenManager.setScreen(form);
    }

    private NewArchiveForm(String name, ActionHandler listener, int id, boolean askPassword, String type) {
        super(MiscUtils.fillPlaceholder(Resources.getInstance().getString("gclfl", "tar_filename"), type));
        this.listener = listener;
        this.id = id;
        okCommand = new Command(Resources.getInstance().getString("uib", "ok_button"), Command.OK, 0);
        koCommand = new Command(Resources.getInstance().getString("uib", "ko_button"), Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(koCommand);
        setCommandListener(this);

        nameField = new TextField(Resources.getInstance().getString("uzf", "name"), name, 256, TextField.ANY);
        append(nameField);
        levelChoice = new ChoiceGroup(Resources.getInstance().getString("uzf", "level"), Choice.EXCLUSIVE,
                Resources.getInstance().getStringArray("uzf", "levels"), null);
        // Index 1 of the levels array is preselected, so that array must hold at least two entries
        // or setSelectedIndex throws.
        levelChoice.setSelectedIndex(1, true);
        append(levelChoice);
        if (askPassword) {
            passwordField = new TextField(MiscUtils.fillPlaceholder(Resources.getInstance().getString("uzf", "password"), type), "", 64,
                    TextField.ANY | TextField.PASSWORD);
            append(passwordField);
        } else {
            // A null field means no password is asked, and commandAction then treats the password
            // as empty.
            passwordField = null;
        }
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            // An empty password, whether typed or not asked, is reported as null. The name is
            // trimmed, and the level is the selected index, for example 1 when the default is
            // kept.
            String password = passwordField != null ? passwordField.getString() : "";
            listener.onAction(id, 1, new Object[] { nameField.getString().trim(), password.length() > 0 ? password : null,
                    new Integer(levelChoice.getSelectedIndex()) });
        } else {
            // Any command other than OK reports type 256 with no data.
            listener.onAction(id, 256, null);
        }
        // This runs after the listener, so a screen the listener set is replaced by the one the
        // form covered.
        ScreenManager.setScreen(prev);
    }
}
