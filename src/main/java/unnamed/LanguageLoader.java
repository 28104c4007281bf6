/*
 * Loads a language's text lines from a classpath resource named by a letter, with language 0
 * giving /lang/a and 1 giving /lang/b, and passes each line through the controller's translate
 * method. If the resource is missing or reading fails, null is returned.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public final class LanguageLoader {
   static String[] loadLanguage(int language, BTExplorerController controller) {
      try {
         InputStream langfile = controller.getClass().getResourceAsStream("/lang/" + (char)(97 + language));
         Vector lang = new Vector();
         int c = 0;
         String temp = "";

         // lines end with CR LF; the LF after each CR is skipped
         while(c != -1) {
            // Each byte becomes one char. A CR ends the line and the byte after it is dropped, and
            // any text after the last CR becomes the final line.
            if((c = langfile.read()) == 13) {
               langfile.read();
               lang.addElement(temp);
               temp = "";
            } else if(c != -1) {
               temp = temp + "" + (char)c;
            }
         }

         lang.addElement(temp);

         try {
            langfile.close();
         } catch (Exception ignored) {
         }

         String[] strings = new String[lang.size()];

         for(int idx = 0; idx <= strings.length - 1; ++idx) {
            strings[idx] = (String)lang.elementAt(idx);
            // the first line starts with a three-byte prefix
            if(idx == 0) {
               strings[0] = strings[0].substring(3);
            }

            try {
               // A line that translate rejects is kept unchanged.
               strings[idx] = controller.translate(strings[idx]);
            } catch (Exception ignored) {
            }
         }

         return strings;
      } catch (Exception e) {
         return null;
      }
   }
}
