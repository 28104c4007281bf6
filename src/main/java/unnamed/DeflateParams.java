package unnamed;

/**
 * The DEFLATE constants (RFC 1951 3.2.5) shared by Deflate32Params and Deflate64Format.
 * Length bases are stored negated: the decoders compute the length as extra - lengthBase[i].
 */
abstract class DeflateParams {

    /**
     * The RFC 1951 order for sending the code length code lengths.
     */
    static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Entry 28 (code 285) is left to the subclass. Distance entries 30 and 31 stay 0 unless a
     * subclass sets them.
     */
    final int[] lengthBase = new int[29];
    final int[] lengthExtraBits = new int[29];
    final int[] distanceBase = new int[32];
    final int[] distanceExtraBits = new int[32];

    DeflateParams() {
        // codes 257..284; 285 is set by the subclass
        for (int i = 0, base = 3; i < 28; i++) {
            // For example, i = 8 (code 265) has base 11 and 1 extra bit, and i = 27 (code 284) has
            // base 227 and 5 extra bits.
            lengthExtraBits[i] = i < 8 ? 0 : (i - 4) / 4;
            lengthBase[i] = -base;
            base += 1 << lengthExtraBits[i];
        }
        // distance codes 0..29; 30 and 31 are Deflate64 only
        for (int i = 0, base = 1; i < 30; i++) {
            // For example, i = 4 has base 5 and 1 extra bit, and i = 29 has base 24577 and 13
            // extra bits.
            distanceExtraBits[i] = i < 4 ? 0 : (i - 2) / 2;
            distanceBase[i] = base;
            base += 1 << distanceExtraBits[i];
        }
    }

    abstract String getName();

    /** Window size in KB. */
    abstract int getWindowSize();

    /** Offset added to HDIST. */
    abstract int getMinDistances();

    abstract int getMaxDistances();

    /** Longest match length. */
    abstract int getMaxLength();
}
