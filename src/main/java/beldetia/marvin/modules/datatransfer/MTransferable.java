package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * A transferable of one clipboard format. On output it carries a molecule, which it exports when
 * its data are asked for; on input it reads the data of another transferable.
 */
public interface MTransferable extends Transferable {

    /**
     * Tells whether this transferable can bring data of its format in from the clipboard.
     */
    boolean isInputAvailable();

    /**
     * Sets the transferable (the clipboard contents) that the data are read from.
     */
    void setTransfer(Transferable transfer);

    /**
     * Sets the export options (image exporter style keys such as "width" or "imageScale").
     */
    void setProperties(Properties props);

    /**
     * Sets the molecule to put on the clipboard.
     */
    void setMolecule(Molecule mol);
}
