/*
 * Exports a molecule to EMF through a COM automation object reached with Jacob's Dispatch. The
 * setters only store the format, molecule and parameter strings. Each export call first connects
 * lazily, then copies the three strings onto the COM object as properties and invokes the matching
 * method. Any failure sets usable to false for good, after which both export methods return at
 * once.
 */
package beldetia.marvin.modules.win.emf;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public
class WinEMFExporter implements EMFExporter {
    private static final String PROGID      = "CXNEmfExporter.EmfExporter";

    private boolean     usable      = true;

    private Dispatch    dispatch    = null;

    private String      format      = null;
    private String      molecule    = null;
    private String      params      = null;

    public byte[] exportToEMFBinary() {
        connect();
        // Returned as is when the exporter is unusable or the call yields a null Variant, so
        // callers get an empty array rather than null.
        byte[] retval = new byte[0];
        if (!isUsable()) {
            return retval;
        }
        Variant res = null;
        try {
            putProperties();
            res = Dispatch.call(dispatch, "exportToEMFBinary");
            if ((res != null) && !res.isNull()) {
                retval = res.toSafeArray().toByteArray();
            }
        } catch (Throwable t) {
            // The stored strings are cleared along with the flag, so no later call can send them.
            usable      = false;
            format      = null;
            molecule    = null;
            params      = null;
        } finally {
            if (res != null) {
                // Frees the Variant's native memory whether or not the call or the byte conversion
                // threw.
                res.safeRelease();
                res = null;
            }
        }
        return retval;
    }

    public void exportToFile(String filename) {
        connect();
        if (!isUsable()) {
            return;
        }
        try {
            putProperties();
            Dispatch.call(dispatch, "exportToFile", filename);
        } catch (Throwable t) {
            usable      = false;
            format      = null;
            molecule    = null;
            params      = null;
        }
    }

    public boolean isUsable() {
        return usable;
    }

    public void release() {
        if (dispatch != null) {
            // Only the connection is dropped; usable and the stored strings stay, so the next
            // export reconnects.
            dispatch.safeRelease();
            dispatch = null;
        }
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setMolecule(String molecule) {
        this.molecule = molecule;
    }

    public void setParams(String params) {
        this.params = params;
    }

    private void connect() {
        // Creates the COM object once and reuses it until release; a failed creation turns every
        // later call into a no-op.
        if ((dispatch == null) && isUsable()) {
            try {
                dispatch = new Dispatch(PROGID);
            } catch (Throwable t) {
                usable  = false;
            }
        }
    }

    private void putProperties() {
        if (!isUsable()) {
            return;
        }
        Dispatch.put(dispatch, "format",    format);
        Dispatch.put(dispatch, "molecule",  molecule);
        Dispatch.put(dispatch, "params",    params);
    }
}
