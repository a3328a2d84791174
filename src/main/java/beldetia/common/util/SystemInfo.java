package beldetia.common.util;

import java.io.File;

/**
 * Tells where the system wide and the per-user settings files are.
 */
public interface SystemInfo {

    File getSystemSettingsDir();

    File getUserSettingsDir();
}
