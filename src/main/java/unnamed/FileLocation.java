/*
 * Two locations are equal when they hold the very same header object and their names match
 * ignoring case, or both names are null; hashCode lowercases the name to match that rule.
 * getTarget wraps the header in a ZipEntryInfo for files and returns null for folders, and
 * toString returns the name.
 */
package unnamed;

/**
 * Named location: a folder when it has no central directory header,
 * otherwise an entry inside an archive.
 */
public final class FileLocation extends Node {
   private final String name;
   protected final CentralDirectoryHeader header;

   protected FileLocation(String name, CentralDirectoryHeader header) {
      this.name = name;
      this.header = header;
   }

   public final ArchiveEntry getTarget() {
      return this.header != null ? new ZipEntryInfo(this.header) : null;
   }

   public final boolean equals(Object obj) {
      if (obj == null) {
         return false;
      } else if (obj == this) {
         return true;
      } else if (!(obj instanceof FileLocation)) {
         return false;
      } else {
         // Headers are compared by reference, not with equals.
         boolean eq = ((FileLocation)obj).header == this.header;
         if (eq) {
            if (this.name != null) {
               eq = this.name.equalsIgnoreCase(((FileLocation)obj).name);
            } else {
               eq = ((FileLocation)obj).name == null;
            }
         }

         return eq;
      }
   }

   public final int hashCode() {
      return 97 * (97 * 5 + (this.name != null ? this.name.toLowerCase().hashCode() : 0)) + (this.header != null ? this.header.hashCode() : 0);
   }

   public final boolean isFolder() {
      return this.header == null;
   }

   public final boolean isFile() {
      return this.header != null;
   }

   public final String toString() {
      return this.name;
   }
}
