/*
 * Tries to put a serial connection into OBEX mode by sending AT commands in a fixed order. After
 * each command it reads the reply and stops at the first one whose last line is OK or CONNECT. If
 * no command is accepted, or any step throws, the failure reaches the caller as an IOException
 * whose message includes the reason. A null connection returns at once with no effect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ObexModeSwitcher {

    private static final String[] commands = {
            "AT+CPROT=0",
            "AT*EOBEX",
            "AT+MODE=22",
            "AT^SQWE=3",
            "AT^SBFB=3",
            "AT^SBFB=1"
    };

    public static final void switchToObex(
            final StreamConnector connection) throws IOException {
        if (connection == null) {
            return;
        }

        try {
            final InputStream input = connection.getInputStream();
            final OutputStream output = connection.getOutputStream();
            int index = 0;

            // A null reply or any other final line moves on to the next command.
            while (index < commands.length) {
                ATCommands.writeLine(output, commands[index]);
                index++;
                final String response = ATCommands.readResponse(input);
                if (response != null) {
                    final String result = ATCommands.extractLastLine(response);

                    if (result != null && (result.equalsIgnoreCase("OK")
                            || result.equalsIgnoreCase("CONNECT"))) {
                        return;
                    }
                }
            }
            // This exception is caught by the handler below and rewrapped, so the caller sees the
            // general message with this one as its reason.
            throw new IOException("Target device does not support "
                    + "this operation.");
        } catch (Exception e) {
            throw new IOException(
                    "Can't switch this connection to OBEX mode.\n\nReason:\n"
                    + e.getMessage());
        }
    }
}
