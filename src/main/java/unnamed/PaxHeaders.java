package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Implements pax extended header parser.
 */
final class PaxHeaders {
    // BEGIN ENTRIES_DECL
    /**
     * Merges data from a PAX TarEntry into another one.
     *
     * @param dst destination tar entry
     * @param paxEntry PAX tar entry
     */
    public static final void merge(TarHeader dst, final TarHeader paxEntry) {
        // Only non-zero and non-null PAX values override dst, so a PAX value of 0 or an empty
        // field can never replace an existing one.
        if (paxEntry.modTime != 0) {
            dst.modTime = paxEntry.modTime;
        }
        if (paxEntry.userName != null) {
            dst.userName = paxEntry.userName;
        }
        if (paxEntry.groupName != null) {
            dst.groupName = paxEntry.groupName;
        }
        if (paxEntry.userId != 0) {
            dst.userId = paxEntry.userId;
        }
        if (paxEntry.groupId != 0) {
            dst.groupId = paxEntry.groupId;
        }
        if (paxEntry.name != null) {
            dst.name = paxEntry.name;
        }
        if (paxEntry.size != 0) {
            dst.size = paxEntry.size;
        }
        if (paxEntry.realSize != 0) {
            dst.realSize = paxEntry.realSize;
        }
        if (paxEntry.sparseRecords != null) {
            dst.sparseRecords = paxEntry.sparseRecords;
        }
        // isExtended is only ever set here, never cleared.
        if (paxEntry.isExtended) {
            dst.isExtended = true;
        }
    }
    // END ENTRIES_DECL

    // BEGIN PARSER_WRITER_DECL
    /**
     * Builds the data for PAX extended header.
     *
     * @param fileLocation file location relative to archive root
     * @param fileSize file size
     * @param fileTime file time (in milliseconds)
     * @return array of bytes
     */
    public static final byte[] buildPaxHeader(final String fileLocation, final long fileSize, final long fileTime) throws IOException {
        final ByteArrayOutputStream attribute = new ByteArrayOutputStream();
        writeRecord(attribute, "path", fileLocation);
        writeLongRecord(attribute, "size", fileSize);
        // PAX mtime is written in whole seconds, and milliseconds are truncated: 1500 ms is
        // written as "1".
        writeLongRecord(attribute, "mtime", fileTime / 1000);
        return attribute.toByteArray();
    }
    // END PARSER_WRITER_DECL

