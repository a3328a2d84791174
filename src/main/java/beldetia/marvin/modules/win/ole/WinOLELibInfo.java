/*
 * Reads the version string of a COM library once and caches it; any failure or empty answer yields
 * a fixed fallback string.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public
class WinOLELibInfo implements OLELibInfo {
    private Dispatch dispatch    = null;
    private String   version     = null;

    public synchronized String getVersion() {
        if (version == null) {
            Variant res = null;
            try {
                // The Dispatch is kept after the first call so that release can free it.
                if(dispatch == null){
                    dispatch = new Dispatch("MarvinOLE.LibInfo");
                }
                res = Dispatch.get(dispatch, "version");
                if ((res != null) && !res.isNull()) {
                    version = res.getString();
                } else {
                    // The fallback is cached too, so a failed lookup is not retried.
                    version = "2.3";
                }
            } catch(Throwable t){
                version = "2.3";
            } finally {
                if (res != null) {
                    res.safeRelease();
                    res = null;
                }
            }
        }
        return version;
    }

    public boolean isUsable() {
        // Always true, since getVersion falls back instead of failing.
        return true;
    }

    /**
     * The cached version survives release, so later getVersion calls do not reconnect.
     */
    public void release() {
        if(dispatch != null){
            dispatch.safeRelease();
            dispatch = null;
        }
    }
}
