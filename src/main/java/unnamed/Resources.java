package unnamed;

import java.io.InputStream;

/**
 * The string tables of the current language, read from its file in /lang/.
 *
 * This is a singleton class.
 */
public final class Resources {

    private static Resources instance = null;

    private LanguageFile strings = new LanguageFile();
    private String languageId = "";
    /**
     * -1 and an empty code until the first successful load.
     */
    private int languageIndex = -1;

    /**
     * Created on first use. The lock ensures that only one instance is ever made.
     */
    public static final synchronized Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /**
     * The code of the language chosen last, or null if none was.
     */
    public static final String getSavedLanguage() {
        // Any failure reading the store counts as no saved language.
        try {
            return ConfigStore.getString("language");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes the language of the given code (one of LanguageCatalog's) the current one and saves its code.
     */
    public final void loadLanguage(String code) throws Exception {
        final LanguageCatalog catalog = LanguageCatalog.getInstance();
        final int index = catalog.indexOf(code);
        if (index == -1) {
            throw new Exception("Language not found: " + code);
        }
        // The file is read into a new table. A load that throws leaves the current language and
        // its code as they were.
        final LanguageFile file = new LanguageFile();
        final InputStream in = getClass().getResourceAsStream(catalog.getFilePath(index));
        try {
            file.load(in, null);
        } finally {
            MiscUtils.closeInputStream(in);
        }
        // The table, code and index change together under the lock the getters use, so a reader
        // never sees one language's table with another's code.
        synchronized (this) {
            strings = file;
            languageId = catalog.getCode(index);
            languageIndex = index;
        }
        // The code is saved only after the load succeeded.
        ConfigStore.putString("language", languageId);
    }

    /**
     * The text of the given key in the given section, or null if there is none.
     */
    public final synchronized String getString(String section, String key) {
        // Sections and keys are looked up in lower case, so callers may use any case. A null
        // section or key throws.
        return (String) strings.getValue(section.toLowerCase(), key.toLowerCase());
    }

    public final String get(String section, String key) {
        return getString(section, key);
    }

    public final String getText(String section, String key) {
        return getString(section, key);
    }

    /**
     * The texts of the given array key in the given section, or null if there is none.
     */
    public final synchronized String[] getStrings(String section, String key) {
        return (String[]) strings.getValue(section.toLowerCase(), key.toLowerCase());
    }

    public final String[] getStringArray(String section, String key) {
        return getStrings(section, key);
    }

    public final synchronized boolean isRightToLeft() {
        // False while no loaded file names a language.
        return strings.getLanguage() != null && strings.getLanguage().isRtl();
    }

    public final boolean isRtl() {
        return isRightToLeft();
    }

    public final synchronized String getLanguageId() {
        return languageId;
    }

    public final synchronized int getLanguageIndex() {
        return languageIndex;
    }
}
