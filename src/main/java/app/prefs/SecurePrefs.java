package app.prefs;

import android.content.SharedPreferences;

/**
 * SharedPreferences whose values are stored obfuscated. Changes are collected until commit().
 */
public class SecurePrefs {
    private final SharedPreferences prefs;
    private final PrefsObfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public SecurePrefs(SharedPreferences prefs, PrefsObfuscator obfuscator) {
        this.prefs = prefs;
        this.obfuscator = obfuscator;
    }

    /**
     * One editor is kept for all changes until commit, so they are written together in one batch.
     */
    private SharedPreferences.Editor edit() {
        if (editor == null) editor = prefs.edit();
        return editor;
    }

    public void putString(String key, String value) {
        edit().putString(key, obfuscator.obfuscate(value, key));
    }

    /** A missing value, or one that does not decode (changed or copied), gives defValue. */
    public String getString(String key, String defValue) {
        // This reads the committed values, so changes not yet committed are not seen here or by
        // contains.
        String text = prefs.getString(key, null);
        String value = text == null ? null : obfuscator.unobfuscate(text, key);
        return value == null ? defValue : value;
    }

    public void remove(String key) {
        edit().remove(key);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            // The next change starts a new editor.
            editor = null;
        }
    }
}
