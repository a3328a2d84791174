/*
 * Offers a molecule as an MDL molfile: the exporter's "mol" text, given by the text export as an
 * InputStream of UTF-8 bytes under the chemical/x-mdl-molfile flavor; registerNativeNames ties
 * that flavor and the native name both ways.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Transfers a molecule as an MDL molfile, under the chemical/x-mdl-molfile type.
 */
public class MolfileTransferable extends TextTransferable {

    public MolfileTransferable() {
        format = "mol";
        flavor = new DataFlavor("chemical/x-mdl-molfile; class=java.io.InputStream", "MDL Molfile");
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "chemical/x-mdl-molfile");
        map.addFlavorForUnencodedNative("chemical/x-mdl-molfile", flavor);
    }
}
