/*
 * Describes TIFF image clipboard data. The constructor sets an image/tiff data flavor and the
 * format "tiff", and registerNativeNames maps that flavor to and from the native clipboard name
 * "TIFF".
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TiffTransferable extends ImageTransferable 
{

    public TiffTransferable() {
		try {
			flavor = new DataFlavor("image/tiff");
		} catch(ClassNotFoundException ex) {
			// If the flavor cannot be created, the exception is logged and construction continues,
			// so format is still set below.
			MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", ex);
		}
        format = "tiff";
    }

	@Override
	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		// The mapping is registered in both directions, so the default flavor map can translate
		// this flavor to the native name and back.
		map.addUnencodedNativeForFlavor(flavor, "TIFF");
		map.addFlavorForUnencodedNative("TIFF", flavor);    
	}
	
}
