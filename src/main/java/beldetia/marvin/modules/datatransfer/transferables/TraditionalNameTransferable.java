/*
 * Describes name data sent as plain text. It uses a UTF-8 text stream flavor shown as "Plain
 * Text", plus an extra chemical/x-iupac-name flavor. Only the extra flavor is mapped to the native
 * name "MolName".
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TraditionalNameTransferable extends NameTransferable 
{

	public TraditionalNameTransferable() {
		format = "name:t";
		try {
			// A ClassNotFoundException from either constructor is ignored. Format is assigned
			// before the try block, so it is set either way.
			flavor = new DataFlavor("text/plain; charset=UTF-8; class=java.io.InputStream", "Plain Text");
			extraFlavor = new DataFlavor("chemical/x-iupac-name");
		} catch(ClassNotFoundException ex) {}
	}

	@Override
	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		// The plain text flavor gets no mapping here; only extraFlavor is linked, both ways, to
		// "MolName".
		map.addUnencodedNativeForFlavor(extraFlavor, "MolName");
		map.addFlavorForUnencodedNative("MolName", extraFlavor);
	}

}
