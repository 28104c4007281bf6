/*
 * Drives a Bluetooth AT-command tool. start() builds every screen with texts from the language
 * table and shows the start form. Search lists the devices found by BluetoothModem; selecting a
 * device lists its services, and selecting a service connects and shows the terminal. Commands
 * typed in the text box go through send() on a worker thread, which also turns key-event reporting
 * on and off with a KeyEventReader. The static current instance lets shutdown() stop the reader,
 * the inquiry and the connection.
 */
package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The controller of BTExplorer: the language texts, the screens (the start form with the local device, the
 * options and the connection log; the list of devices and then of dial-up services; the AT terminal and its
 * command box) and the callbacks of BluetoothModem and KeyEventReader.
 */
public final class BTExplorerController implements CommandListener {
    /**
     * Set by start(); shutdown() reaches the running controller through it and does nothing while
     * it is null.
     */
    static BTExplorerController current;

    BTExplorer midlet;
    Display display;
    String[] strings;
    BluetoothModem modem;

    Form logArea;
    ChoiceGroup options;
    List resultList;
    Image[] icons;
    /**
     * True while resultList holds a device's services rather than devices. It decides what a
     * selection does and whether onInquiryFinished rebuilds the list.
     */
    boolean servicesShown;
    /**
     * Used as the terminal title on connect and as the services list title in onServicesFound.
     */
    String status;
    /**
     * canvas and terminal always refer to the same TerminalCanvas.
     */
    TerminalCanvas canvas, terminal;
    TextBox input;
    KeyEventReader keyReader;
    /** modes[0]: key events are being shown. */
    boolean[] modes = new boolean[3];
    String quote = "\"";
    String readyState, errorText;
    Command stopCommand, searchCommand, exitCommand, backCommand, sendCommand, keysCommand, okCommand;

    // the "ftp_bt" overlay read by SubtitleParser
    Graphics graphics;
    int textColor, frameColor;
    String[] subtitleTexts;
    int[] subtitleStarts, subtitleEnds, subtitleXs, subtitleYs;
    boolean[] subtitleShown;
    Image subtitleImage;

    public BTExplorerController(BTExplorer midlet) {
        this.midlet = midlet;
    }

    public final void start() {
        current = this;
        // Every strings[...] index used later refers to this table, loaded for language 0.
        strings = LanguageLoader.loadLanguage(0, this);
        display = Display.getDisplay(midlet);
        modem = new BluetoothModem(this, DiscoveryAgent.CACHED);
        readyState = strings[17];
        errorText = strings[18];
        stopCommand = new Command(strings[2], Command.STOP, 1);
        searchCommand = new Command(strings[1], Command.SCREEN, 1);
        exitCommand = new Command(strings[4], Command.EXIT, 2);
        backCommand = new Command(strings[3], Command.BACK, 2);
        sendCommand = new Command(strings[5], Command.SCREEN, 1);
        keysCommand = new Command(strings[6], Command.SCREEN, 2);
        okCommand = new Command(strings[22], Command.OK, 1);
        // Two 10x10 filled circles, blue and green; devices are always listed with icons[0].
        icons = new Image[] {icon(0x0000ff), icon(0x00a000)};

        logArea = new Form(strings[0]);
        logArea.append(strings[7] + ": " + modem.getLocalName(true) + "\n");
        logArea.append(strings[8] + ": " + modem.getLocalName(false) + "\n");
        options = new ChoiceGroup(strings[9], Choice.MULTIPLE,
                new String[] {strings[10], strings[11], strings[12], strings[13]}, null);
        logArea.append(options);
        logArea.addCommand(searchCommand);
        logArea.addCommand(exitCommand);
        logArea.setCommandListener(this);

        resultList = new List(strings[14], List.IMPLICIT);
        resultList.setCommandListener(this);

        // A single canvas serves as both the screen and the terminal output; graphics is taken
        // from it for the overlay fields.
        canvas = terminal = new TerminalCanvas();
        graphics = canvas.graphics;
        canvas.addCommand(backCommand);
        canvas.setCommandListener(this);

        // The command box starts with the text AT and holds at most 256 characters.
        input = new TextBox(strings[16], "AT", 256, TextField.ANY);
        input.addCommand(okCommand);
        input.addCommand(backCommand);
        input.setCommandListener(this);

        display.setCurrent(logArea);
    }

