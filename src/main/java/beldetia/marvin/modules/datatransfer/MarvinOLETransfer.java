package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolExporter;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.io.IOException;
import java.util.Properties;

/**
 * Moves a molecule through the Windows clipboard as an OLE document of the OLE server (MRV and
 * MOL data with an EMF picture). Where OLE is not available (off Windows, or without the server)
 * the document reads nothing and cannot be put on the clipboard.
 */
public class MarvinOLETransfer {

    private final OLEDocument document;

    /**
     * Connects to the OLE document of the server.
     */
    public MarvinOLETransfer() throws IOException {
        document = Jacob.getInstance().getOLEDocument();
    }

    /**
     * Prepares the OLE document of a molecule; the properties are the picture's export options.
     */
    public MarvinOLETransfer(Molecule mol, Properties props) throws IOException {
        this();
        String mrv = MolExporter.exportToFormat(mol, "mrv");
        document.setMrvData(mrv);
        document.setMOLData(MolExporter.exportToFormat(mol, "mol"));
        document.setEMFPictureStream(ImageExportUtil.createEMF(mrv,
                ImageExportUtil.createImageExporterParameter(props, "emf", mol.getDocument())));
    }

    /**
     * Puts the document on the clipboard.
     *
     * @throws IllegalStateException if OLE is not available
     */
    public void putToClipboard() {
        if (!document.isUsable()) {
            throw new IllegalStateException("OLE is not available");
        }
        document.oleToClipboard();
    }

    /**
     * Returns the MRV document of the OLE object on the clipboard, or null if there is none or
     * OLE is not available.
     */
    public Object getDataFromClipboard() {
        return document.isUsable() ? document.oleFromClipboard() : null;
    }

    /**
     * Releases the OLE library.
     */
    public static void removeOLEReference() {
        OLELibInfo info = Jacob.getInstance().getOLELibInfo();
        if (info != null) {
            info.release();
        }
    }
}
