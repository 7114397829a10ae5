/*
 * Builds a locale from a language code and applies it both as the process default and to the given
 * context's resources.
 */
package tordalio.service.android.drivers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the language of a context's resources, so notification texts follow the user's setting.
 */
public class LocaleManager {
    public static Locale createLocale(String language) {
        // Language only, with no country or variant.
        return new Locale(language);
    }

    public static void changeLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy is edited, so the live configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