    // BEGIN PARSER_READER_DECL
    /**
     * Parses the data for a PAX extended header.
     *
     * @param inStream input stream, at the position where the PAX
     *            header data starts.
     * @param headerLength PAX header data length; this is the current
     *            entry's header size.
     * @param sizeInclPadding entry size + padding
     * @return parsed PAX entry
     */
    public static final TarHeader parsePax(final InputStream inStream, final long headerLength, final long sizeInclPadding) throws IOException {
        // decode UTF-8 data
        final TarHeader entryPax = new TarHeader();
        // The length must fit an int for the buffer and must not exceed the padded entry size.
        if (headerLength <= 0 || headerLength > Integer.MAX_VALUE || headerLength > sizeInclPadding) {
            throw new IOException("PaxParser->parse) Invalid PAX extended header length.");
        }
        final int headerInt = (int) headerLength;
        final byte[] headerData = readBytes(inStream, headerInt);
        if (headerData == null) {
            throw new IOException("PaxParser->parse) Can't read PAX extended header data.");
        }
        // Skips the padding after the header data, so the stream ends at the next header.
        final long remainder = sizeInclPadding - headerLength;
        if (remainder > 0 && inStream.skip(remainder) < remainder) {
            throw new IOException("PaxParser->parse) Can't skip unused data of the PAX extended header.");
        }
        int idx = 0;
        long off = -1, len = -1;
        int sparseVersion = 0;
        final Vector sparseRecords = new Vector();
        do {
            final int start_idx = idx;
            int sid = idx;
            // skip length
            while (headerData[idx] != ' ') {
                if (++idx >= headerInt) {
                    throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'length' number.");
                }
            }
            final long length = Long.parseLong(new String(headerData, sid, idx - sid, "UTF-8"));
            ++idx;
            // parse key
            sid = idx;
            while (idx >= headerInt || headerData[idx] != '=') {
                if (++idx >= headerInt) {
                    throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'key' string.");
                }
            }
            final String key = new String(headerData, sid, idx - sid, "UTF-8").trim();
            ++idx;
            // parse value
            sid = idx;
            while (idx >= headerInt || headerData[idx] != '\n') {
                if (++idx >= headerInt) {
                    throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'value' string.");
                }
            }
            final String value = new String(headerData, sid, idx - sid, "UTF-8").trim();
            ++idx;
            // Example: "12 path=abc\n" is 2 + 1 + 4 + 1 + 3 + 1 = 12 bytes, so it passes the
            // check.
            if ((idx - start_idx) != (int) length) {
                throw new IOException("PaxParser->parse) Parsed PAX entry could be corrupted.");
            }
            // parse value
            if ("mtime".equals(key)) {
                // convert to milliseconds
                entryPax.modTime = Long.parseLong(value.indexOf('.') < 0 ? value : value.substring(0, value.indexOf('.'))) * 1000;
            }
            if ("uname".equals(key)) {
                entryPax.userName = value;
            }
            if ("gname".equals(key)) {
                entryPax.groupName = value;
            }
            if ("uid".equals(key)) {
                entryPax.userId = Long.parseLong(value);
            }
            if ("gid".equals(key)) {
                entryPax.groupId = Long.parseLong(value);
            }
            if ("path".equals(key)) {
                entryPax.name = value;
            }
            if ("size".equals(key)) {
                entryPax.size = Long.parseLong(value);
            }
            if ("GNU.sparse.name".equals(key)) {
                entryPax.name = value;
            }
            if ("GNU.sparse.size".equals(key)) {
                entryPax.realSize = Long.parseLong(value);
            }
            if ("GNU.sparse.realsize".equals(key)) {
                entryPax.realSize = Long.parseLong(value);
            }
            if ("GNU.sparse.map".equals(key)) {
                parseSparseMap(sparseRecords, value);
            }
            // Only the presence of major and minor is tracked. When both appear (0x03) and no
            // regions were collected, the entry is marked extended.
            if ("GNU.sparse.major".equals(key)) {
                sparseVersion |= 0x02;
            }
            if ("GNU.sparse.minor".equals(key)) {
                sparseVersion |= 0x01;
            }
            // Offset and numbytes may come in either order. A region is added once both are seen,
            // and then both are reset to -1.
            if ("GNU.sparse.offset".equals(key) || "GNU.sparse.numbytes".equals(key)) {
                if ("GNU.sparse.offset".equals(key)) {
                    off = Long.parseLong(value);
                } else {
                    len = Long.parseLong(value);
                }
                if (off != -1 && len != -1) {
                    sparseRecords.addElement(new SparseRegion(off, len));
                    off = len = -1;
                }
            }
        } while (idx < headerData.length);
        if (sparseRecords.isEmpty()) {
            if (sparseVersion == 0x03) {
                entryPax.isExtended = true;
            }
        } else {
            entryPax.sparseRecords = sparseRecords;
        }
        return entryPax;
    }

    /**
     * Processes sparse entries starting from version 1.0.
     *
     * @param inStream input stream, at the position where the first
     *            sparse record starts.
     * @param tarEntry tar entry which receives the sparse records.
     * @return the number of bytes processed.
     */
    public static final long parseSparseV1(final InputStream inStream, final TarHeader tarEntry) throws IOException {
        // number of processed bytes
        tarEntry.sparseBytesRead = 0;
        // Regions are appended to any that the entry already holds.
        if (tarEntry.sparseRecords == null) {
            tarEntry.sparseRecords = new Vector();
        }
        // get the number of records
        final long nRecords = readNumber(inStream, tarEntry);
        for (long rec = 0; rec < nRecords; ++rec) {
            // read offset and length
            final long off = readNumber(inStream, tarEntry);
            final long len = readNumber(inStream, tarEntry);
            if (off >= 0 && len >= 0) {
                tarEntry.sparseRecords.addElement(new SparseRegion(off, len));
            }
        }
        // read the unused padding
        final long aligned512 = BlockUtil.alignTo512(tarEntry.sparseBytesRead);
        final long remainder = aligned512 - tarEntry.sparseBytesRead;
        if (remainder > 0 && inStream.skip(remainder) < remainder) {
            throw new IOException("PaxParser->processSparseVersion1) Can't skip unused data of the PAX 'sparse' header, version 1.0.");
        }
        // reduce blocks and size and update header size
        tarEntry.blocks -= aligned512;
        tarEntry.size -= aligned512;
        tarEntry.headerSize += aligned512;
        tarEntry.sparseBytesRead = 0;
        return aligned512;
    }
    // END PARSER_READER_DECL

