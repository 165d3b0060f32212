/*
 * Applies a chosen language to a Context so that resources resolve in that locale.
 * attachBaseContext picks the path by API level. From Android N it returns a new context built
 * from a configuration that carries the locale. Older versions update the given context's
 * resources in place and return that same context. The N path maps an empty language to the
 * system's preferred language itself, while the older path passes the value straight to
 * getSupportLanguage.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtil {

    @TargetApi(Build.VERSION_CODES.N)
    public static Context createLocalizedContext(Context context, String lang) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = TextUtils.isEmpty(lang)?LanguageHelper.getSystemPreferredLanguage():LanguageHelper.getSupportLanguage(lang);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }


    public static void applyLanguage(Context context, String lang) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = LanguageHelper.getSupportLanguage(lang);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }


    public static Context attachBaseContext(Context context, String lang) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocalizedContext(context, lang);
        } else {
            applyLanguage(context, lang);
            return context;
        }
    }
}
