/*
 * Exports a test molecule and a drawing document to images through MolExporter and MPainterUtil,
 * and checks pixel counts rather than exact pictures. The molfile is assembled from lines built by
 * atom, and molecule imports a fresh copy for each use, so changes stay local. export converts a
 * molecule or document and writes each picture to a file. ink, dominated and differ measure the
 * results: pixels off the background, strongly red or blue pixels, and whether two images differ
 * anywhere. Options after 'image:' or a bitmap format set size, background, transparency, scale
 * cap and atom numbers.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MPainterUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Molecules and documents exported as images, as a program using the library gets them; each
 * image is also saved as /tmp/render-export-*.png for a look.
 */
class ImageExportTest {

    /**
     * A benzene ring (aromatic bonds) with a C(=O)NH3+ group, a nitrile, a wedged methyl, an O-
     * and a COOH abbreviation (a superatom S-group).
     */
    private static final String MOLFILE = "render test\n  test    01011200002D\n\n"
            + " 16 16  0  0  0  0            999 V2000\n"
            + atom(0, 1.4, "C") + atom(1.2124, 0.7, "C") + atom(1.2124, -0.7, "C")
            + atom(0, -1.4, "C") + atom(-1.2124, -0.7, "C") + atom(-1.2124, 0.7, "C")
            + atom(2.4249, 1.4, "C") + atom(2.4249, 2.8, "O") + atom(3.6373, 0.7, "N")
            + atom(2.4249, -1.4, "C") + atom(3.6373, -2.1, "N") + atom(0, -2.8, "C")
            + atom(-2.4249, -1.4, "O") + atom(-2.4249, 1.4, "C") + atom(-2.4249, 2.8, "O")
            + atom(-3.6373, 0.7, "O")
            + "  1  2  4  0\n  2  3  4  0\n  3  4  4  0\n  4  5  4  0\n  5  6  4  0\n  6  1  4  0\n"
            + "  2  7  1  0\n  7  8  2  0\n  7  9  1  0\n  3 10  1  0\n 10 11  3  0\n  4 12  1  1\n"
            + "  5 13  1  0\n  6 14  1  0\n 14 15  2  0\n 14 16  1  0\n"
            + "M  CHG  2   9   1  13  -1\n"
            + "M  STY  1   1 SUP\n"
            + "M  SAL   1  3  14  15  16\n"
            + "M  SBL   1  1  14\n"
            + "M  SMT   1 COOH\n"
            + "M  END\n";

    /**
     * Builds one V2000 atom line: three %10.4f coordinates with z always 0, a space, the symbol
     * left-justified in three columns, then zero fields; (0, 1.4, "C") starts '    0.0000
     * 1.4000    0.0000 C  '.
     */
    private static String atom(double x, double y, String symbol) {
        return String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", x, y, 0.0, symbol);
    }

    private static Molecule molecule() throws IOException {
        return MolImporter.importMol(MOLFILE);
    }

    private static BufferedImage export(Object doc, String fmt, String name) throws IOException {
        // Documents take the MDocument overload; anything else is cast to Molecule, so another
        // type fails with ClassCastException.
        Object o = doc instanceof MDocument
                ? MolExporter.exportToObject((MDocument) doc, fmt)
                : MolExporter.exportToObject((Molecule) doc, fmt);
        // The message shows what came back if it is not a BufferedImage.
        assertTrue(o instanceof BufferedImage, String.valueOf(o));
        BufferedImage image = (BufferedImage) o;
        // The PNG is written before any check on its content, so failing images can still be
        // inspected.
        ImageIO.write(image, "png", new File("/tmp/render-export-" + name + ".png"));
        return image;
    }

