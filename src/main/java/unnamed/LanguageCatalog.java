package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * This class collects data from "__list.xml" to help with language selection.
 *
 * This is a singleton class.
 */
public final class LanguageCatalog {
    // BEGIN TYPE_DECL
    /**
     * Singleton's pointer.
     */
    private static LanguageCatalog instance = null;
    // END TYPE_DECL

    // BEGIN LIFECYCLE_DECL
    /**
     * Creates the singleton instance if it doesn't exist yet.
     */
    public static final synchronized void init() {
        // The instance is created lazily under the class lock; later calls do nothing. If the
        // constructor throws, instance stays null.
        if (instance == null) {
            instance = new LanguageCatalog();
        }
    }

    /**
     * Gets the instance of this class.
     *
     * @return the instance of this class or null if not initialized.
     */
    public static final synchronized LanguageCatalog getInstance() {
        // Returns null until init has completed successfully.
        return instance;
    }

    /**
     * Default constructor. It is declared private to prevent accidental
     * creation of instances of this class.
     */
    private LanguageCatalog() {
        // Reads the list, then parses every listed language file. Only languages that parse are
        // kept, and they keep the order of the list.
        try {
            // read __list.xml
            final Vector files = new Vector();
            final Vector flags = new Vector();
            final Vector tables = new Vector();
            final InputStream stream = getClass().getResourceAsStream("/lang/__list.xml");
            try {
                final XmlParser parser = new XmlParser();
                parser.setInput(stream, null);
                parser.next();
                parser.require(XmlParser.START_TAG, null, "languages");
                // Each child must be a language start tag. Exactly one next() is taken before its
                // end tag is required, so a language element must have nothing inside it.
                while (parser.next() != XmlParser.END_TAG) {
                    parser.require(XmlParser.START_TAG, null, "language");
                    // validate attributes
                    if (parser.getAttributeCount() < 2) {
                        throw new Exception("Wrong attributes count: required at least " + Integer.toString(2) + ", found " + Integer.toString(parser.getAttributeCount()) + ".");
                    }

                    boolean check_file = false;
                    boolean check_flag = false;
                    // check file and flag
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        final String name = parser.getAttributeName(i);
                        if (name.equalsIgnoreCase("file")) {
                            files.addElement(parser.getAttributeValue(i).trim());
                            check_file = true;
                        } else if (name.equalsIgnoreCase("flag")) {
                            flags.addElement(parser.getAttributeValue(i).trim());
                            check_flag = true;
                        }
                    }
                    if (!check_file) {
                        throw new Exception("FILE attribute not found at line " + Integer.toString(parser.getLineNumber()));
                    }
                    if (!check_flag) {
                        throw new Exception("FLAG attribute not found at line " + Integer.toString(parser.getLineNumber()));
                    }
                    // skip this language
                    parser.next();
                    parser.require(XmlParser.END_TAG, null, "language");
                }
                parser.require(XmlParser.END_TAG, null, "languages");
            } finally {
                // close the stream
                MiscUtils.closeInputStream(stream);
            }
            // Counts only the languages whose file parsed, so the final arrays can be sized
            // exactly.
            int total = 0;
            // pre-load languages
            for (int i = 0; i < files.size(); ++i) {
                final String file = (String) files.elementAt(i);
                if (file != null && file.length() > 0) {
                    LanguageData data = null;
                    InputStream in = null;
                    try {
                        in = getClass().getResourceAsStream("/lang/" + file);
                        data = LanguageFile.parse(in, null);
                    } catch (final Exception ex) {
                        // ignore; do not load it
                        data = null;
                    } finally {
                        // close streams
                        MiscUtils.closeInputStream(in);
                    }
                    if (data != null) {
                        ++total;
                    }
                    // tables stays index-aligned with files and flags. Null marks an empty file
                    // name or a file that failed to load.
                    tables.addElement(data);
                } else {
                    tables.addElement(null);
                }
            }
            // create arrays and copy data
            this.fileNames = new String[total];
            this.flagNames = new String[total];
            this.tables = new LanguageData[total];
            total = 0;
            for (int i = 0; i < files.size(); ++i) {
                final LanguageData data = (LanguageData) tables.elementAt(i);
                if (data != null) {
                    this.fileNames[total] = (String) files.elementAt(i);
                    this.flagNames[total] = (String) flags.elementAt(i);
                    this.tables[total] = data;
                    ++total;
                }
            }
        } catch (final Throwable ex) {
            // Any failure, checked or not, propagates unchanged out of the constructor. The throw
            // statement also tells the compiler that the final fields need no assignment on this
            // path.
            throw sneakyThrow(ex);
        }
    }
    // END LIFECYCLE_DECL

    // BEGIN DATA_DECL
    /**
     * Array of valid language file names. These paths are relative to
     * the "/lang/" folder.
     */
    private final String[] fileNames;

    /**
     * Array of image file names for languages. These paths are relative
     * to the "/lang/" folder.
     *
     * @see #fileNames
     */
    private final String[] flagNames;

    /**
     * Array of {@link LanguageData} objects, one for each language.
     */
    private final LanguageData[] tables;
    // END DATA_DECL

    // BEGIN LANGUAGES_DECL
    /**
     * Gets the MIDlet's locale. It is equivalent to getting the
     * "microedition.locale" system property.
     *
     * @return the locale string (for instance, "en-US") or null if not
     *         available.
     */
    public static final String getLocale() {
        // Trimmed; null when the platform does not provide the property.
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.trim();
        }
        return locale;
    }

    /**
     * Gets the language code of the device locale.
     *
     * @return the language code (for example, "en") or null if not
     *         available.
     * @see #getLocale()
     */
    public static final String getDefaultLocale() {
        final String[] parts = getLocaleParts();
        // The language part only; "en-US" gives "en".
        return parts != null ? parts[0] : null;
    }

    /**
     * @see #getLocale()
     * @see #parseLocale(String)
     * @return the locale string splitted into its components.
     */
    public static final String[] getLocaleParts() {
        return parseLocale(getLocale());
    }

    /**
     * Gets the index of the language of the device locale.
     *
     * @return the index of the default language or -1 if not found in
     *         available languages.
     * @see #getDefaultLocale()
     */
    public final int indexOfDefault() {
        return indexOf(getDefaultLocale());
    }

    /**
     * Gets the number of available languages.
     *
     * @return number of available languages.
     */
    public final int count() {
        return fileNames.length;
    }

    /**
     * Checks whether an index is valid and refers to an available
     * language.
     *
     * @param index
     *            index to check.
     * @return true if index is valid, false otherwise.
     */
    public final boolean isValidIndex(int index) {
        return index >= 0 && index < count();
    }

    /**
     * Gets the index of the specified language.
     *
     * @param code
     *            the language code. It is case insensitive.
     * @return the index of the specified language or -1 if not found.
     */
    public final int indexOf(String code) {
        if (code != null) {
            for (int i = 0; i < count(); ++i) {
                // The first match wins. Matching is against the code stored in each parsed file,
                // not against the file name.
                if (code.equalsIgnoreCase(tables[i].getCode())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Checks if the specified language is available.
     *
     * @param code
     *            the language code. It is case insensitive.
     * @return true if the specified language is available.
     */
    public final boolean contains(String code) {
        return indexOf(code) != -1;
    }

    /**
     * Gets the name of the selected language.
     *
     * @param index
     *            the index of the language to get its name.
     * @return the name of the specified language or null if index is
     *         invalid.
     */
    public final String getName(int index) {
        return isValidIndex(index) ? tables[index].getName() : null;
    }

    /**
     * Gets the code of the selected language.
     *
     * @param index
     *            the index of the language to get its code.
     * @return the code of the specified language or null if index is
     *         invalid.
     */
    public final String getCode(int index) {
        return isValidIndex(index) ? tables[index].getCode() : null;
    }

    /**
     * Gets the file path of the selected language.
     *
     * @param index
     *            the index of the language to get its path.
     * @return the path of the specified language or null if index is
     *         invalid.
     */
    public final String getFilePath(int index) {
        // Stored names are relative, so "/lang/" is prefixed on every read.
        return isValidIndex(index) ? "/lang/" + fileNames[index] : null;
    }

    /**
     * Gets the flag image path of the selected language.
     *
     * @param index
     *            the index of the language to get its flag.
     * @return the path of the specified language's flag or null if index
     *         is invalid.
     */
    public final String getFlagPath(int index) {
        return isValidIndex(index) ? "/lang/" + flagNames[index] : null;
    }

    /**
     * Splits the language code into two components (for example, "en"
     * and "US").
     *
     * @param locale
     *            the language code.
     * @return an array of two elements: the first at index 0
     *         represents the language code and the second at index 1
     *         represents the country/region code. If <code>locale</code>
     *         has no '-', both elements are taken from the whole string.
     *         If <code>locale</code> is null, null is also returned.
     */
    private static final String[] parseLocale(String locale) {
        // Examples: "en-US" gives {"en", "US"}; "fr" gives {"fr", "fr"}; "en_US" has no '-', so
        // both parts become "en" after letter extraction.
        if (locale == null) {
            return null;
        }
        final String[] parts = new String[2];

        final int pos = locale.indexOf('-');
        if (pos != -1) {
            parts[0] = locale.substring(0, pos).trim();
            parts[1] = locale.substring(pos + 1).trim();
        } else {
            parts[0] = locale;
            parts[1] = locale;
        }

        parts[0] = extractLetters(parts[0]);
        parts[1] = extractLetters(parts[1]);

        return parts;
    }

    /**
     * Extracts alphabetic character from a string. The first character
     * found is used as the begin of the string and last character is
     * the last character in an uninterrupted sequence of alphabetic
     * characters.
     *
     * For example, <code>test string: != ==</code> returns the
     * substring "<code>test</code>".
     *
     * @param str input string.
     * @return a new string from the letters of <code>str</code>, an
     *         empty string if no letters are found, or null if
     *         <code>str == null</code>.
     */
    private static final String extractLetters(final String str) {
        if (str == null) {
            return null;
        }
        // get string length
        final int len = str.length();
        if (len <= 0) {
            return "";
        }
        // get first alphabetical character
        int pos = 0;
        // Skips leading characters that are neither lower nor upper case. If none is found, the
        // result is "". For example, " 12ab3c" gives "ab".
        while (!(Character.isLowerCase(str.charAt(pos)) || Character.isUpperCase(str.charAt(pos)))) {
            if (++pos >= len) {
                return "";
            }
        }
        // copy characters from `str' until we reach a non-alpha
        String res = "";
        // Stops at the first non-letter or at the end of the string, whichever comes first.
        while (Character.isLowerCase(str.charAt(pos)) || Character.isUpperCase(str.charAt(pos))) {
            res += str.charAt(pos);
            if (++pos >= len) {
                break;
            }
        }
        return res;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original throwable is rethrown unwrapped. The return
        // type lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }
    // END LANGUAGES_DECL
} // END LanguageCatalog class
