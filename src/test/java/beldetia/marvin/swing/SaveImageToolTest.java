/*
 * Exercises the image saving path. The tool prepares blank images of a requested size and
 * background, and a molecule is drawn onto the first one. Export2dImage then writes them through
 * an export module chosen by format name. Each written file is read back with ImageIO to check its
 * size and that dark bond pixels survive encoding.
 */
package beldetia.marvin.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.swing.modules.Export2dImage;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaveImageToolTest {

    @TempDir
    Path dir;

    /** Draws a molecule on the first image the tool prepares, as a panel does. */
    static Object[] drawnImages(SaveImageTool tool) throws Exception {
        Molecule mol = MolImporter.importMol("c1ccccc1O");
        // The 200 by 150 size asked for here is what the read-back checks expect; the whole array
        // is returned because the save call takes all the images.
        Object[] images = tool.createInitialImages(new Dimension(200, 150), Color.WHITE, 1.0, 1);
        Graphics2D g = ((BufferedImage) images[0]).createGraphics();
        new ImageExport().drawMolecule(g, mol, "w200,h150");
        g.dispose();
        return images;
    }

    @Test
    void savedPngAndJpegReadBack() throws Exception {
        SaveImageTool tool = new SaveImageTool(null, null, null);
        Object[] images = drawnImages(tool);
        for (String format : new String[] {"png", "jpeg"}) {
            File f = dir.resolve("mol." + format).toFile();
            ImageExport module = (ImageExport) MFileFormatUtil.createExportModule(format);
            // The same drawn images are saved once per format, each through its own export module
            // and file.
            new Export2dImage().doSaveImage(images, module, format, tool, f.getPath());
            BufferedImage back = ImageIO.read(f);
            assertEquals(200, back.getWidth());
            assertEquals(150, back.getHeight());
            int dark = 0;
            for (int y = 0; y < 150; y++) {
                for (int x = 0; x < 200; x++) {
                    // Counting pixels whose blue value is under 100, instead of comparing exact
                    // colours, keeps the check valid for JPEG's lossy output; more than 50 of them
                    // means the bonds were drawn.
                    if ((back.getRGB(x, y) & 0xff) < 100) {
                        dark++;
                    }
                }
            }
            assertTrue(dark > 50, format + " shows the bonds");
        }
    }

    @Test
    void initialImagesAreOutlinedInTheBackgroundColour() {
        // The last argument is the number of images: asking for 2 gives two, and the corner pixel
        // of the second shows it already holds the background colour.
        Object[] images = new SaveImageTool(null, null, null).createInitialImages(new Dimension(20, 10), Color.RED, 1.0, 2);
        assertEquals(2, images.length);
        assertEquals(Color.RED.getRGB(), ((BufferedImage) images[1]).getRGB(0, 0));
    }

    @Test
    void imageFilterNeedsTheDotOfTheExtension() {
        // Matching ignores case, as the upper-case name passes, but the extension must follow a
        // dot, so a bare suffix fails.
        ImageFileFilter png = new ImageFileFilter("png");
        assertTrue(png.accept(new File("mol.PNG")));
        assertFalse(png.accept(new File("molpng")));
    }
}
