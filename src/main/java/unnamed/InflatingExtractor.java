/*
 * Extracts one ZIP entry compressed with Deflate or Deflate64 by passing the whole input through
 * an inflate stream into the output. After extract, the CRC check compares the inflater's checksum
 * with a CRC read from the ZIP headers. If the local flag says a data descriptor follows the data,
 * that CRC comes from the descriptor; otherwise it comes from the central directory.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

abstract class InflatingExtractor implements Exporter
{
  private final FileConnection archive;
  private final int dataOffset;
  private final CentralDirectoryHeader centralHeader;
  private final LocalFileHeader localHeader;
  private final InputStream input;
  private final InflateStream codec;
  private DataDescriptor dataDescriptor;


  public InflatingExtractor(FileConnection archive, int dataOffset,
                               CentralDirectoryHeader centralHeader,
                               LocalFileHeader localHeader, InputStream input,
                               boolean deflate64)
  {
    this.archive = archive;
    this.dataOffset = dataOffset;
    this.centralHeader = centralHeader;
    this.localHeader = localHeader;

    this.input = input;
    codec = deflate64 ?
                       new Inflate64Stream(input)
                     : new Inflate32Stream(input);
  }


  public final boolean extract(OutputStream output)
  {
    boolean ok = true;

    try {
      codec.inflateAll(output);
    } catch (InterruptedException e) {
      // An InterruptedException makes the result false and skips reading the descriptor.
      ok = false;
    } finally {
      // Resetting the codec and closing the source happen even when inflating throws.
      codec.reset();
      closeSource();
    }

    // Check if there is a trailer
    if (ok && localHeader.generalPurposeFlag.hasDataDescriptor()) {
      // The descriptor follows the compressed data, so its position is the data offset plus the
      // inflater's byte position, taken as unsigned.
      dataDescriptor = ZipUtils.loadDataDescriptor(archive, centralHeader.diskNumberStart
        , dataOffset + codec.getBytePosition() & 0xFFFFFFFFL);
    }

    return ok;
  }


  public final boolean isChecksumValid()
  {
    // Both CRCs are masked to unsigned 32 bits, so a CRC with its top bit set still compares
    // equal.
    final long savedCrc32 = ((dataDescriptor != null) ? (long) dataDescriptor.crc
      : centralHeader.crc32) & 0xFFFFFFFFL;
    return (savedCrc32 == (codec.getChecksum() & 0xFFFFFFFFL));
  }


  public final int getProgress()
  {
    return codec.getBytesInflated();
  }


  public final void cancel()
  {
    codec.abort();
  }


  public final void closeSource()
  {
    try {
      input.close();
    } catch (Exception e) {
    }
  }

}
