/*
 * Stand-in, not part of the product: the dial-up modem of a phone, for running and testing BTExplorer.
 * A second device on BlueCove's emulated Bluetooth stack that offers a dial-up networking service
 * (btspp, UUID 0x1103) and answers AT commands as a phone's modem does: it echoes each command line,
 * then answers OK or ERROR, with the lines that AT+CSCS, AT+CMGL expect, and reports two key events
 * (+CKEV) after AT+CMER switches them on. Main program (README: with -Dbluecove.stack=emulator and the
 * emulator server's port), or in process from a test: EmulatorTestsHelper.runNewEmulatorStack(peer).
 */
package peers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class AtModemPeer implements Runnable {
    /** The one SMS the modem holds (SMS-DELIVER in PDU form, GSM 7-bit "Hello World!"), listed by AT+CMGL. */
    public static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8329BFD065DDF72363904";
    private static final String[] CHARSETS = {"GSM", "IRA", "UTF-8"};

    private StreamConnectionNotifier notifier;
    private String charset = "GSM";

    public static void main(String[] args) {
        new AtModemPeer().run();
    }

    public void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            synchronized (this) {
                notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:"
                        + new UUID(0x1103) + ";name=Dial-up Networking");
                notifyAll();
            }
            System.out.println("AT modem peer " + LocalDevice.getLocalDevice().getBluetoothAddress() + " ready");
            while (true) {
                StreamConnection connection = notifier.acceptAndOpen();
                try {
                    serve(connection.openInputStream(), connection.openOutputStream());
                } catch (IOException e) {
                    // the client went away
                }
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Waits until the dial-up service is registered. */
    public synchronized void awaitReady() throws InterruptedException {
        while (notifier == null) {
            wait();
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.write(c);
            } else if (c == '\r') {
                line.write(c);
                out.write(line.toByteArray());
                String command = new String(line.toByteArray(), 0, line.size() - 1, "UTF-8").trim();
                line.reset();
                String answer = answer(command);
                if (answer == null) {
                    out.write("\r\nERROR\r\n".getBytes("UTF-8"));
                } else {
                    out.write((answer + "\r\nOK\r\n").getBytes("UTF-8"));
                }
                out.flush();
                // A modem would report real key presses; this sends one fixed press and release of
                // key 5 after each such command.
                String[] cmer = command.toUpperCase().startsWith("AT+CMER=") ? command.substring(8).split(",") : new String[0];
                if (cmer.length > 1 && !cmer[1].trim().matches("0*")) {
                    // the user presses and releases key 5
                    pause();
                    out.write("\r\n+CKEV: \"5\",1\r\n".getBytes("UTF-8"));
                    out.flush();
                    pause();
                    out.write("\r\n+CKEV: \"5\",0\r\n".getBytes("UTF-8"));
                    out.flush();
                }
            }
        }
    }

    /** The lines before OK, "" for none, or null for ERROR. */
    private String answer(String command) {
        String c = command.toUpperCase();
        // AT+CMGF is accepted with any value and messages are always listed in PDU form; a modem
        // switches to text mode with AT+CMGF=1.
        if (c.equals("AT") || c.startsWith("AT+CMER=") || c.startsWith("AT+CMGF=")) {
            return "";
        } else if (c.equals("AT+CSCS=?")) {
            return "\r\n+CSCS: (\"GSM\",\"IRA\",\"UTF-8\")";
        } else if (c.equals("AT+CSCS?")) {
            return "\r\n+CSCS: \"" + charset + "\"";
        } else if (c.startsWith("AT+CSCS=\"") && c.endsWith("\"")) {
            String name = command.substring(9, command.length() - 1);
            for (int i = 0; i < CHARSETS.length; i++) {
                if (CHARSETS[i].equals(name)) {
                    charset = name;
                    return "";
                }
            }
        } else if (c.startsWith("AT+CMGL")) {
            return "\r\n+CMGL: 1,1,," + (PDU.length() / 2 - 8) + "\r\n" + PDU;
        }
        return null;
    }

    private static void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // go on
        }
    }
}
