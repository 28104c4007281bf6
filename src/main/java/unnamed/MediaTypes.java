package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Maps file extensions to a category, an icon and, for audio and video, a MIME type that the
 * device's media manager reports as playable.
 */
public final class MediaTypes
{ // Supported media type extensions
  private static final String[] imageExtensions = { "gif", "jpg", "png", "bmp", "tif", "wbm", "wbmp", "jpeg" };
  /**
   * The order of entries is significant: audioMimeType picks the MIME list by index range into
   * this array. Inserting or reordering entries shifts every mapping after that point, e.g.
   * indices 0 to 3 must remain mp1, mp2, mp3 and mpu.
   */
  private static final String[] audioExtensions = { "mp1", "mp2", "mp3", "mpu", "mpa", "mpga", "m4a", "m4p", "m4b", "m4r", "aac", "amr", "awb", "mid", "midi", "wav", "wave", "wma", "mmf", "xmf",
                                                    "mxmf", "aif", "aiff", "aifc", "ogg", "oga", "ac3", "au", "nrt", "qcp", "rmf", "pmr", "cmf", "imy", "emy", "ra", "ram" };
  /**
   * Index-based like audioExtensions: videoMimeType uses ranges, e.g. 0 to 4 for the 3gp family
   * and 16 for rmvb.
   */
  private static final String[] videoExtensions = { "3gp", "3g2", "3gpp", "3gp2", "3gpp2", "mpg", "mpeg", "mp4", "m4v", "flv", "f4v", "f4p", "f4a", "f4b", "rm", "rv", "rmvb", "wmv", "asf", "avi", "mov",
                                                    "qt" };
  private static final String[] textExtensions = { "txt", "doc", "docx", "pdf", "ps", "csv", "rtf", "ini", "log" };
  private static final String[] executableExtensions = { "jar", "sis", "sisx", "exe", "jad", "alx", "cod", "swf" };
  private static final String[] archiveExtensions = { "zip", "gzip", "gz", "z", "tar", "tgz", "taz", "rar", "bz2", "cab", "7z", "lha", "lhz", "arj" };
  private static final String[] webExtensions = { "htm", "html", "xml", "xhtml", "mhtml", "css", "php", "php5", "asp", "js", "url" };
  private static final String[] themeExtensions = { "thm", "nth", "utz", "mif", "sdt", "col", "scs" };
  // Standard MIME type strings for audio
  private static final String[] audioMpegTypes = { "audio/mpeg", "audio/x-mpeg", "audio/mpg", "audio/x-mpg", "audio/mp3", "audio/x-mp3", "audio/mpg3", "audio/x-mpg3", "audio/mpeg3", "audio/x-mpeg3",
                                                   "audio/mpa" };
  /**
   * Order matters here and in audioMpegTypes: findSupportedFrom starts at fixed indices. Index 10
   * of audioMpegTypes is "audio/mpa" and index 14 of this array is "audio/aac".
   */
  private static final String[] audioMp4Types = { "audio/mp4", "audio/mpeg4", "audio/m4a", "audio/mp4a", "audio/x-m4a", "audio/mpga", "audio/3gp", "audio/3gpp", "audio/3gp2", "audio/3gpp2", "audio/3ga",
                                                  "audio/mp4-latm", "audio/mp4a-latm", "audio/mpeg4-generic", "audio/aac" };
  /**
   * Index 1 ("audio/awb") is the starting point for awb files.
   */
  private static final String[] amrTypes = { "audio/amr", "audio/awb", "audio/amr-wb" };
  private static final String[] midiTypes = { "audio/midi", "audio/x-midi", "audio/mid", "audio/x-mid", "audio/sp-midi", "audio/sp-mid", "application/x-midi" };
  private static final String[] wavTypes = { "audio/wave", "audio/wav", "audio/x-wave", "audio/x-wav" };
  private static final String[] wmaTypes = { "audio/x-ms-wma", "audio/wma", "audio/x-wma" };
  /**
   * Index 2 ("audio/xmf") is the start for xmf and index 4 ("audio/mobile-xmf") is the start for
   * mxmf.
   */
  private static final String[] mmfTypes = { "audio/mmf", "audio/x-mmf", "audio/xmf", "audio/x-xmf", "audio/mobile-xmf", "audio/vnd.nokia.mobile-xmf" };
  private static final String[] aiffTypes = { "audio/aiff", "audio/aif", "audio/x-aiff", "audio/x-aif", "audio/x-pn-aiff", "sound/aiff" };
  private static final String[] oggTypes = { "audio/ogg", "application/ogg" };
  private static final String[] ac3Types = { "audio/ac3", "audio/x-ac3" };
  private static final String[] auTypes = { "audio/au", "audio/x-au" };
  private static final String[] nokiaRingTypes = { "audio/nrt", "audio/nokia_ring_tone", "audio/nokia_ring_tones", "audio/nokia_ringing_tone", "audio/nokia_ringing_tones", "application/vnd.nokia.ringing-tone" };
  private static final String[] qcelpTypes = { "audio/qcelp", "audio/vnd.qcelp" };
  private static final String[] rmfTypes = { "audio/rmf", "audio/x-rmf", "audio/x-beatnik-rmf" };
  private static final String[] pmrTypes = { "audio/pmr" };
  private static final String[] cmfTypes = { "audio/cfm" };
  private static final String[] imelodyTypes = { "audio/imelody", "audio/i-melody", "text/x-imelody" };
  private static final String[] emelodyTypes = { "audio/emelody", "audio/e-melody", "text/x-emelody" };
  private static final String[] realAudioTypes = { "audio/x-realaudio", "audio/vnd.rn-realaudio", "audio/x-pn-realaudio", "audio/x-pn-realaudio-plugin", "application/vnd.rn-realmedia", "application/x-pn-realmedia", "audio/x-pn-multirate-realaudio-live" };
  // Standard MIME type strings for video
  private static final String[] video3gpTypes = { "video/3gp", "video/3gpp", "video/3gp2", "video/3gpp2",  "application/3gp",  "application/3gpp" };
  private static final String[] mpegVideoTypes = { "video/mpeg", "video/mpg", "video/x-mpeg", "video/x-mpg" };
  private static final String[] mp4VideoTypes = { "video/mp4", "video/mpeg4", "video/x-mp4", "video/x-mpeg4", "video/h264", "video/mp4v-es" };
  /**
   * Index 4 ("video/rmvb") is the starting point for rmvb files.
   */
  private static final String[] realVideoTypes = { "video/rm", "video/x-pn-realvideo", "application/vnd.rn-realmedia", "application/x-pn-realmedia", "video/rmvb" };
  private static final String[] wmvTypes = { "video/wmv", "video/x-ms-wmv" };
  private static final String[] asfTypes = { "video/asf", "video/x-ms-asf" };
  private static final String[] aviTypes = { "video/avi", "video/msvideo", "video/x-msvideo" };
  private static final String[] quicktimeTypes = { "video/quicktime" };
  /**
   * Stays null if the media manager query failed. Every MIME lookup then returns null.
   */
  private static String[] supportedTypes;
  /**
   * Created on first use and keyed by resource path. Entries are never removed.
   */
  private static Hashtable imageCache;