    /** Pixels whose colour differs from the one in the top left corner. */
    private static int ink(BufferedImage image) {
        // Compares exact ARGB values, so antialiased edge pixels count as ink too.
        int bg = image.getRGB(0, 0);
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != bg) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Pixels in which one channel (0 red, 2 blue) is at least 80 above both others. */
    private static int dominated(BufferedImage image, int channel) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Splits the pixel into red, green and blue, ignoring alpha.
                int[] c = {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
                // The other channels are the next two modulo 3; for blue (2) they are 0 and 1, so
                // (40, 60, 200) counts, as 200 is at least 60 + 80 and 40 + 80.
                if (c[channel] >= c[(channel + 1) % 3] + 80 && c[channel] >= c[(channel + 2) % 3] + 80) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean differ(BufferedImage a, BufferedImage b) {
        // Loops over a's size only, so b must be at least as large; it returns at the first
        // differing pixel.
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void moleculeExportsToAnImageShowingTheStructure() throws IOException {
        BufferedImage image = export(molecule(), "image:w400,h300", "molecule");
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        assertEquals(Color.WHITE.getRGB(), image.getRGB(0, 0));
        int ink = ink(image);
        // Between 2000 pixels and a quarter of the 120000 in 400 by 300, that is 30000: enough to
        // be a drawing, too little to be a filled area.
        assertTrue(ink > 2000 && ink < 400 * 300 / 4, "ink " + ink);
        // element colours: the O labels red, the N labels blue
        assertTrue(dominated(image, 0) > 20, "red");
        assertTrue(dominated(image, 2) > 20, "blue");

        // the charges are drawn: the same molecule without them looks different
        Molecule uncharged = molecule();
        // Atoms 8 and 12 are the N and O given charges by the CHG line, which counts from 1 (9 and
        // 13).
        uncharged.getAtom(8).setCharge(0);
        uncharged.getAtom(12).setCharge(0);
        assertTrue(differ(image, export(uncharged, "image:w400,h300", "uncharged")));
    }

    @Test
    void bitmapFormatsOfTheSaveImageChooserExportToTheBytesOfTheirFiles() throws IOException {
        // Each format is written to bytes and decoded again by ImageIO, which shows the bytes form
        // a readable file of the requested size.
        for (String fmt : new String[] {"png", "jpeg", "msbmp", "tiff"}) {
            byte[] bytes = MolExporter.exportToBinFormat(molecule(), fmt + ":w200,h150,transbg");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            assertEquals(200, image.getWidth(), fmt);
            assertEquals(150, image.getHeight(), fmt);
            assertTrue(ink(image) > 500, fmt);
        }
    }

    @Test
    void documentWithArrowTextAndRectangleExportsToAnImage() throws IOException {
        Molecule mol = molecule();
        MDocument doc = new MDocument(mol);
        // The molecule spans about -3.64 to 3.64 in x and -2.8 to 2.8 in y; arrow and text sit to
        // its right between x 5 and 9, and the rectangle from x -5 to 10.5 and y 4 to -4 encloses
        // everything.
        doc.addObject(new MRArrow(new MPoint(5, 0, 0), new MPoint(9, 0, 0)));
        MTextBox text = new MTextBox();
        text.setCorners(new MPoint(5, 2.5, 0), new MPoint(9, 1, 0));
        text.setText("heat");
        doc.addObject(text);
        doc.addObject(new MRectangle(new MPoint(-5, 4, 0), new MPoint(10.5, -4, 0), null, null));

        BufferedImage image = export(doc, "image:w400,h300", "document");
        // the document takes more room: the molecule alone is drawn larger
        assertTrue(differ(image, export(molecule(), "image:w400,h300", "document-molecule")));
        // the rectangle frames everything: some ink on the row through the image's middle near
        // both sides
        int y = image.getHeight() / 2;
        int bg = image.getRGB(0, 0);
        boolean left = false;
        boolean right = false;
        // Looks at the 60 pixels at each end of the middle row; each side needs one pixel that is
        // not background.
        for (int x = 0; x < 60; x++) {
            left |= image.getRGB(x, y) != bg;
            right |= image.getRGB(image.getWidth() - 1 - x, y) != bg;
        }
        assertTrue(left && right, "rectangle sides");
    }

    @Test
    void backgroundTransparencyAndAtomNumberOptionsTakeEffect() throws IOException {
        Molecule mol = molecule();
        BufferedImage yellow = export(mol, "image:w200,h150,#ffff00", "yellow");
        // Fully opaque yellow in ARGB.
        assertEquals(0xFFFFFF00, yellow.getRGB(0, 0));

        BufferedImage clear = export(mol, "image:w200,h150,transbg", "transparent");
        // With transbg the corner pixel has alpha 0, while ink still finds the drawing against it.
        assertEquals(0, clear.getRGB(0, 0) >>> 24);
        assertTrue(ink(clear) > 500);

        // maxscale keeps both at one scale, though the numbers need more room
        BufferedImage plain = export(mol, "image:w400,h300,maxscale40", "plain");
        BufferedImage numbered = export(mol, "image:w400,h300,maxscale40,anum", "numbered");
        // At least 100 more pixels must come from the atom numbers alone.
        assertTrue(ink(numbered) > ink(plain) + 100, ink(numbered) + " vs " + ink(plain));
    }

    @Test
    void painterUtilDrawsOntoTheCallersGraphics() throws IOException {
        // The image is filled white first, so ink counts against that white corner.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        // The options come without the 'image:' prefix here.
        MPainterUtil.draw(molecule(), g, "w400,h300");
        g.dispose();
        ImageIO.write(image, "png", new File("/tmp/render-export-painterutil.png"));
        assertTrue(ink(image) > 2000, "ink " + ink(image));
    }

    @Test
    void compressionOptionsAreAcceptedAndColoursTakeOnlyHexDigits() throws Exception {
        ImageExport ie = new ImageExport();
        // The fields are read directly: compressionLevel_50 is stored as 50 in qualityValue.
        ie.open("image:w100,compressionEnabled,compressionLevel_50");
        assertTrue(ie.compressionEnabled);
        assertEquals(50, ie.qualityValue);

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ImageExport().open("image:#12345G"));
        // The expected message quotes '#12345', the part before the non-hex G.
        assertTrue(e.getMessage().contains("Invalid color specification \"#12345\""), e.getMessage());
    }
}
