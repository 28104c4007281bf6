/*
 * Sets plain Deflate limits for DeflateParams: lengths up to 258, window size 32 and distance
 * counts from 1 to 30. The constructor also overrides slot 28 of the length tables.
 */
package unnamed;

/**
 * Parameters for plain Deflate decoding.
 */
final class Deflate32Params extends DeflateParams {
   public Deflate32Params() {
      this.lengthBase[28] = -258;
      this.lengthExtraBits[28] = 0;
   }

   public final String getName() {
      return "Delfate32";
   }

   public final int getMaxLength() {
      return 258;
   }

   public final int getWindowSize() {
      return 32;
   }

   public final int getMinDistances() {
      return 1;
   }

   public final int getMaxDistances() {
      return 30;
   }
}
