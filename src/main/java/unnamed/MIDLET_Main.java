/*
 * Starts the application by choosing a page factory and a main screen from which of file
 * connection and Bluetooth are supported. It shows a logo, reads the stored password hash, and
 * initializes languages, falling back to a language grid when no saved language can be loaded. The
 * main menu is then built on a worker thread. When a password is stored, that thread shows a
 * secret input box and waits on passwordLock until onAction stores the CRC32 of the answer and
 * notifies it. A wrong answer exits the app. Otherwise callSerially runs run again on the event
 * thread, and that second call shows the screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

public final class MIDLET_Main extends MIDlet implements ActionHandler, Runnable {
    private MainMenuScreen mainMenuScreen;

    private boolean passwordEnabled;

    /**
     * passwordHash holds the stored CRC32, and enteredHash holds the value onAction computes from
     * the typed text.
     */
    private long passwordHash;
    private long enteredHash;

    private Object passwordLock;

    public MIDLET_Main() {

        boolean fileSupported = MiscUtils.isFileConnectionSupported();
        boolean btSupported = MiscUtils.isBluetoothSupported();

        if (fileSupported && btSupported) {
            ServiceRegistry.setFactory(new FileAndBluetoothPageFactory());
        } else if (fileSupported && !btSupported) {
            ServiceRegistry.setFactory(new FileOnlyPageFactory());
        } else if (!fileSupported && btSupported) {
            ServiceRegistry.setFactory(new BluetoothOnlyPageFactory());
        } else {
            ServiceRegistry.setFactory(new NoApiPageFactory());
        }

        ScreenManager.setMidlet(this);

        passwordLock = new Object();

        mainMenuScreen = null;
    }

    public final void startApp() {
        // A non-null main screen means the app is resuming, so the current screen is shown again
        // instead of being rebuilt.
        if (mainMenuScreen != null) {
            ScreenManager.setScreen(ScreenManager.getCurrent());
        } else {
            LogoScreen logo = new LogoScreen();
            logo.show();
            try {
                // The password check is enabled only when the key exists and both reads succeed;
                // any exception turns it off.
                passwordHash = ConfigStore.getLong("password");
                passwordEnabled = ConfigStore.contains("password");
            } catch (Exception e) {
                passwordEnabled = false;
            }
            try {
                LanguageCatalog.init();
            } catch (Exception e) {
                Alert alert = new Alert("Fatal error",
                        "Can't initialize languages list:\n" + e.getMessage(),
                        null,
                        AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                ScreenManager.setScreen(alert);
                return;
            }

            MenuList.detectStyleMode(5, logo.getWidth(), logo.getHeight());

            String language = Resources.getSavedLanguage();
            // A saved language missing from the catalog counts as none, which leads to the
            // language grid.
            if (language != null && !LanguageCatalog.getInstance().contains(language)) {
                language = null;
            }
            if (language != null) {
                try {
                    Resources.getInstance().loadLanguage(language);
                } catch (Exception e) {
                    // The grid reports its choice with id 2164089, and onAction then starts the
                    // loader thread.
                    new LanguageGrid(true, this, 2164089).show();
                    return;
                }
                new Thread(this).start();
            } else {
                new LanguageGrid(true, this, 2164089).show();
            }
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public void onAction(int msgId, int msgCode, Object tag) {
        if (msgId == 2164089) {
            new Thread(this).start();
        } else if (msgId == 1184328) {
            // Only result code 1 with a non-null tag counts as typed text.
            String newPwdText = tag != null && msgCode == 1 ? (String) tag : null;

            if (newPwdText != null && newPwdText.length() > 0) {
                Crc32 crc32gen = new Crc32();
                try {
                    crc32gen.update(newPwdText.getBytes("UTF-8"));
                } catch (Exception e) {
                }
                enteredHash = crc32gen.getValue();
            } else {
                // Empty or cancelled input stores the bitwise complement of the stored hash, which
                // never equals it, so loadMainScreen exits the app.
                enteredHash = ~passwordHash;
            }

            // loadMainScreen holds this lock from showing the box until wait releases it, so this
            // notify cannot happen before the worker is waiting.
            synchronized (passwordLock) {
                passwordLock.notify();
            }
        }
    }

    /**
     * Loads the main screen on a thread of its own, since the password box delivers its answer on the event thread,
     * which must not wait for it; then, called serially on the event thread, shows it once the box has closed.
     */
    public final void run() {
        if (mainMenuScreen == null) {
            loadMainScreen();
        } else {
            ScreenManager.setScreen(mainMenuScreen);
        }
    }

    private final MainMenuScreen createScreen() {

        // These are the same two checks as in the constructor, so the screen variant follows the
        // same four cases as the factory.
        boolean fileSupported = MiscUtils.isFileConnectionSupported();
        boolean btSupported = MiscUtils.isBluetoothSupported();

        if (fileSupported && btSupported) {
            return new FileAndBluetoothPages();
        } else if (fileSupported && !btSupported) {
            return new FileOnlyPages();
        } else if (!fileSupported && btSupported) {
            return new BluetoothOnlyPages();
        } else {
            return new NoApiMainScreen();
        }
    }

    private final void loadMainScreen() {
        if (passwordEnabled) {
            synchronized (passwordLock) {
                TextInputBox.showSecret(Resources.getInstance().getString("gff", "get_password"), "", this, 1184328);
                try {
                    // An interrupt is ignored, and the comparison below uses whatever enteredHash
                    // holds.
                    passwordLock.wait();
                } catch (InterruptedException e) {
                }
            }

            if (passwordHash != enteredHash) {
                ScreenManager.exitApp();
                return;
            }
        }

        try {
            mainMenuScreen = createScreen();
            // mainMenuScreen is now set, so the serial call to run takes the branch that shows it.
            ScreenManager.getDisplay().callSerially(this);
        } catch (Exception e) {
            ErrorForm.showException(e);
        } catch (Error e) {
            ErrorForm.showError(e);
        }
    }
}