    /**
     * Stops the key reader first, then the inquiry, then the connection. It reads current.modem,
     * so it relies on start() having set current.
     */
    static void shutdown() {
        if (current != null) {
            if (current.keyReader != null) {
                current.keyReader.stopped = true;
            }
            current.modem.stopInquiry();
            current.modem.closeConnection();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (c == searchCommand) {
            servicesShown = false;
            resultList.deleteAll();
            resultList.setTitle(strings[14]);
            resultList.removeCommand(backCommand);
            resultList.addCommand(stopCommand);
            display.setCurrent(resultList);
            modem.startInquiry();
        } else if (c == stopCommand) {
            // On the list, Stop ends the inquiry; on any other screen it only sets the modem's
            // stopped flag.
            if (d == resultList) {
                modem.stopInquiry();
            } else {
                modem.stopped = true;
            }
        } else if (c == List.SELECT_COMMAND && servicesShown) {
            // connect to the chosen dial-up service
            setBusy(true);
            terminal.clear();
            canvas.setTitle(status);
            // The chosen service name is logged on the start form and passed to connect() while
            // the terminal is busy. This branch must be tested before the plain SELECT branch.
            logArea.append("\n" + resultList.getString(resultList.getSelectedIndex()));
            display.setCurrent(canvas);
            modem.connect(resultList.getString(resultList.getSelectedIndex()));
        } else if (c == List.SELECT_COMMAND) {
            // search the chosen device for its dial-up service
            int index = resultList.getSelectedIndex();
            // Set before searchServices, so an onInquiryFinished arriving afterwards leaves the
            // list as it is.
            servicesShown = true;
            modem.stopInquiry();
            resultList.deleteAll();
            resultList.setTitle(strings[15]);
            modem.searchServices(index);
        } else if (c == sendCommand) {
            display.setCurrent(input);
        } else if (c == okCommand) {
            display.setCurrent(canvas);
            // An empty box sends nothing but still returns to the terminal.
            if (input.getString().length() > 0) {
                send(input.getString());
            }
        } else if (c == keysCommand) {
            send(null);
        } else if (d == input) {
            // Any other command from the text box, such as Back, just returns to the terminal.
            display.setCurrent(canvas);
        } else {
            if (d == canvas) {
                // Back from the terminal sends "", which ends key reporting and closes the
                // connection, before the start form is shown.
                send("");
            }
            display.setCurrent(logArea);
        }
    }

    /**
     * Sends an AT command from the terminal and shows the answer; null switches the key events on or off,
     * "" only switches them off and closes the connection.
     */
    final void send(final String atCommand) {
        setBusy(true);
        new Thread() {
            public void run() {
                // Key reporting is always stopped first: AT+CMER=0,0 is written and the reader
                // thread is joined before the modem is used again.
                boolean keys = modes[0];
                if (keys) {
                    modes[0] = false;
                    keyReader.stopped = true;
                    modem.write("AT+CMER=0,0" + Utf8Codec.NEWLINE);
                    try {
                        keyReader.join();
                    } catch (InterruptedException e) {
                    }
                }
                if ("".equals(atCommand)) {
                    modem.closeConnection();
                    return;
                }
                // Trace: null with keys on only switches them off. null with keys off sends
                // AT+CMER=3,2 and, unless the query failed, starts a reader on modem.reader. Any
                // other text is sent as it is.
                if (atCommand != null || !keys) {
                    String answer = modem.query(atCommand == null ? "AT+CMER=3,2" : atCommand);
                    // The answer is printed only when the modem is not in binary mode.
                    if (!modem.binaryMode) {
                        terminal.print(answer, true);
                    }
                    if (atCommand == null && !modem.failed) {
                        modes[0] = true;
                        keyReader = new KeyEventReader(BTExplorerController.this, modem.reader);
                        keyReader.start();
                    }
                }
                setBusy(false);
            }
        }.start();
    }

    /**
     * A key event reported by the phone (+CKEV).
     */
    final void onKeyEvent(String key, boolean pressed) {
        // Joins string 19, the key, and string 20 for pressed or 21 for released.
        terminal.print(strings[19] + " " + key + " " + strings[pressed ? 20 : 21], true);
    }

    /**
     * While busy (connecting or waiting for an answer) the terminal offers only Stop.
     */
    final void setBusy(boolean busy) {
        // Stop is removed in both states; Send and Keys are added back only when the terminal is
        // not busy.
        canvas.commandsVisible = !busy;
        canvas.removeCommand(stopCommand);
        if (busy) {
            canvas.removeCommand(sendCommand);
            canvas.removeCommand(keysCommand);
        } else {
            canvas.addCommand(sendCommand);
            canvas.addCommand(keysCommand);
        }
    }

    /**
     * The result of the last command: 0 OK, 1 ERROR, 2 no answer.
     */
    final void setStatus(int result) {
        // Results 0, 1 and 2 pick strings 333, 334 and 335.
        canvas.setTitle(strings[333 + result]);
    }

    final void setState(String state) {
        display.getCurrent().setTitle(state);
    }

    /**
     * A name as the phone gives it: UTF-8 read byte by byte, as the language texts are.
     */
    final String translate(String text) {
        // Each char is taken as one byte; any char above 255 returns the text unchanged. Example:
        // chars 0xC3 0xA9 become bytes C3 A9, which decode as UTF-8 to é.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            if (text.charAt(i) > 255) {
                return text;
            }
            bytes[i] = (byte) text.charAt(i);
        }
        return Utf8Codec.decodeUtf8(bytes, 0, bytes.length);
    }

    final void addDevice(int count, String name) {
        resultList.append(name, icons[0]);
        // The title shows the running count, e.g. count 3 gives the title followed by " (3)".
        resultList.setTitle(strings[14] + " (" + count + ")");
    }

    final void onInquiryFinished() {
        // Back replaces Stop after both device and service searches, but only a device search
        // rebuilds the list.
        resultList.removeCommand(stopCommand);
        resultList.addCommand(backCommand);
        if (servicesShown) {
            return;
        }
        // The list is rebuilt from the modem's names, which replaces the entries added by
        // addDevice. If deviceNames throws, the list stays empty.
        resultList.deleteAll();
        try {
            String[] names = modem.deviceNames();
            for (int i = 0; i < names.length; i++) {
                resultList.append(names[i], icons[0]);
            }
        } catch (Exception e) {
            // no device found
        }
    }

    final void onInquiryFailed() {
        resultList.removeCommand(stopCommand);
        resultList.addCommand(backCommand);
        // The error alert returns to the start form, not to the list.
        showFailure(strings[191], strings[190]);
    }

    final void onServicesFound() {
        resultList.setTitle(status);
    }

    final void showMessage(String text) {
        // After the alert, the device list is shown again.
        display.setCurrent(new Alert(strings[0], text, null, AlertType.INFO), resultList);
    }

    final void showFailure(String title, String text) {
        display.setCurrent(new Alert(title, text, null, AlertType.ERROR), logArea);
    }

    private static Image icon(int color) {
        // A 10x10 image holding a filled circle of the given RGB colour inside a 1-pixel margin.
        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillArc(1, 1, 8, 8, 0, 360);
        return image;
    }
}
