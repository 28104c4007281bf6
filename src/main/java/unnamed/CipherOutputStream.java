/*
 * Wraps an output stream and passes every byte through StreamCipher.encrypt before writing it on.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Encrypts what is written to it (PKWARE traditional encryption). */
final class CipherOutputStream extends OutputStream {
    private final OutputStream out;
    private final StreamCipher cipher;

    CipherOutputStream(OutputStream out, StreamCipher cipher) {
        this.out = out;
        this.cipher = cipher;
    }

    public void write(int b) throws IOException {
        out.write(cipher.encrypt((byte) b));
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Encrypts into a new array, leaving the caller's bytes as they are, and writes it in one
        // call.
        byte[] c = new byte[len];
        for (int i = 0; i < len; i++) {
            c[i] = cipher.encrypt(b[off + i]);
        }
        out.write(c);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
