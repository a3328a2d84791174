/*
 * Combines several transferables into one, so a single transfer can offer many formats. Its
 * flavors are those of all parts, and a request for data goes to the first part, in add order,
 * that supports the flavor. The molecule, properties and transfer target are pushed to every part
 * that is an MTransferable, and input counts as available when any such part says so. The setters
 * reach only the parts added before they are called.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A transferable made of several others. It offers the flavors of all of them; the data of a
 * flavor come from the first one that supports it. The molecule, properties and transfer are
 * handed to the parts that are {@link MTransferable}s.
 */
public class CompositeTransferable implements MTransferable {

    /**
     * Kept in add order; this order decides which part answers a flavor that several parts offer.
     */
    private final List<Transferable> parts = new ArrayList<Transferable>();

    /**
     * Adds a part; null (an empty clipboard) is left out.
     */
    public void add(Transferable t) {
        if (t != null) {
            parts.add(t);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A LinkedHashSet keeps the first-seen order of parts and flavors and drops a flavor that
        // a later part offers again.
        Set<DataFlavor> flavors = new LinkedHashSet<DataFlavor>();
        for (Transferable t : parts) {
            for (DataFlavor f : t.getTransferDataFlavors()) {
                flavors.add(f);
            }
        }
        return flavors.toArray(new DataFlavor[flavors.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (Transferable t : parts) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        for (Transferable t : parts) {
            if (t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        // Reached when no part supports the flavor, including when no part was added.
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public boolean isInputAvailable() {
        for (Transferable t : parts) {
            if (t instanceof MTransferable && ((MTransferable) t).isInputAvailable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTransfer(Transferable transfer) {
        for (Transferable t : parts) {
            if (t instanceof MTransferable) {
                ((MTransferable) t).setTransfer(transfer);
            }
        }
    }

    @Override
    public void setProperties(Properties props) {
        for (Transferable t : parts) {
            if (t instanceof MTransferable) {
                ((MTransferable) t).setProperties(props);
            }
        }
    }

    @Override
    public void setMolecule(Molecule mol) {
        for (Transferable t : parts) {
            if (t instanceof MTransferable) {
                ((MTransferable) t).setMolecule(mol);
            }
        }
    }
}
