package beldetia.marvin.modules.win.registry;

/**
 * Access to the Windows registry. Roots are the HKEY handles as ints (0x80000000 is
 * HKEY_CLASSES_ROOT). A key is opened, its values are read or written, and it is closed again.
 */
public interface RegistryUtil {

    void close();

    long getLongValue(String key, long def);

    long getLongValue(String key);

    String getStringValue(String key, String def);

    String getStringValue(String key);

    boolean open(int root, String key, boolean access);

    void putLongValue(String key, long value);

    void putStringValue(String key, String value);

    boolean isUsable();

    boolean isHKCRAccessible();

    void deleteValue(String key);

    void deleteKey(int root, String key);

    boolean isExistingKey(int root, String key);
}
