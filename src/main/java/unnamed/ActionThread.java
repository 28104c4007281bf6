/*
 * Runs one ZipBrowser action on its own thread, using the host's enabled flag as a busy marker. It
 * goes ahead only if the host was not enabled, and then sets the flag. It repaints, sends the
 * numeric action code to the matching static invoke method, then clears the flag and repaints
 * again.
 */
package unnamed;

final class ActionThread extends Thread {

    private int action;
    private final ZipBrowser host;

    public ActionThread(ZipBrowser host, int action) {
        this.host = host;
        this.action = action;
    }

    public final void run() {
        boolean idle;
        // The test and the set happen under the host's lock, so of two ActionThreads on one host
        // only one sees it idle, and the other does nothing.
        synchronized (host) {
            if (idle = !host.isEnabled()) {
                host.setEnabled(true);
            }
        }
        if (idle) {
            if (host.isShown()) { // Ensure that the screen is active
                if (host.isActive()) {
                    host.paint(true);
                }
            }
            switch (action) {
                case 83:
                    ZipBrowser.invokeOpenForced(host);
                    break;
                case 84:
                    ZipBrowser.invokeViewText(host);
                    break;
                case 85:
                    ZipBrowser.invokeViewHex(host);
                    break;
                case 87:
                    ZipBrowser.invokeGoUp(host);
                    break;
                case 88:
                    ZipBrowser.invokeGoHome(host);
                    break;
                case 204:
                    ZipBrowser.invokeOpenItem(host);
                    break;

            } // End of switch(action)
            // An unknown action code starts no action, but the flag is still cleared and the host
            // repainted.
            host.setEnabled(false);
            if (host.isActive()) // Ensure "host" is still active
            {
                host.paint(true);
            }
        }
    }

}
