/*
 * Maps the app's language codes to Locales, falling back to the device's first preferred locale
 * for any other code.
 */
package app.ui;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Locale for each code in Language.
 */
public class LanguageHelper {
    public static final Map<String, Locale> LANGUAGES = new HashMap<>();

    static {
        LANGUAGES.put(Language.SIMPLIFIED_CHINESE, Locale.SIMPLIFIED_CHINESE);
        LANGUAGES.put(Language.TRADITIONAL_CHINESE, Locale.TRADITIONAL_CHINESE);
        LANGUAGES.put(Language.ENGLISH, Locale.ENGLISH);
        LANGUAGES.put(Language.FRANCE, Locale.FRANCE);
        LANGUAGES.put(Language.GERMAN, Locale.GERMANY);
        LANGUAGES.put(Language.JAPAN, Locale.JAPAN);
        LANGUAGES.put(Language.ITALIAN, Locale.ITALY);
    }

    public static Locale getSystemPreferredLanguage() {
        // get(0) is the first entry of the user's locale list, the most preferred one.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * A code that Language does not list gives the system's preferred language.
     */
    public static Locale getSupportLanguage(String lang) {
        // A null or unlisted code, for example one for Spanish, finds no entry and so gets the
        // system locale.
        Locale locale = LANGUAGES.get(lang);
        return locale != null ? locale : getSystemPreferredLanguage();
    }
}
