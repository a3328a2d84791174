package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.ImageExportIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Util class for drawing molecules to Graphics.
 */
public class MPainterUtil {

    /**
     * Paints the molecule on the given Graphics.
     * @param m molecule to paint
     * @param g Graphics
     * @param format image format
     */
    public static void draw(final Molecule m, final Graphics g, final String format) {
        // The format is prefixed, so "png" becomes "image:png".
        final  String exportFormat = "image:"+format;
        MolExportModule module = null;
        try {
            module = MFileFormatUtil.createExportModule(exportFormat);
            // The module is created before the molecule is checked, so a bad format fails even
            // when m is null. A null module or molecule draws nothing.
            if (module == null || m == null) {
                return;
            }
            // g must really be a Graphics2D or the cast throws. A module that is not an image
            // exporter draws nothing.
            if (module instanceof ImageExportIface ) {
                ((ImageExportIface) module).drawMolecule((Graphics2D)g, m, exportFormat);
            }
        } catch (MolExportException ex) {
            // Export errors are only printed to standard error, never thrown.
            System.err.println(ex.toString());
        }
    }

    /**
     * Paints the MDocument on the given Graphics.
     * @param doc document to paint
     * @param g Graphics
     * @param format image format
     */
    public static void draw(final MDocument doc, final Graphics g, final String format) {
        final  String exportFormat = "image:"+format;
        MolExportModule module = null;
        try {
            module = MFileFormatUtil.createExportModule(exportFormat);
            // As for molecules: the module is created first, and a null module or document draws
            // nothing.
            if (module == null || doc == null) {
                return;
            }
            if (module instanceof ImageExportIface ) {
                ((ImageExportIface) module).drawDocument((Graphics2D)g, doc, exportFormat);
            }
        } catch (MolExportException ex) {
            System.err.println(ex.toString());
        }
    }

}
