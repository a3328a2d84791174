/*
 * Turns a SettingsSource into a settings object of type T.
 */
package beldetia.util.settings;

public interface SettingsLoader<T> {
    T load(SettingsSource source);
}
