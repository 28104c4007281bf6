package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

abstract class StreamPacker implements Exporter
{
  private final FileConnection config;
  private final int baseOffset;
  private final CentralDirectoryHeader spec;
  private final LocalFileHeader session;
  private final InputStream input;
  private final InflateStream codec;
  private DataDescriptor checksumRecord;


  public StreamPacker(FileConnection config, int baseOffset,
                               CentralDirectoryHeader fileSpec,
                               LocalFileHeader fileSession, InputStream input,
                               boolean deflated)
  {
    this.config = config;
    this.baseOffset = baseOffset;
    this.spec = fileSpec;
    this.session = fileSession;

    this.input = input;
    codec = deflated ? (InflateStream)
                       new Inflate64Stream(input)
                     : new Inflate32Stream(input);
  }


  public final boolean extract(OutputStream output)
  {
    boolean ok = true;

    try {
      codec.inflateAll(output);
    } catch (InterruptedException e) {
      ok = false;
    } finally {
      codec.reset();
      closeSource();
    }

    // Check if there is a trailer
    if (ok && session.generalPurposeFlag.hasDataDescriptor()) {
      checksumRecord = ZipUtils.loadDataDescriptor(config, spec.diskNumberStart
        , baseOffset + codec.getBytePosition() & 0xFFFFFFFFL);
    }

    return ok;
  }


  public final boolean isChecksumValid()
  {
    final long savedCrc32 = ((checksumRecord != null) ? (long) checksumRecord.crc
      : spec.crc32) & 0xFFFFFFFFL;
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
