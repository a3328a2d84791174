package beldetia.marvin.modules.win.ole;

/**
 * An OLE document: the data are set, then put on the clipboard; or a document is read from it.
 */
public interface OLEDocument {

    boolean isUsable();

    String oleFromClipboard();

    void oleToClipboard();

    void setEMFDatas(String datas);

    void setEMFPictureStream(byte[] stream);

    void setMOLData(String datas);

    void setMrvData(String datas);
}
