package unnamed;

/**
 * Color palette for the UI.
 */
public final class Colors {
   /**
    * Entries are packed RGB ints in the form Graphics.setColor(int) accepts.
    */
   public static final int[] palette = new int[]{16777215, 13421772};
}