  static
  { // Preload supported media types
    // Lookups retry this load if supportedTypes is still null.
    loadSupportedTypes();
  }

  /**
   * Loads an image from local resources and caches it.
   */
  public final static Image loadCachedImage(String path)
  { // Ignore nulls
    if (path == null)
      return null;
    // Add hashtable if needed
    if (MediaTypes.imageCache == null)
      MediaTypes.imageCache = new Hashtable();
    // Find the image that matches the given key
    Image image = (Image) MediaTypes.imageCache.get(path);
    // Check if the value is valid
    if (image == null)
    { // Try to load the image
      // A failed load is not cached, so the next call for the same path tries again.
      try
      { // Load the image
        image = Image.createImage(path);
        // Add the image to the cache
        MediaTypes.imageCache.put(path, image);
      }
      catch (Exception outOfMemory)
      { // Ignore
      }
    }
    return image;
  }

  /**
   * Returns the appropriate icon for the file.
   */
  public final static Image iconForFile(String path)
  { if (path == null)
      return null;
    // Try to get the extension
    String extension = MiscUtils.getFileExtension(path);
    // Lists are tested in a fixed order, so an extension that appears in more than one list gets
    // the icon of the first. This order must match categoryOf.
    if (extension != null)
    { // Check if this is an image
      if (MediaTypes.matchesAny(imageExtensions, extension))
        return MediaTypes.loadCachedImage("/media/image.png");
      // Check if this is an audio file
      if (MediaTypes.matchesAny(audioExtensions, extension))
        return MediaTypes.loadCachedImage("/media/music.png");
      // Check if this is a video
      if (MediaTypes.matchesAny(videoExtensions, extension))
        return MediaTypes.loadCachedImage("/media/movie.png");
      // Check if this is a text
      if (MediaTypes.matchesAny(textExtensions, extension))
        return MediaTypes.loadCachedImage("/media/text.png");
      // Check if this is an executable
      if (MediaTypes.matchesAny(executableExtensions, extension))
        return MediaTypes.loadCachedImage("/media/exec.png");
      // Check if this is an archive
      if (MediaTypes.matchesAny(archiveExtensions, extension))
        return MediaTypes.loadCachedImage("/media/zip.png");
      // Check if this is a web page
      if (MediaTypes.matchesAny(webExtensions, extension))
        return MediaTypes.loadCachedImage("/media/net.png");
      // Check if this is a theme
      if (MediaTypes.matchesAny(themeExtensions, extension))
        return MediaTypes.loadCachedImage("/media/thm.png");
    }
    // This is not a recognized file
    return MediaTypes.loadCachedImage("/media/file.png");
  }

