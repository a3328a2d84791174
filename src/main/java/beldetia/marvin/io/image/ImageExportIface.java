package beldetia.marvin.io.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * Image export modules that can also paint onto a caller's graphics.
 */
public interface ImageExportIface {

    /**
     * Returns the size and scale of the image the options would give for the molecule.
     */
    MolImageSize getImageSize(Molecule mol, String opts) throws MolExportException;

    /**
     * Paints the molecule onto the graphics with the given export options.
     */
    void drawMolecule(Graphics2D g, Molecule mol, String opts) throws MolExportException;

    /**
     * Paints the document onto the graphics with the given export options.
     */
    void drawDocument(Graphics2D g, MDocument doc, String opts) throws MolExportException;
}
