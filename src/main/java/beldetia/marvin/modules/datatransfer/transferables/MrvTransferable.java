/*
 * Offers a molecule as MRV text, exported in the "mrv" format under a chemical/x-mrv flavor whose
 * data are an InputStream of UTF-8 bytes; registerNativeNames maps the flavor to the native name
 * chemical/x-mrv and back.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Transfers a molecule as an MRV document, under the chemical/x-mrv type.
 */
public class MrvTransferable extends TextTransferable {

    public MrvTransferable() {
        format = "mrv";
        flavor = new DataFlavor("chemical/x-mrv; class=java.io.InputStream", "MRV");
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "chemical/x-mrv");
        map.addFlavorForUnencodedNative("chemical/x-mrv", flavor);
    }
}
