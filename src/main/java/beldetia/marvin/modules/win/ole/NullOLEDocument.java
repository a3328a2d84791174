package beldetia.marvin.modules.win.ole;

/**
 * OLE document used where OLE is not available. It is never usable, reads nothing from the
 * clipboard and puts nothing on it.
 */
public class NullOLEDocument implements OLEDocument {

    public boolean isUsable() {
        return false;
    }

    public String oleFromClipboard() {
        return null;
    }

    public void oleToClipboard() {
    }

    public void setEMFDatas(String datas) {
    }

    public void setEMFPictureStream(byte[] stream) {
    }

    public void setMOLData(String datas) {
    }

    public void setMrvData(String datas) {
    }
}
