/*
 * A single encodeTo() call reads the input into a circular buffer, finds matches, writes their
 * codes and feeds every byte read into a CRC32. bytesRead and aborted are volatile, so
 * getBytesRead() and abort() can be called from another thread while encodeTo runs. getChecksum()
 * returns the CRC32 of the bytes read so far.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DEFLATE compressor (RFC 1951) of the GZIP and ZIP writers: LZ77 matches
 * found through a hash chain, sent as one block with the fixed Huffman codes. The window and the
 * longest match come from its DeflateParams.
 */
public abstract class DeflateEncoder {
    private final DeflateParams params;
    private final InputStream input;
    private final Crc32 crc = new Crc32();
    private volatile int bytesRead;
    private volatile boolean aborted;

    protected DeflateEncoder(DeflateParams params, InputStream input) {
        this.params = params;
        this.input = input;
    }

    /** Compresses the whole input to out; InterruptedException once abort() was called. */
    public final void encodeTo(OutputStream out) throws IOException, InterruptedException {
        // The window size is given in kilobytes, e.g. 32 gives 32768 bytes.
        int wsize = params.getWindowSize() << 10;
        int maxLen = params.getMaxLength();
        int size = wsize;
        // Doubles the size until the buffer fits the window plus lookahead. Example: wsize 32768
        // and maxLen 258 need 33292 bytes, giving 65536. Because wsize is a power of two, size and
        // mask stay powers of two and wrap positions with a single AND.
        while (size < wsize + 2 * maxLen + 8) {
            size <<= 1;
        }
        int mask = size - 1;
        byte[] win = new byte[size];
        // 16384 chain heads, one per 14-bit hash. They store position + 1, so 0 marks an empty
        // head.
        int[] head = new int[1 << 14];
        int[] prev = new int[wsize];
        HuffmanTree litTree = new FixedLiteralLengthTree(params);
        HuffmanTree distTree = new FixedDistanceTree(params);
        litTree.buildTable();
        distTree.buildTable();
        HuffmanCode[] lit = litTree.symbols;
        HuffmanCode[] dist = distTree.symbols;
        BitOutputStream bits = new BitOutputStream(out);
        // 3 is binary 011, written LSB first: bit 0 is BFINAL = 1 and bits 1-2 give BTYPE = 01.
        bits.writeBits(3, 3); // last block, fixed codes
        int pos = 0;
        int end = 0;
        boolean eof = false;
        while (true) {
            // keep the window behind pos and at least maxLen bytes ahead of it
            while (!eof && end - pos < maxLen) {
                if (aborted) {
                    throw new InterruptedException("Aborted (Deflate)!");
                }
                int off = end & mask;
                // Reads no more than the free space, which is size minus the window behind pos
                // minus the bytes still ahead. The read also stops at the array end, so a wrapped
                // read takes two passes.
                int n = input.read(win, off, Math.min(size - wsize - (end - pos), size - off));
                if (n < 0) {
                    eof = true;
                } else {
                    crc.update(win, off, n);
                    end += n;
                    bytesRead = end;
                }
            }
            // Every read byte has been coded, so the block ends.
            if (pos >= end) {
                break;
            }
            int best = 0;
            int bestDist = 0;
            if (end - pos >= 3) {
                int h = hash(win, pos, mask);
                int max = Math.min(end - pos, maxLen);
                // Walks at most 128 candidates and only those within wsize of pos; a stored 0 ends
                // the chain at -1.
                for (int cand = head[h] - 1, chain = 128; cand >= 0 && cand >= pos - wsize && chain > 0; chain--) {
                    int len = 0;
                    while (len < max && win[cand + len & mask] == win[pos + len & mask]) {
                        len++;
                    }
                    if (len > best) {
                        best = len;
                        bestDist = pos - cand;
                        if (len == max) {
                            break;
                        }
                    }
                    cand = prev[cand & wsize - 1] - 1;
                }
                // pos is linked into its chain only after the search, so it never matches itself.
                prev[pos & wsize - 1] = head[h];
                head[h] = pos + 1;
            }
            if (best < 3) {
                HuffmanCode c = lit[win[pos & mask] & 255];
                bits.writeBits(c.code, c.length);
                pos++;
                continue;
            }
            int i = 0;
            // lengthBase holds the base lengths negated. Length 258 takes code 285 directly when
            // that code has no extra bits; otherwise the loop finds the last base not above best.
            // Example: best 10 gives i = 7, code 264, 0 extra bits.
            if (best > 258 || best == 258 && params.lengthExtraBits[28] == 0) {
                i = 28;
            } else {
                while (i < 27 && best >= -params.lengthBase[i + 1]) {
                    i++;
                }
            }
            bits.writeBits(lit[257 + i].code, lit[257 + i].length);
            bits.writeBits(best + params.lengthBase[i], params.lengthExtraBits[i]);
            int d = 0;
            // Example: bestDist 5 against bases 1, 2, 3, 4, 5, 7 gives d = 4 with 1 extra bit of
            // value 0.
            while (d + 1 < params.getMaxDistances() && bestDist >= params.distanceBase[d + 1]) {
                d++;
            }
            bits.writeBits(dist[d].code, dist[d].length);
            bits.writeBits(bestDist - params.distanceBase[d], params.distanceExtraBits[d]);
            // index the positions inside the match
            for (int p = pos + 1; p < pos + best && p + 2 < end; p++) {
                int h = hash(win, p, mask);
                prev[p & wsize - 1] = head[h];
                head[h] = p + 1;
            }
            pos += best;
        }
        // Symbol 256 ends the block; flush writes the last partial byte.
        bits.writeBits(lit[256].code, lit[256].length);
        bits.flush();
    }

    private static int hash(byte[] win, int p, int mask) {
        // Packs three bytes, multiplies them by 0x9E3779B1 and keeps the top 14 bits, matching the
        // size of head.
        return ((win[p & mask] & 255) << 16 | (win[p + 1 & mask] & 255) << 8 | win[p + 2 & mask] & 255) * 0x9E3779B1 >>> 18;
    }

    /** CRC32 of the input. */
    public final long getChecksum() {
        return crc.getValue();
    }

    /** Input bytes read so far. */
    public final int getBytesRead() {
        return bytesRead;
    }

    /** Asks a running encodeTo to stop. */
    public final void abort() {
        aborted = true;
    }
}
