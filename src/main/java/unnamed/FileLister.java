/*
 * Lists the file names in a folder through the FileConnection API, filtered by the given pattern
 * with hidden files included. Entries ending in "/" are directories and are dropped. Any failure
 * returns whatever was collected so far, possibly an empty vector.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileLister
{
  static Vector listFiles(String folder, String extension)
  {
    Vector list = new Vector();
    FileConnection fc = null;
    try {
      Enumeration files = (fc = (FileConnection)
                                  Connector.open(folder, Connector.READ)).list(extension, true);
      while (files.hasMoreElements()) {
        String file = (String) files.nextElement();

        // Skip directories
        if (!file.endsWith("/")) {
          list.addElement(file);
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        fc.close();
      } catch (Exception e) {
      }
    }

    return list;
  }

}
