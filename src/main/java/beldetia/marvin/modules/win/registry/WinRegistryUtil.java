/*
 * Reads and writes registry values through a COM object reached with the JACOB Dispatch bridge,
 * after the NativeLibrary base has prepared the native library. The constructor decides once
 * whether the helper is usable; when it is not, most calls return the caller's default or do
 * nothing. Every Throwable from a COM call is swallowed. Values are read and written under the key
 * chosen by open, so callers go open, then get or put, then close, as isHKCRAccessible does.
 */
package beldetia.marvin.modules.win.registry;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.NativeLibrary;
import beldetia.util.DotfileUtil;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.IOException;

public class WinRegistryUtil extends NativeLibrary implements RegistryUtil {
	private static final File DLLDIR = DotfileUtil.getDotFile("lib/registry");
	private static final String LIBNAME = "registry_lib_%arch%.dll";
	private static final String JARNAME = "cxnregistry-native-%arch%-1.0.jar";
	/**
	 * Set from the native load result, then cleared by a failed COM setup or a failed Close;
	 * nothing sets it back to true.
	 */
	private boolean usable = true;
	private Dispatch dispatch;

	public WinRegistryUtil() {
		super(LIBNAME, JARNAME, DLLDIR);
		// isInitFailed is the inherited flag that initializationFailed sets.
		usable = !isInitFailed;
		if (!isUsable()) {
			return;
		}
		try {
			dispatch = new Dispatch("CXNRegistryLib.RegistryHelper");
		} catch (Throwable t) {
			// If the COM object cannot be created, register the DLL silently with regsvr32, wait
			// for it to finish, then try once more; any failure on this second path leaves the
			// helper unusable.
			ProcessBuilder pb = new ProcessBuilder("regsvr32", "/s", dllPath);
			try {
				final Process process = pb.start();
				process.waitFor();
				dispatch = new Dispatch("CXNRegistryLib.RegistryHelper");
			} catch (IOException ex) {
				usable = false;
			} catch (InterruptedException ex) {
				usable = false;
			} catch (Throwable th) {
				usable = false;
			}
		}
	}

	@Override
	protected boolean isPreferredOS() {
		return BasicEnvironment.MSWINDOWS;
	}

	@Override
	protected void initializationFailed() {
		isInitFailed = true;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	@Override
	public void close() {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(dispatch, "Close");
		} catch (Throwable ex) {
			// A failed Close disables the helper, so every later getter returns its default.
			usable = false;
		}
	}

	@Override
	public long getLongValue(String key, long def) {
		if (!isUsable()) {
			return def;
		}
		Variant retVal = null;
		long val = def;
		try {
			// The default is also passed to the COM method. Variant type 20 is read as a long and
			// 3 as an int; any other type, a null result or an exception leaves def.
			retVal = Dispatch.call(dispatch, "GetLongValue", new Object[]{key, def});
			if (retVal != null && !retVal.isNull()) {
				if (retVal.getvt() == 20) {
					val = retVal.getLong();
				} else if (retVal.getvt() == 3) {
					val = retVal.getInt();
				}
			}
		} catch (Throwable ex) {
		} finally {
			// Release the COM Variant whether or not the call succeeded.
			if (retVal != null) {
				retVal.safeRelease();
				retVal = null;
			}
		}
		return val;
	}

	@Override
	public long getLongValue(String key) {
		return getLongValue(key, 0);
	}

	@Override
	public String getStringValue(String key, String def) {
		if (!isUsable()) {
			return def;
		}
		Variant retVal = null;
		String val = def;
		try {
			retVal = Dispatch.call(dispatch, "GetStringValue", new Object[]{key, def});
			if (retVal != null && !retVal.isNull()) {
				val = retVal.getString();
			}
		} catch (Throwable ex) {
		} finally {
			if (retVal != null) {
				retVal.safeRelease();
				retVal = null;
			}
		}
		return val;
	}

	@Override
	public String getStringValue(String key) {
		return getStringValue(key, "");
	}

	@Override
	public boolean open(int root, String key, boolean access) {
		if (!isUsable()) {
			return false;
		}
		try {
			// Success means only that the call did not throw; its return value is not inspected.
			Dispatch.call(dispatch, "open", new Object[]{root, key, access});
			return true;
		} catch (Throwable ex) {
		}
		return false;
	}

	@Override
	public void putLongValue(String key, long value) {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(dispatch, "PutLongValue", new Object[]{key, value});
		} catch (Throwable ex) {
		}
	}

	@Override
	public void putStringValue(String key, String value) {
		if (!isUsable()) {
			return;
		}
		try {
			Dispatch.call(dispatch, "PutStringValue", new Object[]{key, value});
		} catch (Throwable ex) {
		}
	}

	@Override
	public boolean isHKCRAccessible() {
		if (!isUsable()) {
			return false;
		}
		final String key = "CLSID\\{726054A0-3C26-45D1-AB4C-E6E70F1E81DE}";
		// Remove any leftover probe key so the test starts from a fresh key.
		if (isExistingKey(Integer.MIN_VALUE, key)) {
			deleteKey(Integer.MIN_VALUE, key);
		}
		boolean result = false;
		// Write 1 under an open with access true, close, reopen with access false and read it
		// back; the result is true only if 1 comes back, and the probe key is deleted afterwards.
		// If the first open fails, false is returned and nothing is written.
		if (open(Integer.MIN_VALUE, key, true)) {
			putLongValue("test", 1);
			close();
			open(Integer.MIN_VALUE, key, false);
			if (getLongValue("test") == 1) {
				result = true;
			}
			close();
			deleteKey(Integer.MIN_VALUE, key);
		}
		return result;
	}
        
        @Override
	public void deleteValue(String key) {
		try {
			Dispatch.call(dispatch, "deleteValue", new Object[]{key});
		} catch (Throwable ex) {
		}
	}
	
	@Override
	public void deleteKey(int root, String key) {
		try {
			Dispatch.call(dispatch, "deleteKey", new Object[]{root, key});
		} catch (Throwable ex) {
		}
	}

	@Override
	public boolean isExistingKey(int root, String key) {
		Variant retVal = null;
		boolean val = false;
		try {
			retVal = Dispatch.call(dispatch, "exists", new Object[]{root, key});
			if (retVal != null && !retVal.isNull()) {
				val = retVal.getBoolean();
			}
		} catch (Throwable ex) {
		} finally {
			if (retVal != null) {
				retVal.safeRelease();
				retVal = null;
			}
		}
		return val;

	}
	
}
