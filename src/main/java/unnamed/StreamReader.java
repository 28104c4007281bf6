package unnamed;

import java.io.InputStream;

public final class StreamReader extends InflateStream
{
  public StreamReader(InputStream input)
  { super(new Deflate32Params(), input);
  }
}
