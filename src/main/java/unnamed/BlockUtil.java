/*
 * Rounds sizes up to 512-byte blocks (1000 gives 1024) and reports whether a string is unchanged
 * by an ISO-8859-1 round trip.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

final class BlockUtil {
	public static final long alignTo512(final long n) {
		final long k = n % 512L;
		return n + (k != 0L ? (512L - k) : 0L);
	}
	public static final boolean isLatin1(String str) throws UnsupportedEncodingException {
		if (str == null) {
			return true;
		}
		return str.equals(new String(str.getBytes("ISO-8859-1"), "ISO-8859-1"));
	}
}
