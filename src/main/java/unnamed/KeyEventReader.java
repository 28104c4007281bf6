package unnamed;

import java.io.InputStream;

public final class KeyEventReader extends Thread {

    BTExplorerController listener;
    InputStream input;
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
                    if (ch != '\r') {
                        try {
                            String v = line.substring(7);

                            if (v.startsWith("\"")) {
                                v = v.substring(1);
                            }
                            boolean b = false;
                            if (v.indexOf(",") != -1) {
                                final String s
                                        = v.substring(v.indexOf(",") + 1);
                                try {
                                    final int i = Integer.parseInt(s);
                                    if (i == 1) {
                                        b = true;
                                    }
                                } catch (Exception ignore) {}
                                v = v.substring(0, v.indexOf(","));
                            }
                            if (v.endsWith("\"")) {
                                v = v.substring(0, v.length() - 1);
                            }
                            listener.onKeyEvent(v, b);
                        } catch (Exception ignore) {}
                        line = "";
                    }
                }
            }
        } catch (Exception ignore) {}
    }
}
