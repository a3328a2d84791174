/*
 * Combines two Properties objects so that values from the second override those of the first, and
 * either argument may be null.
 */
package beldetia.util.settings.merger;

import beldetia.util.settings.SettingsMerger;

import java.util.Properties;

public class PropertiesMerger implements SettingsMerger<Properties> {
    @Override
    public Properties merge(Properties defaults, Properties overwrite) {
        if (defaults == null && overwrite == null) {
            return new Properties();
        }
        if (overwrite == null) {
            return new Properties(defaults);
        }
        // Defaults are chained as fallback rather than copied; for example, defaults a=1,b=2 and
        // overwrite a=3 give a=3, b=2.
        Properties res = new Properties(defaults);
        for (String name : overwrite.stringPropertyNames()) {
            res.setProperty(name, overwrite.getProperty(name));
        }
        return res;
    }
}
