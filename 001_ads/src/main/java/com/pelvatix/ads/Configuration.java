package com.pelvatix.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide store of configuration values, by domain and key. A value written with a
 * security key can afterwards only be replaced by a writer giving the same key.
 */
public class Configuration {

    private static final Logger logger = Logger.getInstance(Configuration.class);

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static class Entry {
        final Object value;
        final String securityKey;

        Entry(Object value, String securityKey) {
            this.value = value;
            this.securityKey = securityKey;
        }
    }

    /**
     * Stores a value.
     *
     * @return false if the key is held under another security key, so the value was not stored.
     */
    public static synchronized boolean set(Object value, String domain, String key, String securityKey) {
        String entryKey = domain + ":" + key;
        Entry entry = entries.get(entryKey);
        if (entry != null && entry.securityKey != null && !entry.securityKey.equals(securityKey)) {
            logger.e(String.format("Unable to set '%s' in domain '%s': the security key does not match", key, domain));
            return false;
        }
        entries.put(entryKey, new Entry(value, securityKey));
        return true;
    }

    public static boolean setString(String value, String domain, String key, String securityKey) {
        return set(value, domain, key, securityKey);
    }

    public static String getString(String domain, String key, String defaultValue) {
        return get(domain, key, String.class, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String domain, String key, Map<String, Object> defaultValue) {
        return get(domain, key, Map.class, defaultValue);
    }

    public static Boolean getBoolean(String domain, String key, Boolean defaultValue) {
        return get(domain, key, Boolean.class, defaultValue);
    }

    /**
     * Returns the stored value, or the default when there is none or it is of another type.
     */
    private static <T> T get(String domain, String key, Class<T> type, T defaultValue) {
        Entry entry = entries.get(domain + ":" + key);
        if (entry == null || !type.isInstance(entry.value)) {
            return defaultValue;
        }
        return type.cast(entry.value);
    }
}
