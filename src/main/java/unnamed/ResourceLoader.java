package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceLoader {

    void start() throws IOException;

    Cursor parse(InputStream _In, String name,
                 String type, long _everyByte, long sizeTotal,
                 int inputBufferSize, int outputBufferSize);

    void read() throws java.io.IOException;

    void stop();
}
