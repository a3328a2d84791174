/*
 * Checks, on a machine that is not Windows, that the Windows-only services reached through Jacob
 * report themselves unusable and give neutral answers instead of failing.
 */
package beldetia.marvin.modules.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.ole.MarvinOleServer;
import beldetia.marvin.util.Environment;

import org.junit.jupiter.api.Test;

class JacobTest {

    @Test
    void windowsPathsAnswerNotAvailableOffWindows() {
        // The assumption skips this test on Windows instead of failing it.
        assumeFalse(BasicEnvironment.MSWINDOWS);
        Jacob jacob = Jacob.getInstance();
        assertFalse(jacob.isSupported());
        assertFalse(jacob.getRegistryUtil().isUsable());
        // With the registry unusable, the caller's default of 7 comes back unchanged.
        assertEquals(7L, jacob.getRegistryUtil().getLongValue("Level", 7L));
        assertFalse(jacob.getOLEDocument().isUsable());
        assertFalse(jacob.getOLELibInfo().isUsable());
        // The EMF export gives an empty array rather than null.
        assertEquals(0, jacob.getEMFExporter().exportToEMFBinary().length);
        assertNull(MarvinOleServer.getMarvinDocClsid());
        assertFalse(Environment.isOLESupported());
    }
}
