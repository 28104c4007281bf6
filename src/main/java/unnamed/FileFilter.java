package unnamed;

/**
 * Accepts or rejects a file by three tests: its type flag, the search words in its name, and
 * optional size and time ranges. Flag bits 0 to 9 map to folders, then the categories in the same
 * order that MediaTypes.categoryOf tests them.
 */
public final class FileFilter
{ private String[] words;
  private String text;
  private long minSize;
  private long maxSize;
  private long minTime;
  private long maxTime;
  private int flags;

  /**
   * A null text becomes an empty string, which gives no words to match. Non-positive bounds are
   * stored as 0, and 0 means that side of the range is open.
   */
  public FileFilter(String text, int flags, long minSize, long maxSize, long minTimeMillis, long maxTimeMillis)
  { this.text = text != null ? text.trim() : "";
    this.flags = flags;
    this.minSize = minSize > 0 ? minSize : 0;
    this.maxSize = maxSize > 0 ? maxSize : 0;
    this.minTime = minTimeMillis > 0 ? minTimeMillis : 0;
    this.maxTime = maxTimeMillis > 0 ? maxTimeMillis : 0;
    // Separate all text by spaces to obtain a list of words
    this.words = MiscUtils.splitString(this.text, ' ');
    // Trim every word
    for (int index  = 0; index < this.words.length; index ++)
      this.words[index] = this.words[index].trim();
  }

  public final boolean allowsFolders()
  { return MiscUtils.isBitSet(this.flags, 0);
  }

  public final boolean allowsImages()
  { return MiscUtils.isBitSet(this.flags, 1);
  }

  public final boolean allowsAudio()
  { return MiscUtils.isBitSet(this.flags, 2);
  }

  public final boolean allowsVideo()
  { return MiscUtils.isBitSet(this.flags, 3);
  }

  public final boolean allowsText()
  { return MiscUtils.isBitSet(this.flags, 4);
  }

  public final boolean allowsExecutables()
  { return MiscUtils.isBitSet(this.flags, 5);
  }

  public final boolean allowsArchives()
  { return MiscUtils.isBitSet(this.flags, 6);
  }

  public final boolean allowsWebPages()
  { return MiscUtils.isBitSet(this.flags, 7);
  }

  public final boolean allowsThemes()
  { return MiscUtils.isBitSet(this.flags, 8);
  }

  public final boolean allowsOther()
  { return MiscUtils.isBitSet(this.flags, 9);
  }

  /**
   * True when at least one size or time bound is set.
   */
  public final boolean hasRanges()
  { return this.minSize > 0 || this.maxSize > 0 || this.minTime > 0 || this.maxTime > 0;
  }

  /**
   * Directories skip the type test but must still contain every search word. A file whose
   * extension is unknown has the category "none" and is governed by the "other" flag.
   */
  public final boolean accepts(String name, boolean directory)
  { // Check if this is a directory
    if (directory)
    { // Reject folders unless they are allowed
      if (!this.allowsFolders())
        return false;
    }
    else
    { // Obtain the type of the file
      String type = MediaTypes.categoryOf(name);
      // Use the type to perform filtering
      if (!this.allowsImages() && type.equalsIgnoreCase("image"))
        return false;
      // Check if audio files are supported by filter
      if (!this.allowsAudio() && type.equalsIgnoreCase("audio"))
        return false;
      // Check if video files are supported by filter
      if (!this.allowsVideo() && type.equalsIgnoreCase("video"))
        return false;
      // Check if text files are supported by filter
      if (!this.allowsText() && type.equalsIgnoreCase("text"))
        return false;
      // Check if executables are supported by filter
      if (!this.allowsExecutables() && type.equalsIgnoreCase("executable"))
        return false;
      // Check if archives are supported by filter
      if (!this.allowsArchives() && type.equalsIgnoreCase("archive"))
        return false;
      // Check if web pages are supported by filter
      if (!this.allowsWebPages() && type.equalsIgnoreCase("web_page"))
        return false;
      // Check if themes are supported by filter
      if (!this.allowsThemes() && type.equalsIgnoreCase("theme"))
        return false;
      // Check if other files are supported by filter
      if (!this.allowsOther() && type.equalsIgnoreCase("none"))
        return false;
    }
    // This item has passed the test - match all the words
    return this.matchesWords(name);
  }

  /**
   * A size or time stamp of zero or less counts as unknown and passes that range. For example,
   * with minSize 100, a size of 0 is accepted and a size of 50 is rejected.
   */
  public final boolean inRanges(long size, long timeStamp)
  { // Ignore range mismatches if the value is not greater than zero
    if (size > 0)
    { // Check if the item fits into the size range
      if ((this.minSize > 0 && size < this.minSize) || (this.maxSize > 0 && size > this.maxSize))
        return false;
    }
    // Also check the time stamp
    if (timeStamp > 0)
    { if ((this.minTime > 0 && timeStamp < this.minTime) || (this.maxTime > 0 && timeStamp > this.maxTime))
        return false;
    }
    return true;
  }

  /**
   * Every non-empty word must occur in the name. Empty words, such as those left by double spaces,
   * are skipped. With no words at all, every name matches.
   */
  private final boolean matchesWords(String name)
  { for (int i = 0; i < this.words.length; i ++)
    { // Return false if this word is not found in the string - case insensitive
      if (this.words[i].length() > 0 && !MiscUtils.containsSubstring(name, this.words[i], true))
        return false;
    }
    return true;
  }
}
