package unnamed;

/**
 * Entry with bit-field accessors over packed int and short fields.
 */
class PackedEntry {
   private short shortBits;
   private int word;
   private int flags;

   public PackedEntry() {
   }

   public final int getOffset() {
      return this.shortBits >>> 3 & 8191;
   }

   public final void setOffset(int offset) {
      this.shortBits = (short)(this.shortBits & 7 | (offset & 8191) << 3);
   }

   public final int getSize() {
      return this.word >>> 10 & 4194303;
   }

   public final void setSize(int size) {
      this.word = this.word & 1023 | (size & 4194303) << 10;
   }

   public final int getKind() {
      return this.word & 1023;
   }

   public final void setKind(int kind) {
      this.word = this.word & -1024 | kind & 1023;
   }

   public final boolean isHidden() {
      return (this.flags & 64) != 0;
   }

   public final void setHidden(boolean hid) {
      this.flags = this.flags & 0x7fffffbf | (hid ? 64 : 0);
   }

   public final int getCount() {
      return this.flags >>> 7 & 16777215;
   }

   public final void setCount(int count) {
      this.flags = this.flags & 127 | (count & 16777215) << 7;
   }

   public final boolean isDirectory() {
      return (this.flags & 32) != 0;
   }

   public final void setDirectory(boolean dir) {
      this.flags = this.flags & 0x7fffffdf | (dir ? 32 : 0);
   }

   public final int getMode() {
      return this.flags >>> 3 & 3;
   }

   public final void setMode(int mode) {
      this.flags = this.flags & 0x7fffffe7 | (mode & 3) << 3;
   }

   public final boolean isReadOnly() {
      return (this.flags & 4) != 0;
   }

   public final void setReadOnly(boolean read) {
      this.flags = this.flags & 0x7ffffffb | (read ? 4 : 0);
   }

   public final boolean isArchive() {
      return (this.flags & 2) != 0;
   }

   public final void setArchive(boolean arch) {
      this.flags = this.flags & 0x7ffffffd | (arch ? 2 : 0);
   }

   public final boolean isSystem() {
      return (this.flags & 1) != 0;
   }

   public final void setSystem(boolean system) {
      this.flags = this.flags & 0x7ffffffe | (system ? 1 : 0);
   }
}
