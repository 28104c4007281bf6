/*
 * Writes shorts and ints to a stream, least significant byte first.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class LittleEndianWriter {
	private final OutputStream out;

	public LittleEndianWriter(OutputStream out) {
		this.out = out;
	}

	public final void writeShort(short value) throws IOException {
		out.write(value & 255);
		out.write(value >>> 8 & 255);
	}

	/**
	 * Example: 0x01020304 is written as 04, 03, 02, 01. writeShort((short) -2) gives FE, FF, since
	 * each byte is masked to 255.
	 */
	public final void writeInt(int value) throws IOException {
		out.write(value & 255);
		out.write(value >>> 8 & 255);
		out.write(value >>> 16 & 255);
		out.write(value >>> 24 & 255);
	}

	public final void writeBytes(byte[] bytes) throws IOException {
		out.write(bytes);
	}
}
