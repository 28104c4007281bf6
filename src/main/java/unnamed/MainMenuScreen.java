/*
 * Builds the main menu canvas. Six option items each carry an action code that comes back to
 * onAction, which also gets results from the language grid (247) and the password box (248). A
 * clean mode, toggled by the clean item, by digit 0 or by tapping the error image, hides labels
 * and disables soft keys. The screen registers itself with ServiceRegistry so the static error
 * helpers can push panels onto it. Passwords are stored only as a CRC32 value in ConfigStore.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends BaseCanvas implements ActionHandler {

    /**
     * Read once in the constructor; onOriginChanged draws the error image only when this is true.
     */
    private boolean pointerEvents;
    private static final Image errorImage = MiscUtils.loadImage("/media/error.png");
    private static final int errorImageWidth = errorImage.getWidth();
    private static final int errorImageHeight = errorImage.getHeight();

    private OptionItem cleanItem;
    private OptionItem langItem;
    private OptionItem passItem;
    private OptionItem aboutItem;
    private OptionItem helpItem;
    private OptionItem exitItem;
    private final boolean allowDisable;

    private boolean cleanMode;

    public MainMenuScreen(String[] titles, boolean allowDisable) {
        super(titles, allowDisable, true);
        // Registration happens before any item is built, so showSecurityError and
        // showOutOfMemoryError can find this screen from then on.
        ServiceRegistry.setMainScreen(this);
        pointerEvents = hasPointerEvents();
        this.allowDisable = allowDisable;
        // The second argument of each OptionItem is the action code handed back to onAction: 1
        // clean, 0 language, 6 password, 3 about, 4 help, 5 exit.
        this.cleanItem = new OptionItem(Resources.getInstance().getString("gff", "menu_clean"), 1, this);
        this.langItem = new OptionItem(Resources.getInstance().getString("gff", "menu_lang"), 0, this);
        this.passItem = new OptionItem(Resources.getInstance().getString("gff", "menu_pass"), 6, this);
        this.aboutItem = new OptionItem(Resources.getInstance().getString("gff", "menu_about"), 3, this);
        this.helpItem = new OptionItem(Resources.getInstance().getString("gff", "menu_help"), 4, this);
        this.exitItem = new OptionItem(Resources.getInstance().getString("gff", "menu_exit"), 5, this);
        // Both factories return null here; subclasses may override them to supply the two
        // commands.
        setItem(0, createLeftCommand());
        setItem(1, createRightCommand());
    }

    public static final void showSecurityError(Exception ex) {
        // Get reference of the main screen (if any)
        BaseCanvas mainScreen = ServiceRegistry.getMainScreen();
        // With no registered main screen, no panel is shown for the error.
        if (mainScreen != null) {
            // Push a panel with the possible cause of the error exposed

            mainScreen.pushPanel(new TextPanel(mainScreen, Resources.getInstance().getString("gff", "security_title"), Resources.getInstance().getString("gff", "security_message") + ex.getMessage(), 90, 65, 1, 2));
        }
    }

    public static final void showOutOfMemoryError(Error outOfMemoryError, String subject) {
        // Get reference of the main screen (if any)
        BaseCanvas mainScreen = ServiceRegistry.getMainScreen();
        // The subject fills the placeholder in the localized message, and the error's own message
        // is appended after it.
        if (mainScreen != null) {
            // Push a panel with the possible cause of the error exposed
            mainScreen.pushPanel(new TextPanel(mainScreen, Resources.getInstance().getString("gff", "outofmemory_title"), MiscUtils.fillPlaceholder(Resources.getInstance().getString("gff", "outofmemory_message"), subject) + outOfMemoryError.getMessage(), 85, 60, 1, 4));
        }
    }

    public final void onAction(int action, int result, Object data) {
        switch (action) {
            case 0:
                showLanguageDialog();
                break;
            case 1:
                setCleanMode(!isCleanMode());
                break;
            case 3:
                showAbout();
                break;
            case 4:
                showHelp();
                break;
            case 5:
                ScreenManager.exitApp();
                break;
            case 6:
                showPasswordDialog();
                break;
            case 247:
                // The language grid was opened with code 247, so data here is the string it hands
                // back.
                reloadLabels((String) data);
                break;
            case 248:
                // Only result 1 from the password box saves; any other result leaves the stored
                // value as it is.
                if (result == 1) {
                    savePassword((String) data);
                }
                break;
        }
    }

    public final void onMenuCreated(MenuList menu) {
        if (menu != null) {
            // Items are appended after onHidden and before relayout, so the menu is laid out with
            // all six entries.
            menu.onHidden();
            menu.addItem(this.cleanItem);
            menu.addItem(this.langItem);
            menu.addItem(this.passItem);
            menu.addItem(this.aboutItem);
            menu.addItem(this.helpItem);
            menu.addItem(this.exitItem);
            menu.relayout();
        }
    }

    protected MenuScreen createLeftCommand() {
        return null;
    }

    protected MenuScreen createRightCommand() {
        return null;
    }

    protected final boolean handleKey(KeyInfo key, int type) {
        // Type 3 is always consumed. For type 2, soft keys and digit 0 are swallowed without
        // action. For other types, digit 0 toggles clean mode and every other key is left
        // unhandled.
        if (type != 3) {
            if (type == 2 && (key.isSoftKey1() || key.isSoftKey2() || key.isDigit(0))) {
                return true;
            }
            if (key.isDigit(0)) {
                setCleanMode(!isCleanMode());
                return true;
            }
            return false;
        }
        return true;
    }

    protected final void afterKey(KeyInfo key, int type) {
        if (key.isLeft()) {
            selectItem(0);
            return;
        }
        if (key.isRight()) {
            selectItem(1);
            return;
        }
    }

    protected void reloadLabels(String text) {
        this.cleanItem.setText(Resources.getInstance().getString("gff", "menu_clean"));
        this.langItem.setText(Resources.getInstance().getString("gff", "menu_lang"));
        this.passItem.setText(Resources.getInstance().getString("gff", "menu_pass"));
        this.aboutItem.setText(Resources.getInstance().getString("gff", "menu_about"));
        this.helpItem.setText(Resources.getInstance().getString("gff", "menu_help"));
        this.exitItem.setText(Resources.getInstance().getString("gff", "menu_exit"));
        super.reloadLabels(text);
    }

    protected final void onOriginChanged(int x, int y) {
        if (this.pointerEvents) {
            // Draws the error image at the canvas origin, clipped to an image-sized box at the new
            // origin, only while that origin lies inside the image's own bounds.
            if (this.cleanMode && x < errorImageWidth && y < errorImageHeight) {
                Graphics g = lockGraphics();
                g.setClip(x, y, errorImageWidth, errorImageHeight);
                g.drawImage(errorImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                unlockGraphics();
            }
        }
    }


    protected final boolean handlePointer(int x, int y, int type) {
        // A type-1 tap in the error image corner (edges inclusive) leaves clean mode instead of
        // reaching the base handler.
        if (this.cleanMode && type == 1 && x <= errorImageWidth && y <= errorImageHeight) {
            setCleanMode(false);
            return true;
        }
        return super.handlePointer(x, y, type);
    }


    private final void setCleanMode(boolean value) {
        // A call with the current value does nothing, so layout runs only on a real change; labels
        // come back only if disabling was allowed at construction.
        if (this.cleanMode != value) {
            this.cleanMode = value;
            setLabelsVisible((this.allowDisable && !value));
            setSoftKeysEnabled(!value);
            layout(true);
            if (isShown()) {
                flush();
            }
        }
    }

    private final boolean isCleanMode() {
        return this.cleanMode;
    }

    private final void showLanguageDialog() {
        new LanguageGrid(false, this, 247).show();
    }

    private final void savePassword(String password) {
        if (password != null) {
            // Trimming first means a whitespace-only entry such as "  " becomes empty and removes
            // the stored password instead of saving one.
            password = password.trim();
        }
        try {
            if (password != null && password.length() > 0) {
                // Obtain the CRC32 code for the given password (if any)
                Crc32 crcValue = new Crc32();
                // Only the CRC32 of the UTF-8 bytes is kept, stored as a long; any exception
                // leaves the previous setting in place.
                crcValue.update(password.getBytes("UTF-8"));
                ConfigStore.putLong("password", crcValue.getValue());
            } else {
                // Remove stored password
                ConfigStore.remove("password");
            }
        } catch (Exception ignore) {
        }
    }

    private final void showPasswordDialog() {
        // Opens an empty secret input whose result returns to onAction as code 248.
        TextInputBox.showSecret(Resources.getInstance().getString("gff", "set_password"), "", this, 248);
    }

    private final void showAbout() {
        new AboutScreen().show();
    }

    private final void showHelp() {
        pushPanel(new TextPanel(this, Resources.getInstance().getString("gff", "help_title"), Resources.getInstance().getString("gff", "help_message"), 100, 100, 1, 3));
    }

}
