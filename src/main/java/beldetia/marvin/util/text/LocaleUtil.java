package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Locale helpers for resource bundles.
 */
public class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * Gets a resource bundle, for the default locale if none is given.
     * @param baseName the base name of the bundle, a class name
     * @param locale the locale, or null for the default locale
     * @return the bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String baseName, Locale locale) {
        return ResourceBundle.getBundle(baseName, locale != null ? locale : Locale.getDefault());
    }
}
