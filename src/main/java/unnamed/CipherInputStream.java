package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of an archive entry as the extractors need it: each read fills the buffer except
 * at the end, and with a cipher the bytes are decrypted (PKWARE traditional encryption).
 */
final class CipherInputStream extends InputStream {
    private final InputStream in;
    private final StreamCipher cipher;

    CipherInputStream(InputStream in, StreamCipher cipher) {
        this.in = in;
        this.cipher = cipher;
    }

    public int read() throws IOException {
        int b = in.read();
        return b < 0 || cipher == null ? b : cipher.decrypt(b);
    }

    /**
     * Loops until len bytes are read or the end is reached, because extractors rely on full reads.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = in.read(b, off + done, len - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        if (cipher != null) {
            // Only the bytes actually read are decrypted, so the cipher state stays in step with
            // the stream.
            cipher.decryptRange(b, off, done);
        }
        // Returns -1 only when nothing was read. A zero-length request returns 0.
        return done == 0 && len > 0 ? -1 : done;
    }

    public long skip(long n) throws IOException {
        // With a cipher, skipped bytes must still pass through read so the cipher state advances.
        // InputStream.skip does this by reading.
        return cipher == null ? in.skip(n) : super.skip(n);
    }

    public void close() throws IOException {
        in.close();
    }
}
