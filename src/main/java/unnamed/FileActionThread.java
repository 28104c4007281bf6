/*
 * Runs one FileBrowser action, picked by its numeric code, off the event thread. The host's
 * enabled flag serves as the busy marker, so a second thread started meanwhile exits at once. A
 * code not listed does nothing.
 */
package unnamed;

/**
 * Runs one action of a FileBrowser away from the event thread, with the list's wait overlay shown
 * and its keys held meanwhile.
 */
final class FileActionThread extends Thread {

    private final FileBrowser host;
    private final int action;

    public FileActionThread(FileBrowser host, int action) {
        this.host = host;
        this.action = action;
    }

    public final void run() {
        // The check and the set share the host's lock, so only one action runs at a time.
        synchronized (host) {
            if (host.isEnabled()) {
                return;
            }
            host.setEnabled(true);
        }
        // Set and painted before the action so the wait overlay shows while it runs.
        FileBrowser.setPendingAction(host, true);
        repaint();
        try {
            switch (action) {
                case 17:
                    FileBrowser.runOpenItemAnyType(host);
                    break;
                case 170:
                    FileBrowser.runOpenItemKnownType(host);
                    break;
                case 18:
                    FileBrowser.runOpenAsText(host);
                    break;
                case 19:
                    FileBrowser.runOpenAsHex(host);
                    break;
                case 22:
                    FileBrowser.runGoUp(host);
                    break;
                case 23:
                    FileBrowser.runGoRoot(host);
                    break;
                case 24:
                    FileBrowser.runGoToItemFolder(host);
                    break;
                case 25:
                    FileBrowser.runRefreshList(host);
                    break;
                case 34:
                    FileBrowser.runPasteItems(host);
                    break;
                case 48:
                    FileBrowser.runStartSearch(host);
                    break;
                case 50:
                    FileBrowser.runDeleteSelected(host);
                    break;
            }
        } finally {
            // Cleared in finally so an action that throws does not leave the browser blocked.
            host.setEnabled(false);
            // a viewer that was pushed meanwhile has the display
            if (FileBrowser.isPendingAction(host)) {
                repaint();
            }
        }
    }

    private final void repaint() {
        if (host.isShown() && host.isActive()) {
            host.paint(true);
        }
    }
}
