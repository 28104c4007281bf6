package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Full-screen report of a fatal Error or Exception whose only command ends the application.
 */
public final class ErrorForm extends Form implements CommandListener
{


    private Command exitCommand;

    public static final void showError(Error err)
    {
        // A null argument changes nothing and no screen is shown.
        if (err != null)
        {
            ErrorForm ef = new ErrorForm(true); // true: error
            ef.append(err.toString());
            ScreenManager.setScreen(ef);
        }
    }

    public static final void showException(Exception err)
    {
        if (err != null)
        {
            ErrorForm ef = new ErrorForm(false); // false: exception
            ef.append(err.toString());
            ScreenManager.setScreen(ef);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Any other command is ignored, so the form stays up until Exit is chosen.
        if (c == exitCommand) 
        {
            ScreenManager.exitApp();
        }
    }


    /**
     * Creates a form with the title
     * "Critical error" if isError is true, or
     * "Critical exception" if false.
     * @param isError indicates whether the
     * title will be "error" or "exception".
     */
    private ErrorForm(boolean isError)
    {
        // Only the title tells an Error from an Exception; the body is the toString() text.
        super((isError ? "Critical error" : "Critical exception"));
        
        this.exitCommand =  new Command("Exit", Command.EXIT, 1);
        
        // Register the Commands:
        this.addCommand(this.exitCommand);
        
        setCommandListener(this);
    }

}
