/*
 * Stand-in for the remote phone: an OBEX File Transfer peer (Java SE) on BlueCove's Bluetooth stack, usually the
 * emulated one (-Dbluecove.stack=emulator), serving a folder of this machine. It offers the OBEX-FTP service
 * (class 0x1106, target F9EC7BC4-953C-11D2-984E-525400DC9E09) on RFCOMM and answers CONNECT, DISCONNECT,
 * SETPATH (up, root, create), GET of x-obex/folder-listing and of files (Length first, the body in Continue
 * packets, the last part as End-of-Body in the final Success packet, as phones send it), PUT, delete (PUT without
 * body) and ABORT. OBEX is spoken here by hand: BlueCove's javax.obex server ends a GET body before its final packet.
 * As a program: java … peers.ObexFtpPeer FOLDER [SERVICE-NAME]; in a test: ObexFtpPeer.serve(folder, name).
 */
package peers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class ObexFtpPeer implements Runnable {
    static final byte[] FTP_TARGET = {(byte) 0xF9, (byte) 0xEC, 0x7B, (byte) 0xC4, (byte) 0x95, 0x3C, 0x11,
            (byte) 0xD2, (byte) 0x98, 0x4E, 0x52, 0x54, 0x00, (byte) 0xDC, (byte) 0x9E, 0x09};
    static final String FTP_SERVICE = "0000110600001000800000805F9B34FB";
    static final int MTU = 8192;
    static final int SUCCESS = 0xA0, CONTINUE = 0x90, BAD_REQUEST = 0xC0, FORBIDDEN = 0xC3, NOT_FOUND = 0xC4,
            NOT_ACCEPTABLE = 0xC6, NOT_IMPLEMENTED = 0xD1;
    static final int NAME = 0x01, TYPE = 0x42, LENGTH = 0xC3, TARGET = 0x46, WHO = 0x4A, CONNECTION_ID = 0xCB,
            BODY = 0x48, END_OF_BODY = 0x49;

    private final File root;
    private final StreamConnection link;
    private File dir;
    private int clientMtu = 255;
    private byte[] getData; // the GET in progress
    private int getSent;
    private String putName; // the PUT in progress
    private ByteArrayOutputStream putData;
    private boolean putBody;

    ObexFtpPeer(File root, StreamConnection link) {
        this.root = root;
        this.dir = root;
        this.link = link;
    }

    public static void main(String[] args) throws IOException {
        serve(new File(args[0]), args.length > 1 ? args[1] : "OBEX File Transfer");
    }

    /** Makes this device discoverable and serves root, each client in a thread of its own, for ever. */
    public static void serve(File root, String name) throws IOException {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                + FTP_SERVICE + ";name=" + name);
        while (true) {
            new Thread(new ObexFtpPeer(root.getCanonicalFile(), notifier.acceptAndOpen())).start();
        }
    }

    public void run() {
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
                out.write(answer(opcode, packet));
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

    /** The response packet to one request packet (opcode, then the bytes after the length). */
    byte[] answer(int opcode, byte[] packet) {
        try {
            switch (opcode) {
            case 0x80: { // CONNECT: version, flags, max packet length, headers
                clientMtu = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
                if (!Arrays.equals(FTP_TARGET, (byte[]) header(packet, 4, TARGET))) {
                    return response(NOT_ACCEPTABLE, new byte[] {0x10, 0, (byte) (MTU >> 8), (byte) MTU});
                }
                dir = root;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(new byte[] {0x10, 0, (byte) (MTU >> 8), (byte) MTU});
                body.write(bytesHeader(WHO, FTP_TARGET));
                // Every connection gets Connection Id 1. Later requests are not checked for it
                // here, although OBEX clients send it as the first header of each request on a
                // targeted connection.
                body.write(new byte[] {(byte) CONNECTION_ID, 0, 0, 0, 1});
                return response(SUCCESS, body.toByteArray());
            }
            case 0x81: // DISCONNECT
                return response(SUCCESS, new byte[0]);
            case 0x85: // SETPATH: flags, constants, headers
                return response(setPath((packet[0] & 1) != 0, (packet[0] & 2) == 0, (String) header(packet, 2, NAME)),
                        new byte[0]);
            case 0x03:
            case 0x83: // GET
                return get(opcode == 0x83, packet);
            case 0x02:
            case 0x82: // PUT
                return put(opcode == 0x82, packet);
            case 0xFF: // ABORT
                getData = null;
                putData = null;
                return response(SUCCESS, new byte[0]);
            default:
                return response(NOT_IMPLEMENTED, new byte[0]);
            }
        } catch (IOException e) {
            getData = null;
            putData = null;
            return response(BAD_REQUEST, new byte[0]);
        }
    }

    private int setPath(boolean up, boolean create, String name) throws IOException {
        if (up) {
            if (dir.equals(root)) {
                return NOT_FOUND;
            }
            dir = dir.getParentFile();
        } else if (name == null || name.length() == 0) {
            dir = root;
        } else {
            File next = child(name);
            if (!next.isDirectory() && !(create && next.mkdir())) {
                return NOT_FOUND;
            }
            dir = next;
        }
        return SUCCESS;
    }

    private byte[] get(boolean last, byte[] packet) throws IOException {
        boolean first = getData == null;
        if (first) {
            // A non-final GET that starts a transfer is answered with Continue, and its headers
            // are dropped here. Only the Name and Type in the final GET packet pick the object,
            // whereas OBEX lets a client spread request headers over several GET packets.
            if (!last) {
                return response(CONTINUE, new byte[0]);
            }
            Object type = header(packet, 0, TYPE);
            if (type != null && new String((byte[]) type, "UTF-8").startsWith("x-obex/folder-listing")) {
                getData = listing().getBytes("UTF-8");
            } else {
                File file = child((String) header(packet, 0, NAME));
                if (!file.isFile()) {
                    return response(NOT_FOUND, new byte[0]);
                }
                getData = Files.readAllBytes(file.toPath());
            }
            getSent = 0;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (first) {
            int n = getData.length;
            body.write(new byte[] {(byte) LENGTH, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        }
        int room = Math.min(clientMtu, MTU) - 3 - body.size() - 3;
        int n = Math.min(room, getData.length - getSent);
        boolean end = getSent + n == getData.length;
        body.write(bytesHeader(end ? END_OF_BODY : BODY, Arrays.copyOfRange(getData, getSent, getSent + n)));
        getSent += n;
        if (end) {
            getData = null;
        }
        return response(end ? SUCCESS : CONTINUE, body.toByteArray());
    }

    private byte[] put(boolean last, byte[] packet) throws IOException {
        if (putData == null) {
            putName = (String) header(packet, 0, NAME);
            putData = new ByteArrayOutputStream();
            putBody = false;
        }
        for (int pos = 0; pos < packet.length; pos += length(packet, pos)) {
            int id = packet[pos] & 0xFF;
            if (id == BODY || id == END_OF_BODY) {
                putBody = true;
                putData.write(packet, pos + 3, length(packet, pos) - 3);
            }
        }
        if (!last) {
            return response(CONTINUE, new byte[0]);
        }
        File file = child(putName);
        byte[] data = putData.toByteArray();
        putData = null;
        if (!putBody) { // delete
            return response(file.exists() && file.delete() ? SUCCESS : FORBIDDEN, new byte[0]);
        }
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return response(SUCCESS, new byte[0]);
    }

    /** The current folder as an x-obex/folder-listing document, folders first. */
    private String listing() {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><!DOCTYPE folder-listing SYSTEM"
                + " \"obex-folder-listing.dtd\"><folder-listing version=\"1.0\">");
        if (!dir.equals(root)) {
            xml.append("<parent-folder/>");
        }
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int pass = 0; pass < 2; pass++) {
            for (File f : files) {
                if (f.isDirectory() == (pass == 0)) {
                    xml.append(pass == 0 ? "<folder" : "<file").append(" name=\"").append(escape(f.getName()))
                            .append('"');
                    if (pass == 1) {
                        xml.append(" size=\"").append(f.length()).append('"');
                    }
                    xml.append(" modified=\"").append(time.format(new Date(f.lastModified()))).append("\"/>");
                }
            }
        }
        return xml.append("</folder-listing>").toString();
    }

    private File child(String name) throws IOException {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.equals("..")) {
            throw new IOException("bad name " + name);
        }
        return new File(dir, name);
    }

    /** The value of header id in packet from pos on: a String (Unicode text), byte[] or Long; null when absent. */
    static Object header(byte[] packet, int pos, int id) throws IOException {
        for (; pos < packet.length; pos += length(packet, pos)) {
            if ((packet[pos] & 0xFF) != id) {
                continue;
            }
            switch (id >> 6) {
            case 0: // Unicode text, null-terminated
                String text = new String(packet, pos + 3, length(packet, pos) - 3, "UTF-16BE");
                return text.endsWith("\0") ? text.substring(0, text.length() - 1) : text;
            case 1:
                return Arrays.copyOfRange(packet, pos + 3, pos + length(packet, pos));
            default:
                long value = 0;
                for (int i = 1; i < length(packet, pos); i++) {
                    value = value << 8 | (packet[pos + i] & 0xFF);
                }
                return Long.valueOf(value);
            }
        }
        return null;
    }

    static int length(byte[] packet, int pos) throws IOException {
        switch ((packet[pos] & 0xFF) >> 6) {
        case 2:
            return 2;
        case 3:
            return 5;
        default:
            int n = ((packet[pos + 1] & 0xFF) << 8) | (packet[pos + 2] & 0xFF);
            if (n < 3) {
                throw new IOException("bad header");
            }
            return n;
        }
    }

    static byte[] bytesHeader(int id, byte[] value) {
        byte[] header = new byte[value.length + 3];
        header[0] = (byte) id;
        header[1] = (byte) (header.length >> 8);
        header[2] = (byte) header.length;
        System.arraycopy(value, 0, header, 3, value.length);
        return header;
    }

    static byte[] response(int code, byte[] body) {
        byte[] packet = new byte[body.length + 3];
        packet[0] = (byte) code;
        packet[1] = (byte) (packet.length >> 8);
        packet[2] = (byte) packet.length;
        System.arraycopy(body, 0, packet, 3, body.length);
        return packet;
    }

    private static String escape(String name) {
        return name.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
