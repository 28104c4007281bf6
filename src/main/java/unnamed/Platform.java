/*
 * Identifies the handset from system properties. getModelCode returns 1 when the platform mentions
 * Sony and one of the listed models, 2 for "SIE-E71" and 0 otherwise, and it is recomputed on each
 * call. The three flag methods compute their answer once and cache it, and their synchronization
 * makes the first check and store happen only once.
 */
package unnamed;

public final class Platform
{
  private static Boolean nokiaFlag = null;
  private static Boolean jp7Flag = null;
  private static Boolean jp8Flag = null;

  /**
   * Model names checked as substrings of the platform property, only after "Sony" has matched.
   */
  private final static String[] sonyModels = {
    "K600",
    "K608",
    "K750",
    "K758",
    "V600",
    "W700",
    "W800",
    "Z520",
    "Z525"
  };


  /*************************
   * STATIC IMPLEMENTATION *
   *************************/

  public final static int getModelCode()
  {
    final String platform = System.getProperty("microedition.platform");

    // Check for Sony Ericsson
    if (MiscUtils.containsSubstring(platform, "Sony", true)) {
      for (int i = 0; i < sonyModels.length; ++i) {
        if (MiscUtils.containsSubstring(platform, sonyModels[i], true)) {
          return 1;
        }
      }
    }

    if (MiscUtils.containsSubstring(platform, "SIE-E71", true)) {
      return 2;
    }

    return 0;
  }


  public final synchronized static boolean isNokia()
  {
    if (nokiaFlag == null) {
      nokiaFlag = MiscUtils.containsSubstring(System.getProperty(
        "microedition.platform"), "Nokia", true)
                  ? Boolean.TRUE : Boolean.FALSE;
    }

    // An identity comparison works because only the Boolean.TRUE and Boolean.FALSE constants are
    // ever stored.
    return (nokiaFlag == Boolean.TRUE);
  }


  public final synchronized static boolean isSonyJp7()
  {
    if (jp7Flag == null) {
      String platform = System.getProperty("com.sonyericsson.java.platform");
      // The property is trimmed and upper-cased before the prefix test, so a missing property
      // counts as false.
      jp7Flag = (platform != null)
                && platform.trim().toUpperCase().startsWith("JP-7")
                ? Boolean.TRUE : Boolean.FALSE;
    }

    return (jp7Flag == Boolean.TRUE);
  }


  public final synchronized static boolean isSonyJp8()
  {
    if (jp8Flag == null) {
      String platform = System.getProperty("com.sonyericsson.java.platform");
      jp8Flag = (platform != null)
                && platform.trim().toUpperCase().startsWith("JP-8")
                ? Boolean.TRUE : Boolean.FALSE;
    }

    return (jp8Flag == Boolean.TRUE);
  }

}
