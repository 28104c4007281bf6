/*
 * Packs a text run's layout into three numbers. shortBits holds the pixel width in bits 3 to 15.
 * word holds the start in its top 22 bits and the length in its low 10. flags holds underline,
 * italic and bold in bits 0 to 2, a font size of 0 to 3 in bits 3 and 4, monospace in bit 5, line
 * start in bit 6 and a 24-bit color from bit 7. Each setter clears only its own field, so they can
 * run in any order.
 */
package unnamed;

/**
 * The style and place of a run of text in a TextLayout, packed into bit fields.
 */
class TextSegment {
   private short shortBits;
   private int word;
   private int flags;

   public TextSegment() {
   }

   public final int getWidth() {
      return this.shortBits >>> 3 & 8191;
   }

   public final void setWidth(int width) {
      // Widths keep only 13 bits, so 8192 stores as 0; the low 3 bits of shortBits stay as they
      // were.
      this.shortBits = (short)(this.shortBits & 7 | (width & 8191) << 3);
   }

   public final int getStart() {
      return this.word >>> 10 & 4194303;
   }

   public final void setStart(int start) {
      this.word = this.word & 1023 | (start & 4194303) << 10;
   }

   public final int getLength() {
      return this.word & 1023;
   }

   public final void setLength(int length) {
      // Lengths above 1023 keep their low 10 bits, e.g. 1030 becomes 6.
      this.word = this.word & -1024 | length & 1023;
   }

   public final boolean isLineStart() {
      return (this.flags & 64) != 0;
   }

   public final void setLineStart(boolean lineStart) {
      this.flags = this.flags & 0x7fffffbf | (lineStart ? 64 : 0);
   }

   public final int getColor() {
      return this.flags >>> 7 & 16777215;
   }

   public final void setColor(int color) {
      this.flags = this.flags & 127 | (color & 16777215) << 7;
   }

   public final boolean isMonospace() {
      return (this.flags & 32) != 0;
   }

   public final void setMonospace(boolean monospace) {
      this.flags = this.flags & 0x7fffffdf | (monospace ? 32 : 0);
   }

   public final int getFontSize() {
      return this.flags >>> 3 & 3;
   }

   public final void setFontSize(int fontSize) {
      this.flags = this.flags & 0x7fffffe7 | (fontSize & 3) << 3;
   }

   public final boolean isBold() {
      return (this.flags & 4) != 0;
   }

   public final void setBold(boolean bold) {
      this.flags = this.flags & 0x7ffffffb | (bold ? 4 : 0);
   }

   public final boolean isItalic() {
      return (this.flags & 2) != 0;
   }

   public final void setItalic(boolean italic) {
      this.flags = this.flags & 0x7ffffffd | (italic ? 2 : 0);
   }

   public final boolean isUnderlined() {
      return (this.flags & 1) != 0;
   }

   public final void setUnderlined(boolean underlined) {
      this.flags = this.flags & 0x7ffffffe | (underlined ? 1 : 0);
   }
}
