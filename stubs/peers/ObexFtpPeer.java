/*
 * Stand-in for the remote phone: an OBEX File Transfer peer (Java SE) on BlueCove's Bluetooth stack, usually the
 * emulated one (-Dbluecove.stack=emulator), serving a folder of this machine. It offers the OBEX-FTP service
 * (class 0x1106, target F9EC7BC4-953C-11D2-984E-525400DC9E09) and answers CONNECT, SETPATH (up, root, create),
 * GET of x-obex/folder-listing and of files (with Length), PUT, delete (PUT without body) and ABORT.
 * As a program: java … peers.ObexFtpPeer FOLDER [SERVICE-NAME]; in a test: ObexFtpPeer.serve(folder, name).
 */
package peers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class ObexFtpPeer extends ServerRequestHandler {
    static final byte[] FTP_TARGET = {(byte) 0xF9, (byte) 0xEC, 0x7B, (byte) 0xC4, (byte) 0x95, 0x3C, 0x11,
            (byte) 0xD2, (byte) 0x98, 0x4E, 0x52, 0x54, 0x00, (byte) 0xDC, (byte) 0x9E, 0x09};
    static final String FTP_SERVICE = "0000110600001000800000805F9B34FB";

    private final File root;
    private File dir;

    public ObexFtpPeer(File root) {
        this.root = root;
        this.dir = root;
    }

    public static void main(String[] args) throws IOException {
        serve(new File(args[0]), args.length > 1 ? args[1] : "OBEX File Transfer");
    }

    /** Makes this device discoverable and serves root, one session per client, until the thread ends. */
    public static void serve(File root, String name) throws IOException {
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        SessionNotifier notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + FTP_SERVICE
                + ";name=" + name);
        while (true) {
            notifier.acceptAndOpen(new ObexFtpPeer(root.getCanonicalFile()));
        }
    }

    public int onConnect(HeaderSet request, HeaderSet reply) {
        try {
            if (!Arrays.equals(FTP_TARGET, (byte[]) request.getHeader(HeaderSet.TARGET))) {
                return ResponseCodes.OBEX_HTTP_NOT_ACCEPTABLE;
            }
            reply.setHeader(HeaderSet.WHO, FTP_TARGET);
            reply.setHeader(0xCB, new Long(1)); // Connection Id, which the client needs
            dir = root;
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
        }
    }

    public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
        try {
            String name = (String) request.getHeader(HeaderSet.NAME);
            if (backup) {
                if (dir.equals(root)) {
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                }
                dir = dir.getParentFile();
            } else if (name == null || name.length() == 0) {
                dir = root;
            } else {
                File next = child(name);
                if (!next.isDirectory() && !(create && next.mkdir())) {
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                }
                dir = next;
            }
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
        }
    }

    public int onGet(Operation op) {
        try {
            HeaderSet request = op.getReceivedHeaders();
            byte[] data;
            if ("x-obex/folder-listing".equals(request.getHeader(HeaderSet.TYPE))) {
                data = listing().getBytes("UTF-8");
            } else {
                File file = child((String) request.getHeader(HeaderSet.NAME));
                if (!file.isFile()) {
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                }
                data = read(new FileInputStream(file));
            }
            HeaderSet reply = createHeaderSet();
            reply.setHeader(HeaderSet.LENGTH, new Long(data.length));
            op.sendHeaders(reply);
            OutputStream out = op.openOutputStream();
            out.write(data);
            out.close();
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) { // also an ABORT from the client
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    public int onPut(Operation op) {
        File file = null;
        try {
            file = child((String) op.getReceivedHeaders().getHeader(HeaderSet.NAME));
            byte[] data = read(op.openInputStream());
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) { // also an ABORT from the client: nothing is written
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    public int onDelete(HeaderSet request, HeaderSet reply) {
        try {
            File file = child((String) request.getHeader(HeaderSet.NAME));
            return file.exists() && file.delete() ? ResponseCodes.OBEX_HTTP_OK : ResponseCodes.OBEX_HTTP_FORBIDDEN;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
        }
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

    private static String escape(String name) {
        return name.replace("&", "&amp;").replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