  /**
   * Returns the appropriate icon for the path.
   */
  public final static Image iconForPath(String path)
  { // Return icon for drives and icon for paths at all other locations
    // A path ending in a colon is treated as a drive root.
    return MiscUtils.hasTrailingColon(path) ? MediaTypes.loadCachedImage("/media/drive.png") : MediaTypes.loadCachedImage("/media/path.png");
  }

  /**
   * Returns type of the file.
   */
  public final static String categoryOf(String path)
  { if (path == null)
      return null;
    // Try to get the extension
    String extension = MiscUtils.getFileExtension(path);
    // A missing or unknown extension yields "none", which FileFilter treats as "other". Only a
    // null path yields null.
    if (extension != null)
    { // Check if this is an image
      if (MediaTypes.matchesAny(imageExtensions, extension))
        return "image";
      // Check if this is an audio file
      if (MediaTypes.matchesAny(audioExtensions, extension))
        return "audio";
      // Check if this is a video
      if (MediaTypes.matchesAny(videoExtensions, extension))
        return "video";
      // Check if this is a text
      if (MediaTypes.matchesAny(textExtensions, extension))
        return "text";
      // Check if this is an executable
      if (MediaTypes.matchesAny(executableExtensions, extension))
        return "executable";
      // Check if this is an archive
      if (MediaTypes.matchesAny(archiveExtensions, extension))
        return "archive";
      // Check if this is a web page
      if (MediaTypes.matchesAny(webExtensions, extension))
        return "web_page";
      // Check if this is a theme
      if (MediaTypes.matchesAny(themeExtensions, extension))
        return "theme";
    }
    // This is not a recognized file
    return "none";
  }

  /**
   * Returns the appropriate MIME type for playback of the audio file. If there is no support for the file, returns null.
   */
  public final static String audioMimeType(String path)
  { if (path == null)
      return null;
    // Check if the supported types have been loaded already
    if (MediaTypes.supportedTypes == null)
      MediaTypes.loadSupportedTypes();
    // Try to get the extension
    String extension = MiscUtils.getFileExtension(path);
    if (extension != null)
    { // Check if this is an mp1/mp2/mp3/mpu audio
      // Ranges are inclusive indices into audioExtensions.
      if (MediaTypes.matchesInRange(audioExtensions, extension, 0, 3))
        return MediaTypes.findSupported(audioMpegTypes);
      // Check if this is an mpa/mpga audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 4, 5))
        return MediaTypes.findSupportedFrom(audioMpegTypes, 10);
      // Check if this is a mp4 audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 6, 9))
        return MediaTypes.findSupported(audioMp4Types);
      // Check if this is an aac audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 10, 10))
        return MediaTypes.findSupportedFrom(audioMp4Types, 14);
      // Check if this is an amr audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 11, 11))
        return MediaTypes.findSupported(amrTypes);
      // Check if this is an awb audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 12, 12))
        return MediaTypes.findSupportedFrom(amrTypes, 1);
      // Check if this is a midi audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 13, 14))
        return MediaTypes.findSupported(midiTypes);
      // Check if this is a wav audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 15, 16))
        return MediaTypes.findSupported(wavTypes);
      // Check if this is a wma audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 17, 17))
        return MediaTypes.findSupported(wmaTypes);
      // Check if this is a mmf audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 18, 18))
        return MediaTypes.findSupported(mmfTypes);
      // Check if this is a xmf audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 19, 19))
        return MediaTypes.findSupportedFrom(mmfTypes, 2);
      // Check if this is a mxmf audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 20, 20))
        return MediaTypes.findSupportedFrom(mmfTypes, 4);
      // Check if this is an aiff audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 21, 23))
        return MediaTypes.findSupported(aiffTypes);
      // Check if this is an ogg audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 24, 25))
        return MediaTypes.findSupported(oggTypes);
      // Check if this is an ac3 audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 26, 26))
        return MediaTypes.findSupported(ac3Types);
      // Check if this is an au audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 27, 27))
        return MediaTypes.findSupported(auTypes);
      // Check if this is a nrt audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 28, 28))
        return MediaTypes.findSupported(nokiaRingTypes);
      // Check if this is a qcp audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 29, 29))
        return MediaTypes.findSupported(qcelpTypes);
      // Check if this is a rmf audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 30, 30))
        return MediaTypes.findSupported(rmfTypes);
      // Check if this is a pmr audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 31, 31))
        return MediaTypes.findSupported(pmrTypes);
      // Check if this is a cmf audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 32, 32))
        return MediaTypes.findSupported(cmfTypes);
      // Check if this is a imy audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 33, 33))
        return MediaTypes.findSupported(imelodyTypes);
      // Check if this is a emy audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 34, 34))
        return MediaTypes.findSupported(emelodyTypes);
      // Check if this is a ra/ram audio
      if (MediaTypes.matchesInRange(audioExtensions, extension, 35, 36))
        return MediaTypes.findSupported(realAudioTypes);
    }
    // Also reached when the extension is known but none of its MIME types is supported.
    return null;
  }

