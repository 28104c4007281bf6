package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser of the language and folder-listing readers: kXML2's parser, whose next()
 * steps over whitespace-only text, so that indented files read like compact ones.
 */
public class XmlParser extends KXmlParser {

    public int next() throws XmlPullParserException, IOException {
        int type = super.next();
        // Only whitespace-only text is skipped; END_DOCUMENT is not TEXT, so the loop always ends.
        while (type == TEXT && isWhitespace()) {
            type = super.next();
        }
        return type;
    }
}
