package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.file.FileConnection;

/** Helpers of the archive readers and writers. */
final class ZipUtils {

    /**
     * The length goes into a 16-bit header field, and null counts as 0. Lengths over 32767 turn
     * negative as a short.
     */
    static short lengthOf(byte[] data) {
        return (short) (data != null ? data.length : 0);
    }

    /** Reads the data descriptor at offset of the archive (one disk only). I/O errors are thrown undeclared. */
    static DataDescriptor loadDataDescriptor(FileConnection archive, short disk, long offset) {
        try {
            InputStream in = new CipherInputStream(archive.openInputStream(), null);
            try {
                // The stream starts at the beginning of the file, so offset is absolute.
                skip(in, offset);
                return DataDescriptor.load(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            // rethrow throws t itself; the throw here only lets the method compile.
            throw ZipUtils.<RuntimeException>rethrow(t);
        }
    }

    static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            // A skip of 0 or less is taken as the end of the data, so the loop cannot spin
            // forever.
            if (k <= 0) {
                throw new IOException("ZipUtils->skip) Unexpected end of the archive.");
            }
            n -= k;
        }
    }

    /** The whole decoded entry, for the viewers; a cancelled or damaged entry is an IOException. */
    static InputStream decode(Exporter entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A cancelled extraction and a bad checksum both end as the same IOException.
        if (!entry.extract(out) || !entry.isChecksumValid()) {
            throw ZipUtils.<RuntimeException>rethrow(new IOException("CRC error."));
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** MS-DOS date and time to a date (local time). */
    static Date toDate(short date, short time) {
        Calendar c = Calendar.getInstance();
        // Year since 1980 is in bits 9-15, month 1-12 in bits 5-8, and day in bits 0-4. The masks
        // undo the sign extension of the short when a year field of 64 or more sets bit 15.
        c.set(Calendar.YEAR, 1980 + (date >> 9 & 0x7F));
        // Calendar months start at 0.
        c.set(Calendar.MONTH, (date >> 5 & 0x0F) - 1);
        c.set(Calendar.DAY_OF_MONTH, date & 0x1F);
        c.set(Calendar.HOUR_OF_DAY, time >> 11 & 0x1F);
        c.set(Calendar.MINUTE, time >> 5 & 0x3F);
        // DOS time keeps seconds in 2-second steps.
        c.set(Calendar.SECOND, (time & 0x1F) * 2);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A time in ms to MS-DOS date (high 16 bits) and time (low 16 bits). */
    static int toDosTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        // The layout is the same as toDate's, with the date shifted up 16 bits. The year must be
        // 1980 or later, because an earlier one makes the field negative and spoils the high bits.
        return (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
                | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) >> 1;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged without being
     * declared.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
