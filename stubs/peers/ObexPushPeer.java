/*
 * Stand-in for another phone's OBEX Object Push service: a Java SE program on BlueCove's Bluetooth stack, usually
 * the emulated one (-Dbluecove.stack=emulator), that stores the files pushed to it in a folder of this machine. It
 * offers service class 0x1105 on RFCOMM and answers CONNECT (with a largest packet of 255 bytes, as small phones
 * have), PUT (one file per PUT: its Name and its Body, written when the final packet has come), ABORT (the file is
 * dropped) and DISCONNECT. OBEX is spoken by hand, as in ObexFtpPeer.
 * As a program: java … peers.ObexPushPeer FOLDER [SERVICE-NAME]; in a test: ObexPushPeer.serve(folder, name).
 */
package peers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class ObexPushPeer implements Runnable {
    static final String OPP_SERVICE = "0000110500001000800000805F9B34FB";
    static final int MTU = 255;

    private final File folder;
    private final StreamConnection link;

    ObexPushPeer(File folder, StreamConnection link) {
        this.folder = folder;
        this.link = link;
    }

    public static void main(String[] args) throws IOException {
        serve(new File(args[0]), args.length > 1 ? args[1] : "OBEX Object Push");
    }

    /** Makes this device discoverable and takes files into folder, each client in a thread of its own, for ever. */
    public static void serve(File folder, String name) throws IOException {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                + OPP_SERVICE + ";name=" + name);
        while (true) {
            new Thread(new ObexPushPeer(folder, notifier.acceptAndOpen())).start();
        }
    }

    public void run() {
        String name = null;
        ByteArrayOutputStream body = null;
        try {
            DataInputStream in = link.openDataInputStream();
            OutputStream out = link.openOutputStream();
            while (true) {
                int opcode = in.read();
                if (opcode < 0) {
                    break;
                }
                byte[] packet = new byte[in.readUnsignedShort() - 3];
                in.readFully(packet);
                int code = ObexFtpPeer.SUCCESS;
                byte[] data = new byte[0];
                switch (opcode) {
                case 0x80: // CONNECT: answer with the version, no flags and the largest packet taken here
                    data = new byte[] {0x10, 0, (byte) (MTU >> 8), (byte) MTU};
                    break;
                case 0x02:
                case 0x82: // PUT
                    if (body == null) {
                        name = (String) ObexFtpPeer.header(packet, 0, ObexFtpPeer.NAME);
                        body = new ByteArrayOutputStream();
                    }
                    for (int pos = 0; pos < packet.length; pos += ObexFtpPeer.length(packet, pos)) {
                        int id = packet[pos] & 0xFF;
                        if (id == ObexFtpPeer.BODY || id == ObexFtpPeer.END_OF_BODY) {
                            body.write(packet, pos + 3, ObexFtpPeer.length(packet, pos) - 3);
                        }
                    }
                    if (opcode == 0x02) {
                        code = ObexFtpPeer.CONTINUE;
                    } else {
                        if (name == null || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                            code = ObexFtpPeer.BAD_REQUEST;
                        } else {
                            // A PUT that carried no Body or End-of-Body header still leaves an
                            // empty file named Name in this stub, whereas OBEX treats such a PUT
                            // as a request to delete that object.
                            FileOutputStream file = new FileOutputStream(new File(folder, name));
                            body.writeTo(file);
                            file.close();
                        }
                        body = null;
                    }
                    break;
                case 0xFF: // ABORT
                    body = null;
                    break;
                case 0x81: // DISCONNECT
                    break;
                default:
                    code = ObexFtpPeer.NOT_IMPLEMENTED;
                }
                out.write(ObexFtpPeer.response(code, data));
                out.flush();
                if (opcode == 0x81) {
                    break;
                }
            }
        } catch (IOException e) { // the client went away
        } finally {
            try {
                link.close();
            } catch (IOException e) {
            }
        }
    }
}
