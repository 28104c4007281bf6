/*
 * An InflateStream set up with Deflate32Params, the counterpart of Inflate64Stream.
 */
package unnamed;

import java.io.InputStream;

public final class Inflate32Stream extends InflateStream
{
  public Inflate32Stream(InputStream input)
  { super(new Deflate32Params(), input);
  }
}
