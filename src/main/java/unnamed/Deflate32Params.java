package unnamed;

/**
 * Parameters for plain Deflate decoding.
 */
final class Deflate32Params extends BitReader {
   public Deflate32Params() {
      this.lengthBase[28] = -258;
      this.lengthExtraBits[28] = 0;
   }

   public final String getLabel() {
      return "Delfate32";
   }

   public final int getMaxLength() {
      return 258;
   }

   public final int getMinLength() {
      return 32;
   }

   public final int getStep() {
      return 1;
   }

   public final int getDistanceCodes() {
      return 30;
   }
}
