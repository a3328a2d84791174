package beldetia.util.settings;

/**
 * Marks where settings come from; a loader reads the kinds of source it knows.
 */
public interface SettingsSource {
}
