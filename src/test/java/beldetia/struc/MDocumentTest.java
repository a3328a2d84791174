/*
 * Builds documents around a two-carbon molecule plus graphics objects and checks that cloning,
 * Java serialization and transformation carry every object along. The object count includes the
 * main molecule at index 0, so added objects follow from index 1 in insertion order. A sticky
 * midpoint ties one polyline's start to another's middle, which shows whether a copy keeps such
 * links inside itself. The last test fuses one document's set colouring into another.
 */
package beldetia.struc;

import beldetia.formats.MolImporter;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A document holding a molecule and graphics objects, and the colour sets of documents.
 */
class MDocumentTest {

    /**
     * Two carbons 1.54 apart with one single bond; each test builds fresh ones so documents never
     * share atoms.
     */
    private static Molecule ethane() {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(new MolBond(c1, c2, 1));
        return mol;
    }

    /**
     * Round-trips through an in-memory object stream, so the result is a new graph built only from
     * the serialized bytes.
     */
    private static MDocument serialized(MDocument doc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(doc);
        out.close();
        return (MDocument) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void documentWithGraphicsIsClonedSerializedAndTransformed() throws Exception {
        Molecule mol = ethane();
        MDocument doc = new MDocument(mol);
        MRArrow arrow = new MRArrow(new MPoint(3, 0, 0), new MPoint(6, 0, 0));
        // Given corners (-1, 1) and (2.5, -1); the copy's point 1 is expected at (2.5, 1), taking
        // the x of one corner and the y of the other.
        MRectangle frame = new MRectangle(new MPoint(-1, 1, 0), new MPoint(2.5, -1, 0), null, null);
        frame.setBackground(Color.YELLOW);
        MTextBox plus = new MTextBox();
        plus.addString("+");
        MPolyline line = new MPolyline(new MPoint(0, 2, 0), new MPoint(4, 2, 0));
        // a line from the middle of the other one
        MPolyline link = new MPolyline(new MMidPoint.Sticky(line, 0), new MPoint(2, 5, 0));
        doc.addObject(arrow);
        doc.addObject(frame);
        doc.addObject(plus);
        doc.addObject(line);
        doc.addObject(link);
        // Five added objects plus the main molecule make six.
        assertEquals(6, doc.getObjectCount());

        MDocument copy = doc.cloneDocument();
        assertEquals(6, copy.getObjectCount());
        MRectangle frame2 = (MRectangle) copy.getObject(2);
        assertNotSame(frame, frame2);
        assertEquals(Color.YELLOW, frame2.getBackground());
        assertEquals(new DPoint3(2.5, 1, 0), frame2.getPoint(1).getLocation());
        assertEquals("+", ((MTextBox) copy.getObject(3)).getText());
        // the copied link starts at the middle of the copied line, not of the original
        MPolyline line2 = (MPolyline) copy.getObject(4);
        MPolyline link2 = (MPolyline) copy.getObject(5);
        // Moving the copied line's end from (4, 2) to (8, 2) shifts its middle from (2, 2) to (4,
        // 2); the copied link follows it, while the original link stays at the original middle.
        line2.getPoint(1).setLocation(new DPoint3(8, 2, 0));
        assertEquals(new DPoint3(4, 2, 0), link2.getPoint(0).getLocation());
        assertEquals(new DPoint3(2, 2, 0), link.getPoint(0).getLocation());
        // The copy's molecule must point back to the copy, not to the source document.
        assertSame(copy, copy.getMainMoleculeGraph().getDocument());

        MDocument back = serialized(doc);
        assertEquals(6, back.getObjectCount());
        assertEquals(2, back.getMainMoleculeGraph().getAtomCount());
        MRArrow arrow2 = (MRArrow) back.getObject(1);
        assertTrue(arrow2.isArrow());
        assertEquals(new DPoint3(6, 0, 0), arrow2.getPoint(1).getLocation());
        assertEquals("+", ((MTextBox) back.getObject(3)).getText());

        CTransform3D shift = new CTransform3D();
        shift.setTranslation(1, 1, 0);
        // A (1, 1, 0) shift moves the arrow tail from (3, 0) to (4, 1) and atom 0 to x = 1, and
        // the link start, the middle of the line at (2, 2), moves to (3, 3).
        doc.transform(shift);
        assertEquals(new DPoint3(4, 1, 0), arrow.getPoint(0).getLocation());
        assertEquals(1, mol.getAtom(0).getX(), 1e-9);
        assertEquals(new DPoint3(3, 3, 0), link.getPoint(0).getLocation());
    }

    @Test
    void electronFlowAndLargeMoleculePropertySurviveSerialization() throws Exception {
        Molecule mol = ethane();
        MDocument doc = new MDocument(mol);
        MEFlow flow = new MEFlow(new MPoint(0, 1, 0), new MPoint(1, 1, 0), MEFlow.E_SINK);
        flow.setBaseElectronContainerIndex(3);
        flow.setBaseElectronIndexInContainer(1);
        doc.addObject(flow);
        // the MRV text of this molecule is longer than 64 KB
        StringBuilder smiles = new StringBuilder();
        // 400 repeats of C(CO) give 1200 atoms, the count checked after reading back.
        for (int i = 0; i < 400; i++) {
            smiles.append("C(CO)");
        }
        mol.properties().set("big", new MMoleculeProp(MolImporter.importMol(smiles.toString())));
        // A small molecule property sits beside the big one, so both sizes are read back from the
        // same stream.
        mol.properties().set("small", new MMoleculeProp(ethane()));

        MDocument back = serialized(doc);
        MEFlow flow2 = (MEFlow) back.getObject(1);
        assertEquals(3, flow2.getBaseElectronContainerIndex());
        assertEquals(1, flow2.getBaseElectronIndexInContainer());
        Molecule mol2 = (Molecule) back.getMainMoleculeGraph();
        assertEquals(1200, ((MMoleculeProp) mol2.properties().get("big")).getMolecule().getAtomCount());
        assertEquals(2, ((MMoleculeProp) mol2.properties().get("small")).getMolecule().getAtomCount());
    }

    @Test
    void fusedColorlessSetStaysColorless() {
        Molecule srcMol = ethane();
        MDocument src = new MDocument(srcMol);
        // Set 1 is made colourless for atoms and for bonds in the source, and atom 0 and bond 0
        // are put into it.
        src.setAtomSetColorMode(1, MDocument.SETCOLOR_COLORLESS);
        srcMol.getAtom(0).setSetSeq(1);
        src.setBondSetColorMode(1, MDocument.SETCOLOR_COLORLESS);
        srcMol.getBond(0).setSetSeq(1);
        MDocument tgt = new MDocument(ethane());

        MDocumentUtil.fuseColoring(tgt, src);

        // Set numbers are read from the source atom and bond after fusing rather than assumed to
        // be 1.
        int a = srcMol.getAtom(0).getSetSeq();
        assertEquals(MDocument.SETCOLOR_COLORLESS, tgt.getAtomSetColorMode(a));
        assertNull(tgt.getAtomSetColor(a));
        int b = srcMol.getBond(0).getSetSeq();
        assertEquals(MDocument.SETCOLOR_COLORLESS, tgt.getBondSetColorMode(b));
        assertNull(tgt.getBondSetColor(b));
    }
}