    // BEGIN ROUTINES_DECL
    /**
     * Reads the given number of bytes from an input stream, growing the
     * buffer only as data actually arrives.
     *
     * @param inStream the input stream to read from.
     * @param length number of bytes to read.
     * @return the bytes read, or null if the stream ended early.
     */
    private static final byte[] readBytes(final InputStream inStream, final int length) throws IOException {
        // The buffer is capped at 4096 bytes, so a large declared length is not allocated up
        // front; the output grows only as bytes arrive.
        final byte[] buf = new byte[Math.min(length, 4096)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = length;
        while (remaining > 0) {
            final int n = inStream.read(buf, 0, Math.min(buf.length, remaining));
            // End of stream (-1) and a zero-byte read both count as a short read.
            if (n <= 0) {
                return null;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads a number from an input stream. This method uses the
     * entry's <code>sparseBytesRead</code> field to count actually read bytes.
     *
     * @param inStream the input stream to read from.
     * @param tarEntry tar entry, which gets its byte counter updated.
     * @return the parsed number.
     */
    private static final long readNumber(final InputStream inStream, final TarHeader tarEntry) throws IOException {
        final StringBuffer number = new StringBuffer();
        while (true) {
            // The counter includes the terminator byte, so the padding computed in parseSparseV1
            // matches the bytes actually consumed.
            ++tarEntry.sparseBytesRead;
            final int ch = inStream.read();
            if (ch == '\n' || ch == 0) {
                break;
            }
            if (ch == -1) {
                throw new IOException("PaxParser->numberSparseVersion1) Unexpected end of stream reached.");
            }
            number.append((char) ch);
        }
        // An empty field, such as two terminators in a row, makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(number.toString().trim());
    }

    /**
     * Parses an older PAX sparse map.
     *
     * @param records where save sparse records to.
     * @param data data from the tar archive to parse.
     */
    private static final void parseSparseMap(final Vector records, final String data) {
        // GNU format 0.0:<offset>,<size>[,<offset>,<size>[,...]]
        int idx = 0, prev = 0;
        // "0,512,1024,100" yields the regions (0,512) and (1024,100). A pair with a negative value
        // is dropped.
        while (true) {
            idx = data.indexOf(',', prev);
            if (idx == -1) {
                break;
            }
            final long sparse_offset = Long.parseLong(data.substring(prev, idx).trim());
            ++idx;
            prev = idx;
            idx = data.indexOf(',', prev);
            // check if end reached
            if (idx == -1 && sparse_offset >= 0) {
                idx = data.length();
            }
            final long sparse_length = Long.parseLong(data.substring(prev, idx).trim());
            ++idx;
            prev = idx;
            if (sparse_offset >= 0 && sparse_length >= 0) {
                records.addElement(new SparseRegion(sparse_offset, sparse_length));
            }
        }
    }
    // END ROUTINES_DECL

    // BEGIN ENCODERS_DECL
    /**
     * Write the record.
     *
     * @param oStream the output stream to write the record to.
     * @param key record key.
     * @param value record value.
     * @return the record length, including the length field and the
     *         terminating ASCII LF; 0 if nothing was written.
     */
    private static final int writeLongRecord(final ByteArrayOutputStream oStream, final String key, final long value) throws IOException {
        return writeRecord(oStream, key, Long.toString(value));
    }

    /**
     * Write the record.
     *
     * @param oStream the output stream to write the record to.
     * @param key record key.
     * @param value record value.
     * @return the record length, including the length field and the
     *         terminating ASCII LF; 0 if nothing was written.
     */
    private static final int writeRecord(final ByteArrayOutputStream oStream, final String key, final String value) throws IOException {
        // A null key or value writes nothing and returns 0.
        if (key == null || value == null) {
            return 0;
        }
        byte[] keyB = key.getBytes("UTF-8");
        byte[] valueB = value.getBytes("UTF-8");
        // "<space><field_name>=<value>\n"
        int attrLength = keyB.length + valueB.length + 3;
        // this is the initial computation: length plus space and delimiter
        int reclen = attrLength + Integer.toString(attrLength).length();
        // again, for a length that gains a digit (e.g. 99 to 100)
        reclen = attrLength + Integer.toString(reclen).length();

        // The length includes its own digits, so it is computed twice. With attrLength 98, the
        // first pass gives 98 + 2 = 100, and the second gives 98 + 3 = 101, which is the true
        // record size.
        oStream.write(Integer.toString(reclen).getBytes("UTF-8"));
        // records are separated by a space
        oStream.write(' ');
        oStream.write(keyB);
        oStream.write('=');
        oStream.write(valueB);
        oStream.write('\n');

        return reclen;
    }
    // END ENCODERS_DECL
} // END PaxHeaders class
