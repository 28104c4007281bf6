package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceSource {

    boolean isReady();

    void load() throws IOException;

    void close();

    EntryList getResource(String path);

    Exporter openStream(Node specItem, String extractPath);

    InputStream openRawStream(Node specItem, String toastMessage);

}
