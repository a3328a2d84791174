package beldetia.util.settings;

/**
 * Layers settings: the result holds overwrite over defaults. Either argument may be null.
 */
public interface SettingsMerger<T> {
    T merge(T defaults, T overwrite);
}
