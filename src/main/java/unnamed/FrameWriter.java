/*
 * Compresses an input stream into the output through the encoder, then appends the eight-byte GZIP
 * trailer: the checksum and the uncompressed size, each as four bytes with the low byte first.
 * write returns false if encoding is interrupted and rethrows any other failure unchanged.
 * getPosition reports how many input bytes the encoder has read, for progress display.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

final class FrameWriter implements EntryWriter
{
  private final Deflate32Encoder encoder;
  private final OutputStream output;
  private final int uncompressedSize;

  public FrameWriter(OutputStream output, InputStream input, int uncompressedSize)
  {
    this.output = output;
    this.uncompressedSize = uncompressedSize;
    encoder = new Deflate32Encoder(input);
  }


  public boolean write()
  {
    try {
      try {
        encoder.encodeTo(output);
      } catch (InterruptedException e) {
        return false;
      }

      // Write GZIP trailer
      int crc = (int) encoder.getChecksum();
      // Little-endian order: the checksum's low byte is written first, then the size's low byte
      // after the four checksum bytes.
      byte[] trailer = new byte[] {
        (byte) crc,
        (byte) (crc >>> 8),
        (byte) (crc >>> 16),
        (byte) (crc >>> 24),
        (byte) uncompressedSize,
        (byte) (uncompressedSize >>> 8),
        (byte) (uncompressedSize >>> 16),
        (byte) (uncompressedSize >>> 24)
      };
      output.write(trailer);

      return true;
    } catch (Throwable t) {
      // Lets checked I/O exceptions escape write without a throws clause; the call never returns
      // normally.
      throw sneakyThrow(t);
    }
  }


  public int getPosition()
  {
    return encoder.getBytesRead();
  }


  public final void cancel()
  {
    encoder.abort();
  }


  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
