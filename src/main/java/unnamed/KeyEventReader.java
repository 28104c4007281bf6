/*
 * Reads text lines from a stream on its own thread and reports each one to the controller as a key
 * name plus a pressed flag. Reading stops at end of stream or when stopped is set. On '\n' the
 * first seven characters of the line are skipped, and surrounding quotes are stripped. A value
 * after a comma equal to 1 marks the key as pressed. Malformed lines are dropped and reading goes
 * on.
 */
package unnamed;

import java.io.InputStream;

public final class KeyEventReader extends Thread {

    BTExplorerController listener;
    InputStream input;
    /**
     * Checked once per character read, so a blocked read delays the stop.
     */
    boolean stopped = false;

    public KeyEventReader(final BTExplorerController listener,
            final InputStream input) {
        this.listener = listener;
        this.input = input;
    }

    public final void run() {
        int ch = 0;
        String line = "";

        try {
            while ((ch != -1) & !stopped) {
                if (((ch = input.read()) != '\n') & (ch != '\r')) {
                    line += "" + (char) ch;
                } else {
                    // A '\r' is neither stored nor taken as an end of line, so "\r\n" endings
                    // work.
                    if (ch != '\r') {
                        try {
                            // A line shorter than seven characters throws here. The catch below
                            // drops it, and the buffer is still reset.
                            String key = line.substring(7);

                            if (key.startsWith("\"")) {
                                key = key.substring(1);
                            }
                            boolean pressed = false;
                            if (key.indexOf(",") != -1) {
                                final String s
                                        = key.substring(key.indexOf(",") + 1);
                                try {
                                    // Any value other than 1, or text that is not a number, leaves
                                    // pressed false.
                                    final int i = Integer.parseInt(s);
                                    if (i == 1) {
                                        pressed = true;
                                    }
                                } catch (Exception ignore) {}
                                key = key.substring(0, key.indexOf(","));
                            }
                            if (key.endsWith("\"")) {
                                key = key.substring(0, key.length() - 1);
                            }
                            listener.onKeyEvent(key, pressed);
                        } catch (Exception ignore) {}
                        line = "";
                    }
                }
            }
        } catch (Exception ignore) {}
    }
}
