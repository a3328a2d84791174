/*
 * Looks up the class identifier of the MarvinOLE.Document COM class in the Windows registry, using
 * the registry helper from the Jacob singleton, and caches it in a static field. The key's default
 * value is read, its first and last characters are removed, and the result is returned. When the
 * key is missing or its value is empty, a sentinel is cached and null is returned.
 */
package beldetia.marvin.modules.win.ole;

import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;

/* MarvinOleServer provides information of MarvinOleServer's
   RegistryKeys and values
*/
public class MarvinOleServer {

    private static final int OLESERVER_REGROOT = 0x80000000;

    //          registry keys of MarvinOleServer
    //------------------------------------------------------------------------
    private static final String OLESERVER_CLID = "MarvinOLE.Document\\CLSID\\";
    //------------------------------------------------------------------------

    private static final String INVALID_VALUE = "invalid_value";

    private static String MarvinDocClsid = null;

    public static String getMarvinDocClsid() {
        if (MarvinDocClsid == null) {
            RegistryUtil RegistryUtil = Jacob.getInstance().getRegistryUtil();
            String value = "";

            if (RegistryUtil.isExistingKey(OLESERVER_REGROOT, OLESERVER_CLID)) {
                RegistryUtil.open(OLESERVER_REGROOT, OLESERVER_CLID, false);
                value = RegistryUtil.getStringValue("");
                RegistryUtil.close();
            }

            StringBuilder sb = new StringBuilder(value);
            // For a value "{X}", the two deletions leave "X".
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(0);

                MarvinDocClsid = sb.toString();
            } else {
                // Caching the sentinel keeps later calls from querying the registry again.
                MarvinDocClsid = INVALID_VALUE;
            }
        }
        if (MarvinDocClsid.equals(INVALID_VALUE)) {
            return null;
        } else {
            return MarvinDocClsid;
        }
    }
}
