/*
 * Offers the molecule's name, exported in the "name" format, as UTF-8 plain text in an InputStream
 * and under a second chemical/x-iupac-name flavor; only that second flavor is mapped, both ways,
 * to the native name IUPACName.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Transfers the IUPAC name of a molecule as plain text and under the chemical/x-iupac-name type.
 */
public class NameTransferable extends TextTransferable {

    public NameTransferable() {
        format = "name";
        // The try is needed because the one-argument DataFlavor constructor declares
        // ClassNotFoundException.
        try {
            flavor = new DataFlavor("text/plain; charset=UTF-8; class=java.io.InputStream", "Plain Text");
            extraFlavor = new DataFlavor("chemical/x-iupac-name");
        } catch (ClassNotFoundException ex) {
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "IUPACName");
        map.addFlavorForUnencodedNative("IUPACName", extraFlavor);
    }
}
