package unnamed;

/**
 * The header of a language file: its name, language code, country codes and writing direction.
 */
public final class LanguageData {

    private final String name;
    /**
     * The language code returned by getCode.
     */
    private final String lid;
    private final String cid;
    /**
     * True for a language written right to left.
     */
    private final boolean rtl;

    public LanguageData(String name, String lid, String cid, boolean rtl) {
        this.name = name;
        this.lid = lid;
        this.cid = cid;
        this.rtl = rtl;
    }

    public final String getName() {
        return name;
    }

    // language code, for instance "en"
    public final String getCode() {
        return lid;
    }

    public final boolean isRtl() {
        return rtl;
    }
}
