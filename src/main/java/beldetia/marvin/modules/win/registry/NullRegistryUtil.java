/*
 * Implements RegistryUtil without touching any registry: readers return the caller's default, or 0
 * and the empty string when none is given. Writes and deletions do nothing, and open, isUsable,
 * isHKCRAccessible and isExistingKey all report false.
 */
package beldetia.marvin.modules.win.registry;

public class NullRegistryUtil implements RegistryUtil {

	@Override
	public void close() {
	}

	@Override
	public long getLongValue(String key, long def) {
		return def;
	}

	/**
	 * Returns 0, matching WinRegistryUtil's one-argument form, which passes 0 as its default.
	 */
	@Override
	public long getLongValue(String key) {
		return 0;
	}

	@Override
	public String getStringValue(String key, String def) {
		return def;
	}

	@Override
	public String getStringValue(String key) {
		return "";
	}

	@Override
	public boolean open(int root, String key, boolean access) {
		return false;
	}

	@Override
	public void putLongValue(String key, long value) {
	}

	@Override
	public void putStringValue(String key, String value) {
	}

	@Override
	public boolean isUsable() {
		return false;
	}

	@Override
	public boolean isHKCRAccessible() {
		return false;
	}
        
    @Override
	public void deleteValue(String key) {}

	@Override
	public void deleteKey(int root, String key) {}

	@Override
	public boolean isExistingKey(int root, String key) {
		return false;
	}
	
}
