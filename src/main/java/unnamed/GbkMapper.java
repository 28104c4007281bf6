package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * GB2312 to Unicode for phones without the encoding. The map (/gb2u.dat) holds the 94x94
 * characters of rows and columns 0xA1..0xFE as UTF-16BE, 0 where none is defined.
 */
public final class GbkMapper {

	private static char[] map;

	public static void loadMap(InputStream in) throws IOException {
		// 94 * 94 * 2 = 17672 bytes; readFully throws if the map is shorter.
		byte[] b = new byte[94 * 94 * 2];
		new DataInputStream(in).readFully(b);
		in.close();
		map = new char[94 * 94];
		// Each character is a big-endian byte pair.
		for (int i = 0; i < map.length; i++) map[i] = (char) ((b[2 * i] & 0xFF) << 8 | (b[2 * i + 1] & 0xFF));
	}

	/** GB2312 bytes to text: bytes below 0x80 are ASCII, an unknown pair gives '?'. */
	public static String decode(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if (c < 0x80) {
				sb.append((char) c);
				continue;
			}
			// The byte after a lead byte of 0x80 or more is always consumed, even for an invalid
			// lead. A bad pair gives one '?', and a lead byte at the end gives '?' alone. E.g.
			// 0xB0 0xA1 reads map[15 * 94 + 0] = map[1410].
			int r = c - 0xA1, col = (i + 1 < b.length) ? (b[++i] & 0xFF) - 0xA1 : -1;
			char u = (r >= 0 && r < 94 && col >= 0 && col < 94) ? map[r * 94 + col] : 0;
			sb.append(u == 0 ? '?' : u);
		}
		return sb.toString();
	}
}
