/*
 * Shows a check list of three flags for one file path (read, write, hidden), read from and written
 * back to the file system through a FileConnection. readPermissions must run before a confirm
 * reaches onAction, because it fills the snapshot that onAction compares with the checked states.
 * onAction then calls only the setters whose flag changed. Failures are reported by adding a
 * TextPanel child, except security errors, which go to MainMenuScreen.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class PermissionsForm extends CheckList implements ActionHandler {
    
    public PermissionsForm(String filePath,
                           BaseCanvas parent,
                           String title,
                           Image icon) {
        super(parent,
              title,
              80,
              60,
              264,
              icon);
        // Registers this form as listener for its own actions under actionId, so confirmations
        // come back to onAction.
        setListener(this, actionId, null);
        this.path = filePath;
    }
    
    public final void setLanguage(String languageCode) {
        super.setLanguage(languageCode);
        // Reloads the item labels for the new language with null as the second argument, unlike
        // readPermissions, which passes the copied flags.
        setItems(Resources.getInstance().getStringArray("gdbcfa", "items"), null);
    }
    
    public final boolean readPermissions() {
        // Allocated before opening, so the array exists even when opening fails; in that case its
        // flags stay false.
        permissions = new boolean[3];
        FileConnection f = null;
        try {
            f = FileUtil.openFileConnection(path, true, false);
            permissions[0] = f.canRead();
            permissions[1] = f.canWrite();
            permissions[2] = f.isHidden();
        } catch (SecurityException e) {
            MainMenuScreen.showSecurityError(e);
        }
        catch (Exception e) {
            addChild(new TextPanel(getHost(),
                    MiscUtils.describeException(e),
                    Resources.getInstance().getString("gdbcfa", "fc_read_message") + e.getMessage(),
                    80,
                    60,
                    1,
                    4));
        }
        finally {
            MiscUtils.closeConnection(f);
        }
        // f is non-null once opening succeeded, even if a later query threw, so the result tells
        // whether the connection opened.
        if (f == null) {
            return false;
        }
        // Copy the permissions
        boolean[] copy = new boolean[3];
        // The list gets a separate array, so permissions keeps the values read from the file for
        // onAction to compare against.
        System.arraycopy(permissions, 0, copy, 0, 3);
        setItems(Resources.getInstance().getStringArray("gdbcfa", "items"), copy);
        return true;
    }
    
    public final void onAction(int id,
                               int message,
                               Object arg) {
        boolean[] newPermissions;
        // Reacts only to message 8 coming from this form's own action id; every other call is
        // ignored.
        if (id == actionId && message == 8) {
            newPermissions = getStates();
            // Needs permissions from readPermissions and at least three checked states; nothing is
            // opened when no flag changed.
            boolean changed = permissions[0] != newPermissions[0] || permissions[1] != newPermissions[1] || permissions[2] != newPermissions[2];
            if (changed) {
                FileConnection f = null;
                try {
                    try {
                        f = FileUtil.openFileConnection(path, false, true);
                    } catch (SecurityException e) {
                        MainMenuScreen.showSecurityError(e);
                        return;
                    }
                    catch (Exception e) {
                        addChild(new TextPanel(getHost(),
                                MiscUtils.describeException(e),
                                Resources.getInstance().getString("gdbcfa", "fc_write_message") + e.getMessage(),
                                80,
                                60,
                                1,
                                4));
                        // Returning here still runs the outer finally, which receives f as null
                        // because opening failed.
                        return;
                    }
                    // Each flag is written only if it changed, inside its own try, so one failing
                    // setter is reported and the remaining ones are still tried.
                    if (permissions[0] != newPermissions[0]) {
                        try {
                            f.setReadable(newPermissions[0]);
                        } catch (Exception e) {
                            addChild(new TextPanel(getHost(),
                                    MiscUtils.describeException(e),
                                    Resources.getInstance().getString("gdbcfa", "read_message") + e.getMessage(),
                                    80,
                                    60,
                                    1,
                                    4));
                        }
                    }
                    if (permissions[1] != newPermissions[1]) {
                        try {
                            f.setWritable(newPermissions[1]);
                        } catch (Exception e) {
                            addChild(new TextPanel(getHost(),
                                    MiscUtils.describeException(e),
                                    Resources.getInstance().getString("gdbcfa", "write_message") + e.getMessage(),
                                    80,
                                    60,
                                    1,
                                    4));
                        }
                    }
                    if (permissions[2] != newPermissions[2]) {
                        try {
                            f.setHidden(newPermissions[2]);
                        } catch (Exception e) {
                            addChild(new TextPanel(getHost(),
                                    MiscUtils.describeException(e),
                                    Resources.getInstance().getString("gdbcfa", "hidden_message") + e.getMessage(),
                                    80,
                                    60,
                                    1,
                                    4));
                        }
                    }
                }
                finally {
                    MiscUtils.closeConnection(f);
                }
            }
        }
    }
    /**
     * Fixed id passed to setListener and checked again in onAction.
     */
    private final int actionId = 33;
    private String path;
    private boolean[] permissions;
}
