/*
 * Turns an XML folder-listing stream into FileEntry objects kept in three vectors: all entries in
 * document order, folders only, and files only. parse wraps the stream in an XmlParser through
 * createXmlReader and walks it with parseListing. Both helpers turn any failure into an unchecked
 * throw through rethrow, which passes on the original throwable unwrapped. patchTrailingTag edits
 * raw buffered bytes in place so that the closing tag name carries a hyphen.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public final class FolderListing {
    
    public final boolean isEmpty() {
        return entries.isEmpty();
    }
    
    /**
     * Null entries are ignored; each other entry goes into the combined list and into exactly one
     * of the folder or file lists.
     */
    public final void addEntry(FileEntry entry) {
        if(entry != null) {
            entries.addElement(entry);
            if(entry.isFolder()) {
                folders.addElement(entry);
            } else {
                files.addElement(entry);
            }
        }
    }
    
    public final Vector getEntries() {
        return entries;
    }
    
    public final Vector getFiles() {
        return files;
    }
    
    public final Vector getFolders() {
        return folders;
    }
    
    public static final FolderListing parse(InputStream in) {
        // A null stream yields a null parser, and so a null listing.
        return parseListing(createXmlReader(in));
    }
    
    protected static final XmlParser createXmlReader(InputStream in) {
        try {
            if(in == null) {
                return null;
            }
            XmlParser result = null;
            try {
                result = new XmlParser();
                result.setInput(in, null);
            } catch(Exception e) {
                // Adds a readable message to the parser failure; the outer catch then rethrows it
                // unchecked.
                throw new Exception("Can't create a parser for given XML stream."
                                    + "\n\nReason:\n" + e.getMessage());
            }
            return result;
        } catch(Throwable e) {
            throw FolderListing.<RuntimeException>rethrow(e);
        }
    }
    
    protected static final FolderListing parseListing(XmlParser parser) {
        try {
            if(parser == null) {
                return null;
            }
            FolderListing result = new FolderListing();
            try {
                parser.next();
                // 2: start tag, 3: end tag
                parser.require(2, null, "folder-listing");
                // Walks the listing's children until its end tag; each pass handles the current
                // token and then steps once more, and tokens with no name, such as text, add
                // nothing.
                while(parser.next() != 3) {
                    String name = parser.getName();
                    if(name != null) {
                        if(name.equalsIgnoreCase("folder")) {
                            FileEntry folder = FileEntry.fromXml(parser, true);
                            result.folders.addElement(folder);
                            result.entries.addElement(folder);
                        }
                        if(name.equalsIgnoreCase("file")) {
                            FileEntry file = FileEntry.fromXml(parser, false);
                            result.files.addElement(file);
                            result.entries.addElement(file);
                        }
                        if(name.equalsIgnoreCase("parent-folder")) {
                            // parent-folder only sets the flag and creates no entry.
                            result.hasParentFolder = true;
                        }
                    }
                    parser.next();
                }
                parser.require(3, null, "folder-listing");
            }
            catch(Exception e) {
                // The message includes the parser's current line, so a malformed listing can be
                // located.
                throw new Exception(MiscUtils.fillPlaceholder("Can't parse XML data at line %1.\n\nReason:\n", parser.getLineNumber()) + e.getMessage());
            }
            return result;
        } catch(Throwable e) {
            throw FolderListing.<RuntimeException>rethrow(e);
        }
    }
    
    public static final void patchTrailingTag(DataBuffer data) {
        if(data == null) {
            return;
        }
        byte[] bytes = data.getBuffer();
        if(bytes == null) {
            return;
        }
        // Walk back to the 'l' of "listing" in the closing tag
        int index = data.size() - 8;
        while(bytes[index] != 'l' && bytes[index] != 'L') {
            index--;
        }
        // Force the hyphen in front of it
        if(bytes[index - 1] != '-') {
            bytes[index - 1] = '-';
        }
    }
    
    /**
     * The cast to T is unchecked under erasure, so any throwable, checked or not, leaves
     * unchanged; the RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }
    // -- Private implementation
    private Vector files = new Vector();
    private Vector folders = new Vector();
    /**
     * Set when the listing holds a parent-folder element.
     */
    private boolean hasParentFolder;
    private Vector entries = new Vector();
}
