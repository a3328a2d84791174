/*
 * Puts molecules and strings on the system clipboard through ClipboardHandler and reads them back,
 * checking which form a paste gets. paste turns the current clipboard object into a stream and
 * imports it, closing the importer even on failure. All tests share the one system clipboard, so
 * each writes before it reads. On a headless JVM every test is skipped.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Copy and paste through the system clipboard (run under a display, e.g. Xvfb).
 */
class ClipboardHandlerTest {

    @BeforeAll
    static void needsDisplay() {
        // assumeFalse in BeforeAll skips every test of the class on a headless JVM instead of
        // failing them.
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    private static Molecule paste() throws Exception {
        InputStream in = IOUtil.getInputStreamFromClipboardObject(ClipboardHandler.getObjectFromClipboard());
        MolImporter mi = new MolImporter(in);
        try {
            return mi.read();
        } finally {
            mi.close();
        }
    }

    @Test
    void copiedMoleculeComesBackAsMrvAndAsSmiles() throws Exception {
        Molecule phenol = MolImporter.importMol("Oc1ccccc1");

        // With no format name, the clipboard object is a stream that imports as MRV, while the
        // plain-text view holds the SMILES.
        ClipboardHandler.putMoleculeToClipboard(phenol, new Properties());
        Object data = ClipboardHandler.getObjectFromClipboard();
        assertTrue(data instanceof InputStream, "MRV is pasted before plain text");
        // other applications get the SMILES as plain text
        assertEquals("Oc1ccccc1", ClipboardHandler.getStringFromClipboard());
        Molecule back = paste();
        assertEquals("mrv", back.getInputFormat());
        assertEquals(phenol.getFormula(), back.getFormula());

        // Named 'SMILES', the clipboard object is the string itself, and paste still imports it.
        ClipboardHandler.putMoleculeToClipboard(phenol, new Properties(), "SMILES");
        assertEquals("Oc1ccccc1", ClipboardHandler.getObjectFromClipboard());
        assertEquals(phenol.getFormula(), paste().getFormula());
    }

    @Test
    void oleIsNotAvailableOffWindows() throws Exception {
        assertFalse(ClipboardHandler.getCopyAsTransferableNames().contains(Transferables.getInstance().getOLEId()));
        // The string goes on first, so the check after the OLE put shows that this put left the
        // clipboard as it was.
        ClipboardHandler.putStringToClipboard("CCO");
        ClipboardHandler.putOLEToClipboard(MolImporter.importMol("CCO"), new Properties());
        assertNull(new MarvinOLETransfer().getDataFromClipboard());
        assertEquals("CCO", ClipboardHandler.getObjectFromClipboard());
    }

    @Test
    void copyAsOffersOnlyWhatCanBeMade() throws Exception {
        Molecule phenol = MolImporter.importMol("Oc1ccccc1");
        for (String name : ClipboardHandler.getCopyAsTransferableNames()) {
            ClipboardHandler.putMoleculeToClipboard(phenol, new Properties(), name);
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            // Every offered name must yield data in its first flavour, so the list may hold only
            // formats that can be produced here.
            assertNotNull(t.getTransferData(t.getTransferDataFlavors()[0]), name);
        }
    }
}
