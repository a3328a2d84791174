/*
 * Moves molecule data to and from the clipboard through a COM object. Callers fill four fields
 * with the setters and then call oleToClipboard. It sends either the binary EMF stream or the EMF
 * text, then the MOL and Mrv data, and then copies everything to the clipboard. Each COM call
 * builds a new Dispatch and releases it in finally, and any failure clears usable permanently.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

public
class WinOLEDocument implements OLEDocument {
    private static final String PROGID = "MarvinOLE.Document";

    private boolean usable = true;

    private String emfDatas = null;
    private byte[] emfPictureStream = null;
    private String mrvData = null;
    private String molData = null;

    public boolean isUsable() {
        return usable;
    }

    public String oleFromClipboard() {
        Variant res = null;
        Dispatch dispatch = null;
        String retval = null;
        try {
            dispatch = new Dispatch(PROGID);
            res = Dispatch.call(dispatch, "oleFromClipboard");
            if ((res != null) && !res.isNull()) {
                // Null is returned when the COM call gives nothing or fails.
                retval = res.getString();
            }
        } catch(Throwable t) {
            usable = false;
        } finally {
            if (res != null) {
                res.safeRelease();
                res = null;
            }
            if (dispatch != null) {
               dispatch.safeRelease();
               dispatch = null;
            }
        }
        return retval;
    }

    public void oleToClipboard() {
        Dispatch dispatch = null;
        Variant res = null;
        SafeArray sarr = null;
        try {
            dispatch = new Dispatch(PROGID);
            // A non-null binary stream wins; the EMF text is sent only when no stream was set.
            if (emfPictureStream != null) {
                // The stream is wrapped in a byte SafeArray of the same length, so the COM method
                // receives it as a byte array.
                sarr = new SafeArray(Variant.VariantByte, emfPictureStream.length);
                sarr.fromByteArray(emfPictureStream);
                res = new Variant();
                res.putSafeArray(sarr);
                Dispatch.call(dispatch, "setEMFPictureStream", sarr);
            } else {
                Dispatch.call(dispatch, "setEMFDatas", emfDatas);
            }
            Dispatch.call(dispatch, "setMOLData", molData);
            Dispatch.call(dispatch, "setMrvData", mrvData);
            Dispatch.call(dispatch, "oleToClipboard");
            Dispatch.call(dispatch, "close");
        } catch (Throwable t) {
            usable = false;
        } finally {
            if (sarr != null) {
                sarr.safeRelease();
            }
            if (res != null) {
                res.safeRelease();
            }
            if (dispatch != null) {
               dispatch.safeRelease();
               dispatch = null;
            }
            // These fields are cleared whether or not the transfer succeeded, so the setters must
            // be called again before each oleToClipboard.
            mrvData      = null;
            molData      = null;
            emfDatas     = null;
            emfPictureStream = null;
        }
    }

    public void setEMFDatas(String datas) {
        this.emfDatas = datas;
    }

    public void setEMFPictureStream(byte[] stream) {
        this.emfPictureStream = stream;
    }

    public void setMOLData(String datas) {
        this.molData = datas;
    }

    public void setMrvData(String datas) {
        this.mrvData = datas;
    }
}
