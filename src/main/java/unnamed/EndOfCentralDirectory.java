package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.file.FileConnection;

/*******************************************************************************
 * This class collect data about the end of central directory, end of the zip
 * archive. It can be read from an archive and written back.
 */
final class EndOfCentralDirectory {

	protected short diskNumber;
	protected short centralDirDisk;
	protected short entriesOnDisk;
	protected short totalEntries;
	protected int centralDirSize;
	protected int centralDirOffset;
	protected String comment;

	/**
	 * Write the end of central directory record to the given stream.
	 */
	public final void write(OutputStream out) throws IOException {
		
		// The comment is encoded once, so the length written below and the bytes written after it
		// come from the same array; a null result writes length only. The signature written next
		// is the little endian form of the bytes 'P','K',5,6 that load searches for.
		final byte[] commentBytes = StringCodec.encode(false, comment);

		// write end record in little endian order
		final LittleEndianWriter writer = new LittleEndianWriter(out);

		// write signature
		writer.writeInt(101010256);

		// write all date
		writer.writeShort(diskNumber);
		// Fields must stay in the order parse reads them back.
		writer.writeShort(centralDirDisk);
		writer.writeShort(entriesOnDisk);
		writer.writeShort(totalEntries);
		writer.writeInt(centralDirSize);
		writer.writeInt(centralDirOffset);
		writer.writeShort(ZipUtils.lengthOf(commentBytes));
		if (commentBytes != null) {
			writer.writeBytes(commentBytes);
		}
	}

	/**
	 * Read EndOfCentralDirectory from the zip file stream safe getting all
	 * available data.
	 *
	 * @param file Archive file to read.
	 * @return EndOfCentralDirectory instance containing data of the end of central directory.
	 */
	public static final EndOfCentralDirectory load(FileConnection file, final long length) throws IOException {

		// get all data from stream
		InputStream in = new CipherInputStream(file.openInputStream(), null);
		try {

			// read end of central directory from zip stream
			final int rembytes = (length >= EndOfCentralDirectory.LENGTH) ? EndOfCentralDirectory.LENGTH : (int) length;
			// The record lies at the end of the file and its comment may be up to 65535 bytes, so
			// the last LENGTH bytes, or the whole file if shorter, must contain it.
			final byte[] buffer = new byte[rembytes];

			// skip file data to the end of central dir
			long skip = length - (rembytes & 0xffffffffl);
			// InputStream.skip may skip fewer bytes than asked; a short skip would shift the
			// buffer, so it fails instead of retrying.
			if (skip > 0 && in.skip(skip) < skip) {
				throw new IOException("EndOfCentralDirectory->load) Not able to skip data from stream.");
			}

			// read buffer from stream
			int read = in.read(buffer);

			// check if all data read
			if (read != rembytes || read < EndOfCentralDirectory.MIN_LENGTH) {
				// Only one read call is made, so it must fill the whole buffer; files shorter than
				// a minimal record are rejected here too.
				throw new IOException("EndOfCentralDirectory->load) Not able to read enough data from file.");
			}

			// find end of central dir signature
			read -= EndOfCentralDirectory.MIN_LENGTH;
			// The scan goes backwards from the last index where a minimal 22 byte record still
			// fits, so it never reads past the buffer and the match nearest the end wins. Example:
			// a 100 byte buffer starts at index 78.
			int eocdOffset = -1;
			for (int i = read; i >= 0; i--) {
				if (buffer[i + 0] == 'P'
						&& buffer[i + 1] == 'K'
						&& buffer[i + 2] == (byte) 5
						&& buffer[i + 3] == (byte) 6) {
					eocdOffset = i;
					break;
				}
			}
			if (eocdOffset == -1) {
				// No signature found gives null, not an exception.
				return null;
			}

			// parse all end of central directory content
			return EndOfCentralDirectory.parse(buffer, eocdOffset + 4);
		} finally {
			in.close();
		}
	}

	/**
	 * i points just past the signature; every value is little endian. Counts above 32767 come out
	 * negative in the short fields.
	 */
	private static final EndOfCentralDirectory parse(final byte[] buffer, int i) throws UnsupportedEncodingException {

		// construct eocd
		final EndOfCentralDirectory result = new EndOfCentralDirectory();

		// read all header data
		result.diskNumber = (short) (buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8);
		i += 2;
		result.centralDirDisk = (short) (buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8);
		i += 2;
		result.entriesOnDisk = (short) (buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8);
		i += 2;
		result.totalEntries = (short) (buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8);
		i += 2;
		// Sizes or offsets above 2^31-1 become negative ints.
		result.centralDirSize = buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8 | (buffer[i + 2] & 0xff) << 16 | (buffer[i + 3] & 0xff) << 24;
		i += 4;
		result.centralDirOffset = buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8 | (buffer[i + 2] & 0xff) << 16 | (buffer[i + 3] & 0xff) << 24;
		i += 4;

		// comment is optional
		int nlen = buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8;
		i += 2;
		// A zero length leaves comment null.
		if (nlen > 0) {

			// avoid array out of bounds exception
			if (nlen > buffer.length - i) {
				// The declared length is clipped to the bytes read, e.g. 50 declared with 10 left
				// reads 10.
				nlen = buffer.length - i;
			}

			// read data
			result.comment = StringCodec.decodeRange(false, buffer, i, nlen);

		}

		// done
		return result;
	}

	/*
	 * Maximum size of an end of central directory record,
	 * including the longest possible comment.
	 */
	private final static int LENGTH =
			4 +	// signature
			2 +	// disk
			2 +	// central dir disk
			2 +	// central dir on disk
			2 +	// total central dir
			4 + // central dir size
			4 + // central dir offset
			2 +	// length
			(65535) + 0;	// comment, maximum size

	/*
	 * Minimum size of an end of central directory record.
	 */
	private final static int MIN_LENGTH =
			4 +	// signature
			2 +	// disk
			2 +	// central dir disk
			2 +	// central dir on disk
			2 +	// total central dir
			4 + // central dir size
			4 + // central dir offset
			2 + // length
			0; 	// zip comment
	
}
