/*
 * Progress screen for a long-running file task, with rows for entries found, errors met and the
 * folder being visited. Subclasses do the work, calling incrementCount, addError and appendPath or
 * clearPath as they go, and poll isBusy or isCancelled to stop early. A soft key opens a stop or
 * cancel confirmation, and confirming sets the shared state through synchronized accessors. When
 * the work ends, showSummary replaces the screen with error, empty-result or aborted panels, and
 * notifyListener reports to the caller under its request id.
 */
package unnamed;

import java.util.Vector;

public class TaskScreen extends ScrollableList implements ActionHandler {

    /**
     * Idle means the task runs normally; stopped and cancelled are set only by a confirmed dialog
     * and differ only in what isCancelled reports.
     */
    private static final int STATE_IDLE = 0, STATE_STOPPED = 16, STATE_CANCELLED = 256;

    private final ActionHandler listener;
    private final int requestId;
    protected final FileFilter query;

    private int state, count;

    private TextPanel dialog;
    private FolderPath currentPath, pathBuffer;

    private Vector errors;

    public TaskScreen(BaseCanvas host, ActionHandler listener, int requestId, FileFilter query) {
        super(host, Resources.getInstance().getString("gdbks", "title"), 85, 45,
                Resources.getInstance().getStringArray("gdbks", "keys"),
                0, 272, 1
        );
        setListener(this, 238, null);
        setEnabled(false);

        this.listener = listener;
        this.requestId = requestId;
        this.query = query;
        pathBuffer = new FolderPath();
        errors = new Vector();

        setValue(0, "0", false, false); // Entry count
        setValue(1, "0", false, false); // Error count
        setValue(2, formatPath(null), false, false); // Current path
    }

    public final void onAction(int actionId, int subActionId, Object extra) {
        // Once a stop or cancel has been confirmed, further keys are ignored, so no second dialog
        // opens.
        if (isBusy()) return;

        if (actionId == 238) {
            // Sub-action 16 asks to stop and any other value to cancel; the choice picks resource
            // keys such as stop_title and stop_message and comes back as the extra Integer with
            // the dialog's answer.
            boolean stop = subActionId == STATE_STOPPED;
            String ext = stop ? "stop" : "cancel";
            TextPanel dlg = new TextPanel(getHost(), Resources.getInstance().getString("gdbks", ext + "_title"),
                    Resources.getInstance().getString("gdbks", ext + "_message"),
                    80, 50, 132, 2
                );
            dlg.setListener(this, 255, new Integer(stop ? STATE_STOPPED : STATE_CANCELLED));
            addChild(dlg);
            setDialog(dlg);
        } else if (actionId == 255 && extra != null) {
            // Confirmation dialog answered; 4 confirms the request
            if (subActionId == 4) setState(((Integer) extra).intValue());
            setDialog(null);
        }
    }

    protected final void notifyListener(int action, Object extra) {
        if (listener != null) listener.onAction(requestId, action, extra);
    }

    protected final FolderPath getCurrentPath() {
        return currentPath;
    }

    protected void setCurrentPath(FolderPath path) {
        // setCurrentPath must run before appendPath or clearPath, which use currentPath without a
        // null check.
        currentPath = new FolderPath(path);
    }

    protected final void showSummary(int mode) {
        // The confirmation dialog, if one is open, and this screen are removed before any result
        // panel is added.
        removeChild(getDialog());
        removeChild(this);

        if (mode == 0) {
            // Mode 0 can add both an error panel and an empty-result panel; mode 1 adds only the
            // aborted panel, and other modes add nothing.
            if (errors.size() > 0) {
                StringBuffer buf = new StringBuffer(MiscUtils.fillPlaceholder(
                        Resources.getInstance().getString("gdbks", "errors_message"), errors.size()
                    )
                );
                buf.append(Resources.getInstance().getString("gdbks", "errors_separator"));
                // Each error gets a numbered label starting at 1, followed by its message and a
                // separator.
                for (int i = 0; i < errors.size(); i++) {
                    buf.append(MiscUtils.fillPlaceholder(
                            Resources.getInstance().getString("gdbks", "errors_label"), i + 1
                        )
                    );
                    buf.append(((Exception) errors.elementAt(i)).getMessage());
                    buf.append(Resources.getInstance().getString("gdbks", "errors_separator"));
                }
                addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbks", "errors_title"),
                        buf.toString(), 90, 80, 1, 2
                    )
                );
            }
            if (count <= 0) {
                addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbks", "empty_title"),
                        Resources.getInstance().getString("gdbks", "empty_message"),
                        70, 50, 1, 1
                    )
                );
            }
        }

        if (mode == 1) {
            addChild(new TextPanel(getHost(), Resources.getInstance().getString("gdbks", "aborted_title"),
                    Resources.getInstance().getString("gdbks", "aborted_message"),
                    70, 50, 1, 1
                )
            );
        }
    }

    protected final boolean isBusy() {
        return getState() != STATE_IDLE;
    }

    protected final boolean isCancelled() {
        return getState() == STATE_CANCELLED;
    }

    protected final void incrementCount() {
        setValue(0, Integer.toString(++count), false, true);
    }

    protected final void addError(Exception e) {
        if (e != null) {
            errors.addElement(e);
            setValue(1, Integer.toString(errors.size()), false, true);
        }
    }

    protected final void appendPath(String part) {
        currentPath.appendPath(part);
        // pathBuffer starts empty, so the shown path holds only the parts appended since this
        // screen was built, while currentPath keeps the full location.
        pathBuffer.appendPath(part);
        setValue(2, formatPath(pathBuffer), true, true);
    }

    protected final void clearPath() {
        currentPath.removeLast();
        pathBuffer.removeLast();
        setValue(2, formatPath(pathBuffer), true, true);
    }

    protected final String formatPath(FolderPath path) {
        return formatPathWith(path, null);
    }

    protected final String formatPathWith(FolderPath path, Object append) {
        String prefix = path != null ? path.toNativePath() : null;
        // Without a path the root label stands in: a null path with "a.txt" gives the root label,
        // the separator and then "a.txt".
        if (append != null) return (prefix != null ? prefix :
                (Resources.getInstance().getString("common", "root") + FolderPath.separator)) + append.toString();
        return prefix != null ? prefix : Resources.getInstance().getString("common", "root");
    }

    private synchronized final TextPanel getDialog() {
        return dialog;
    }

    private synchronized final void setDialog(TextPanel dlg) {
        dialog = dlg;
    }

    private synchronized final int getState() {
        return state;
    }

    private synchronized final void setState(int value) {
        state = value;
    }

}
