/*
 * Holds one file or folder entry read from an XML listing element. fromXml fills the name, size,
 * timestamps and permissions from attributes, and an optional text label from the element body;
 * the owner folder path is attached afterwards through setOwner. Equality and hashing treat the
 * name without regard to case and combine it with the owner, so two entries under the same owner
 * whose names differ only in case compare equal.
 */
package unnamed;

public final class FileEntry {
    /**
     * Falls back to defaultOwner both when entry is null and when its owner has not been set.
     */
    public static final FolderPath ownerOrDefault(FileEntry entry,
                                                 FolderPath defaultOwner) {
        FolderPath owner = (entry == null ? null : entry.getOwner());
        return owner == null ? defaultOwner : owner;
    }
    
    public final boolean equals(Object object) {
        if(object == null) {
            return false;
        }
        if(object == this) {
            return true;
        }
        boolean result = false;
        if(object instanceof FileEntry) {
            FileEntry other = (FileEntry)object;
            // Names are compared ignoring case, and the owner is checked only when the names
            // match; two null names, or two null owners, count as equal.
            result = this.name == null ? other.name == null : this.name.equalsIgnoreCase(other.name);
            if(result) {
                result = (this.owner == null) ? other.owner == null : this.owner.equals(other.owner);
            }
        }
        return result;
    }
    
    public int hashCode() {
        // The name is lowercased before hashing, so names that differ only in case and that equals
        // treats alike also hash alike.
        return 67 * (67 * 5 + (this.name != null ? this.name.toLowerCase().hashCode() : 0)) + (this.owner != null ? this.owner.hashCode() : 0);
    }
    
    public final FolderPath getOwner() {
        return owner;
    }
    
    public final void setOwner(FolderPath owner) {
        this.owner = owner;
    }
    
    public final boolean isFolder() {
        return folder;
    }
    
    public final boolean isFile() {
        return !folder;
    }
    
    public final String toString() {
        return label == null ? name : label + " (" + name + ")";
    }
    
    public final String getLabel() {
        return label;
    }
    
    public final String getName() {
        return name;
    }
    
    public final long getSize() {
        return size;
    }
    
    public final Timestamp getTimestamp() {
        // The modified time is preferred; the created time is returned only when no modified
        // attribute was read, and null is returned when neither was read.
        return modified == null ? created : modified;
    }
    
    public final Permissions getPermissions() {
        return permissions;
    }
    
    public static final FileEntry fromXml(XmlParser parser,
                                          boolean isFolder) throws Exception {
        if(parser == null) {
            return null;
        }
        FileEntry result = new FileEntry(isFolder);
        // Attribute names are matched ignoring case, unknown attributes are skipped, and a
        // repeated attribute overwrites the earlier one; a non-numeric size makes Long.parseLong
        // throw.
        for(int index = 0, count = parser.getAttributeCount(); index < count;
        ++index) { String name = parser.getAttributeName(index);
            if(name.equalsIgnoreCase("name")) {
                result.name = parser.getAttributeValue(index);
            } else if(name.equalsIgnoreCase("size")) {
                result.size = Long.parseLong(parser.getAttributeValue(index));
            } else if(name.equalsIgnoreCase("created")) {
                result.created = Timestamp.parse(parser.getAttributeValue(index));
            } else if(name.equalsIgnoreCase("modified")) {
                result.modified = Timestamp.parse(parser.getAttributeValue(index));
            } else if(name.equalsIgnoreCase("user-perm")) {
                result.permissions = Permissions.parse(parser.getAttributeValue(index));
            }
        }
        // A non-empty element must hold text directly after its start tag; require throws
        // otherwise, and that text becomes the label.
        if(!parser.isEmptyElementTag()) {
            parser.nextToken();
            parser.require(XmlParser.TEXT, null, null);
            result.label = parser.getText();
        }
        return result;
    }
    private String label, name;
    private FolderPath owner;
    private boolean folder;
    private long size;
    private Timestamp created, modified;
    private Permissions permissions;
    
    private FileEntry(boolean isFolder) {
        this.folder = isFolder;
        // -1 stands for a size that no size attribute supplied.
        this.size = -1;
    }
}
