package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Properties;

/**
 * Base of the transferables of one molecule format. A subclass sets <code>format</code> (the
 * export format) and <code>flavor</code>, optionally <code>extraFlavor</code>, and exports the
 * molecule for a flavor. With a transfer set, the data of the flavor are read from it instead.
 */
public abstract class BasicTransferable implements MTransferable {

    protected DataFlavor flavor;
    protected DataFlavor extraFlavor;
    protected String format;

    protected Molecule molecule;
    protected Properties properties;
    private Transferable transfer;

    /**
     * Maps the flavors to the native clipboard names of the platform. The default does nothing.
     */
    public void registerNativeNames() {
    }

    /**
     * Returns the data of the flavor, exported from the molecule.
     */
    protected abstract Object export(DataFlavor f) throws IOException;

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return (extraFlavor != null) ? new DataFlavor[] {flavor, extraFlavor} : new DataFlavor[] {flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        return f != null && (f.equals(flavor) || f.equals(extraFlavor));
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(f)) {
            throw new UnsupportedFlavorException(f);
        }
        if (transfer != null) {
            return transfer.getTransferData(f);
        }
        return export(f);
    }

    /**
     * Input is available when the format has an import module.
     */
    @Override
    public boolean isInputAvailable() {
        try {
            return MRecordImporter.createImportMod(format) != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void setTransfer(Transferable transfer) {
        this.transfer = transfer;
    }

    @Override
    public void setProperties(Properties props) {
        properties = props;
    }

    /**
     * Keeps a copy, so later edits of the molecule do not change what was copied.
     */
    @Override
    public void setMolecule(Molecule mol) {
        molecule = mol.cloneMoleculeWithDocument();
    }
}
