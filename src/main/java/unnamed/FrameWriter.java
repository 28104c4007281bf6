package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

final class FrameWriter implements EntryWriter
{
  private final Deflate32Encoder encoder;
  private final OutputStream output;
  private final int checksum;

  public FrameWriter(OutputStream output, InputStream input, int checksum)
  {
    this.output = output;
    this.checksum = checksum;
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
      int code = (int) encoder.getChecksum();
      byte[] trailer = new byte[] {
        (byte) code,
        (byte) (code >>> 8),
        (byte) (code >>> 16),
        (byte) (code >>> 24),
        (byte) checksum,
        (byte) (checksum >>> 8),
        (byte) (checksum >>> 16),
        (byte) (checksum >>> 24)
      };
      output.write(trailer);

      return true;
    } catch (Throwable t) {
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