  /**
   * Returns the appropriate MIME type for playback of the video file. If there is no support for the file, returns null.
   */
  public final static String videoMimeType(String path)
  { if (path == null)
      return null;
    // Check if the supported types have been loaded already
    if (MediaTypes.supportedTypes == null)
      MediaTypes.loadSupportedTypes();
    // Try to get the extension
    String extension = MiscUtils.getFileExtension(path);
    if (extension != null)
    { // Check if this is a 3gp/3g2 video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 0, 4))
        return MediaTypes.findSupported(video3gpTypes);
      // Check if this is a mpg/mpeg video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 5, 6))
        return MediaTypes.findSupported(mpegVideoTypes);
      // Check if this is a mp4 video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 7, 13))
        return MediaTypes.findSupported(mp4VideoTypes);
      // Check if this is a rm/rv video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 14, 15))
        return MediaTypes.findSupported(realVideoTypes);
      // Check if this is a rmvb video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 16, 16))
        return MediaTypes.findSupportedFrom(realVideoTypes, 4);
      // Check if this is a wmv video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 17, 17))
        return MediaTypes.findSupported(wmvTypes);
      // Check if this is a asf video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 18, 18))
        return MediaTypes.findSupported(asfTypes);
      // Check if this is a avi video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 19, 19))
        return MediaTypes.findSupported(aviTypes);
      // Check if this is a mov/qt video
      if (MediaTypes.matchesInRange(videoExtensions, extension, 20, 21))
        return MediaTypes.findSupported(quicktimeTypes);
    }
    return null;
  }

  /**
   * Scans types circularly from startIndex and visits each entry once. For example, with length 3
   * and start 1 it checks indices 1, 2 and 0. startIndex must be below types.length. The result is
   * null when nothing matches or supportedTypes is not loaded.
   */
  private final static String findSupportedFrom(String[] types, int startIndex)
  { // Check if there are any types
    if (MediaTypes.supportedTypes != null && types != null)
    { // Test all types one by one
      for (int i = 0; i < types.length; i ++)
      { // Check if this type is supported
        if (MediaTypes.matchesAny(MediaTypes.supportedTypes, types[startIndex]))
          return types[startIndex];
        // Use next type
        if (++ startIndex >= types.length)
          startIndex = 0;
      }
    }
    // None of types are supported
    return null;
  }

  private final static String findSupported(String[] types)
  { // Start searching at the first type
    return findSupportedFrom(types, 0);
  }

  /**
   * Also used to look a MIME string up in supportedTypes. Comparison ignores case.
   */
  private final static boolean matchesAny(String[] types, String extension)
  { // Call the worker method
    return MediaTypes.matchesInRange(types, extension, 0, types.length - 1);
  }

  /**
   * Both bounds are inclusive and must lie within the array.
   */
  private final static boolean matchesInRange(String[] types, String extension, int beginIndex, int endIndex)
  { // For every type within the given range
    for (int tp = beginIndex; tp <= endIndex; tp++)
    { // Check if extension matches current type
      if (types[tp].equalsIgnoreCase(extension))
        return true;
    }
    return false;
  }

  /**
   * Passing null asks for the content types of all protocols. Errors are caught as well as
   * exceptions so that a failure leaves supportedTypes null instead of breaking class
   * initialisation.
   */
  private final static void loadSupportedTypes()
  { try
    { // Get the supported content types
      MediaTypes.supportedTypes = Manager.getSupportedContentTypes(null);
    }
    catch (Exception e)
    { // Ignore silently
    }
    catch (Error e)
    { // Ignore silently
    }
  }
}
