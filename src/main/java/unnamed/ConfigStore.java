/*
 * Keeps settings as key-value pairs in one RecordStorage named config. The synchronized getStore()
 * opens it on first use, and every static method shares it.
 */
package unnamed;

/**
 * The program's settings (password, language), kept in one record store.
 */
final class ConfigStore {

    private static RecordStorage store;

    private static final synchronized RecordStorage getStore() {
        if (store == null) {
            store = new RecordStorage("config");
        }
        return store;
    }

    public static final boolean contains(String key) {
        return getStore().contains(key);
    }

    public static final long getLong(String key) {
        return getStore().getLong(key);
    }

    public static final void putLong(String key, long value) {
        getStore().putLong(key, value);
    }

    // The stored text, or null if there is none
    public static final String getString(String key) throws Exception {
        // An absent key gives null; the store's getString is called only for keys it contains.
        return getStore().contains(key) ? getStore().getString(key) : null;
    }

    public static final void putString(String key, String value) throws Exception {
        getStore().putString(key, value);
    }

    public static final void remove(String key) {
        getStore().remove(key);
    }
}
