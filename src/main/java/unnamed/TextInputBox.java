/*
 * Shows a full-screen text prompt with OK and cancel commands, replacing the current screen and
 * restoring it afterwards. show allows any text and showSecret masks the input. On either command,
 * the listener receives the caller's resultCode, 1 for OK or 256 for cancel, and the trimmed text,
 * before the previous screen returns.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputBox extends TextBox implements CommandListener
{
    private Displayable previous;
    private final Command okCommand;
    private final Command cancelCommand;
    private final ActionHandler listener;
    private final int resultCode;

    public static final void show(final String title, final String text, final ActionHandler listener, final int resultCode)
    {
        createBox(title, text, listener, resultCode, TextField.ANY);
    }

    public static final void showSecret(final String title, final String text, final ActionHandler listener, final int resultCode)
    {
        createBox(title, text, listener, resultCode, TextField.ANY | TextField.PASSWORD);
    }

    public final void commandAction(final Command command, final Displayable src)
    {
        if (command == this.okCommand || command == this.cancelCommand)
        {
            if (this.listener != null)
            {
                // Cancel still passes the entered text; the 1 or 256 value is the only way the
                // listener can tell the two commands apart.
                this.listener.onAction(this.resultCode, (command == this.okCommand ? 1 : 256), getString().trim());
            }

            ScreenManager.setScreen(this.previous);
        }
    }

    private static final void createBox(final String title, final String text, final ActionHandler listener, final int resultCode, final int style)
    {
        TextInputBox box = new TextInputBox(title, text, listener, resultCode, style);
        // The previous screen is captured before the box is shown, so commandAction can return to
        // it.
        box.previous = ScreenManager.getCurrent();
        ScreenManager.setScreen(box);
    }

    private TextInputBox(final String title, final String text, final ActionHandler listener, final int resultCode, final int style)
    {
        // Input is limited to 256 characters.
        super(title, text, 256, style);
        this.resultCode = resultCode;
        this.listener = listener;
        okCommand = new Command(Resources.getInstance().getString("uib", "ok_button"), Command.OK, 0);
        cancelCommand = new Command(Resources.getInstance().getString("uib", "ko_button"), Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
}
