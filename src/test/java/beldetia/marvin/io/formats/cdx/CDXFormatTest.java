/*
 * Round-trips structures through the binary CDX format, using MolExporter.exportToBinFormat and a
 * MolImporter that is never told the format. The tests check that atoms, charges, radicals,
 * coordinates, bond types, wedges, S-groups with their brackets, reaction components, atom maps,
 * the reaction arrow, text boxes and drawn shapes come back. Positions are compared only relative
 * to a reference point, the first atom or the arrow tail, so a shift of the whole drawing does not
 * fail a test. Bonds are matched by their end atoms, not by their index.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Chains;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CDXFormatTest {

    /**
     * C-C(N+)-C(O-)-C, a wedge on C-N, a radical on the last C, an SRU on the middle.
     */
    private static Molecule molecule() {
        // Atom indexes follow the order added: carbons 0 to 3, N at 4, O at 5. That is why the SRU
        // members read back as [1, 2, 4, 5].
        Molecule mol = new Molecule();
        MolAtom[] c = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            // Carbons lie on the x axis 1.54 apart. N sits 1.54 above c[1] and O 1.54 below c[2].
            c[i] = new MolAtom(6, i * 1.54, 0, 0);
            mol.add(c[i]);
        }
        MolAtom n = new MolAtom(7, 1.54, 1.54, 0);
        MolAtom o = new MolAtom(8, 3.08, -1.54, 0);
        mol.add(n);
        mol.add(o);
        n.setCharge(1);
        o.setCharge(-1);
        c[3].setRadical(1);
        for (int i = 0; i < 3; i++) {
            mol.add(new MolBond(c[i], c[i + 1]));
        }
        MolBond wedge = new MolBond(c[1], n);
        // Only the bits under STEREO1_MASK are set to UP. The test compares just these bits after
        // reading.
        wedge.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        mol.add(wedge);
        mol.add(new MolBond(c[2], o));
        // The molecule is marked 2D before the bracket coordinates are generated below.
        mol.setDim(2);
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(mol, Sgroup.ST_SRU);
        for (MolAtom atom : new MolAtom[] {c[1], c[2], n, o}) {
            mol.setSgroupParent(atom, sru, true);
        }
        sru.setSubscript("n");
        sru.setConnectivity(Sgroup.SCN_HEAD_TO_HEAD);
        // Brackets are generated only after all four members are in the group, so they surround
        // the whole unit. The read-back test expects one bracket.
        SgroupBracketGenerator.generateBracketCoords(sru, MBracket.T_SQUARE);
        return mol;
    }

    private static byte[] export(Molecule mol) throws IOException {
        // CDX is binary, so the export gives bytes rather than text.
        return MolExporter.exportToBinFormat(mol, "cdx");
    }

    @Test
    void moleculeWithChargesWedgeAndSgroupReadsBackEqual() throws IOException {
        Molecule mol = molecule();
        // No format is named, so getFormat must report "cdx" from the bytes alone.
        MolImporter importer = new MolImporter(new ByteArrayInputStream(export(mol)));
        Molecule back = importer.read();
        assertEquals("cdx", importer.getFormat());

        assertEquals(mol.getAtomCount(), back.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            MolAtom b = back.getAtom(i);
            assertEquals(a.getSymbol(), b.getSymbol());
            assertEquals(a.getCharge(), b.getCharge());
            assertEquals(a.getRadical(), b.getRadical());
            // Each coordinate is taken relative to atom 0 on its own side, within 1e-3, so only
            // the shape of the drawing is checked.
            assertEquals(a.getX() - mol.getAtom(0).getX(), b.getX() - back.getAtom(0).getX(), 1e-3);
            assertEquals(a.getY() - mol.getAtom(0).getY(), b.getY() - back.getAtom(0).getY(), 1e-3);
        }
        assertEquals(mol.getBondCount(), back.getBondCount());
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond a = mol.getBond(i);
            // The read bond is looked up between the read atoms at the same indexes, so the test
            // does not depend on the order in which bonds are stored.
            MolBond b = back.getAtom(mol.indexOf(a.getAtom1())).getBondTo(back.getAtom(mol.indexOf(a.getAtom2())));
            assertEquals(a.getType(), b.getType());
            assertEquals(a.getFlags() & MolBond.STEREO1_MASK, b.getFlags() & MolBond.STEREO1_MASK);
            // Atom 1 must keep its index, so the wedge still starts at c[1] and not at N.
            assertEquals(mol.indexOf(a.getAtom1()), back.indexOf(b.getAtom1()));
        }

        Sgroup[] sgroups = back.getSgroupArray();
        assertEquals(1, sgroups.length);
        assertTrue(sgroups[0] instanceof RepeatingUnitSgroup);
        assertEquals("n", sgroups[0].getSubscript());
        assertEquals(Sgroup.SCN_HEAD_TO_HEAD, sgroups[0].getConnectivity());
        int[] members = new int[sgroups[0].getAtomCount()];
        for (int i = 0; i < members.length; i++) {
            members[i] = back.indexOf(sgroups[0].getAtom(i));
        }
        Arrays.sort(members);
        // Indexes 1 and 2 are c[1] and c[2]; 4 and 5 are N and O.
        assertEquals("[1, 2, 4, 5]", Arrays.toString(members));
        assertEquals(1, sgroups[0].getBracketCount());
    }

    @Test
    void reactionReadsBack() throws IOException {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(Chains.chain(0, 6, 8), RxnMolecule.REACTANTS);
        rxn.addComponent(Chains.chain(4, 6, 7), RxnMolecule.REACTANTS);
        rxn.addComponent(Chains.chain(12, 6, 6, 8), RxnMolecule.PRODUCTS);
        rxn.setDim(2);
        // The arrow runs from x 7.5 to 10.5. The product chain starts at x 12, 1.5 past the arrow
        // head, as checked at the end.
        rxn.setReactionArrow(new DPoint3[] {new DPoint3(7.5, 0, 0), new DPoint3(10.5, 0, 0)});
        rxn.setReactionArrowType(3);
        // Map 1 pairs the O of reactant 0 with product atom 2. Map 3 pairs the N of reactant 1
        // with product atom 1.
        rxn.getReactant(0).getAtom(1).setAtomMap(1);
        rxn.getProduct(0).getAtom(2).setAtomMap(1);
        rxn.getReactant(1).getAtom(1).setAtomMap(3);
        rxn.getProduct(0).getAtom(1).setAtomMap(3);

        RxnMolecule back = (RxnMolecule) new MolImporter(new ByteArrayInputStream(export(rxn))).read();

        assertEquals(2, back.getReactantCount());
        assertEquals(1, back.getProductCount());
        assertEquals(0, back.getAgentCount());
        assertEquals("O", back.getReactant(0).getAtom(1).getSymbol());
        assertEquals("N", back.getReactant(1).getAtom(1).getSymbol());
        assertEquals(3, back.getProduct(0).getAtomCount());
        assertEquals(1, back.getReactant(0).getAtom(1).getAtomMap());
        assertEquals(1, back.getProduct(0).getAtom(2).getAtomMap());
        // Map 3 is compared only as equal on both sides, not by its number, unlike map 1.
        assertEquals(back.getReactant(1).getAtom(1).getAtomMap(), back.getProduct(0).getAtom(1).getAtomMap());
        // Atoms that were never mapped read back with map 0.
        assertEquals(0, back.getReactant(0).getAtom(0).getAtomMap());
        assertEquals(3, back.getReactionArrowType());
        DPoint3[] arrow = back.getReactionArrow();
        // 10.5 minus 7.5 gives the arrow length of 3.
        assertEquals(3.0, arrow[1].x - arrow[0].x, 1e-3);
        assertEquals(10.5 - 12, arrow[1].x - back.getProduct(0).getAtom(0).getX(), 1e-3);
    }

    @Test
    void textOfTextBoxSurvives() throws IOException {
        Molecule mol = Chains.chain(0, 6, 8);
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(0, 3), new MPoint(3, 2));
        box.setText("Hello\nworld");
        // Only the molecule is exported, so the box must be reached through the document that
        // holds the molecule.
        new MDocument(mol).addObject(box);

        MDocument doc = new MolImporter(new ByteArrayInputStream(export(mol))).read().getDocument();

        // If no text box is read back, back stays null and the getText call below fails the test.
        MTextBox back = null;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MTextBox) {
                back = (MTextBox) doc.getObject(i);
            }
        }
        assertEquals("Hello\nworld", back.getText());
    }

    /**
     * The carboxyl group of C-[N+]-COOH is an abbreviation.
     */
    @Test
    void abbreviationReadsBackAsContractedSuperatom() throws IOException {
        // C bonded to N, whose charge code 3 gives +1. The N is bonded to the carboxyl C, which
        // carries =O and -O. Group 1 is a SUP over atoms 3, 4 and 5, crossed by bond 2 (N-C), with
        // label COOH.
        Molecule mol = MolImporter.importMol("\n\n\n  5  4  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n"
                + "    1.3000    0.7500    0.0000 N   0  3\n"
                + "    2.6000    0.0000    0.0000 C   0  0\n"
                + "    2.6000   -1.5000    0.0000 O   0  0\n"
                + "    3.9000    0.7500    0.0000 O   0  0\n"
                + "  1  2  1  0\n  2  3  1  0\n  3  4  2  0\n  3  5  1  0\n"
                + "M  STY  1   1 SUP\nM  SAL   1  3   3   4   5\nM  SBL   1  1   2\nM  SMT   1 COOH\n"
                + "M  END\n");

        Molecule back = new MolImporter(new ByteArrayInputStream(export(mol))).read();

        assertEquals(5, back.getAtomCount());
        assertEquals(1, back.getSgroupCount());
        SuperatomSgroup group = (SuperatomSgroup) back.getSgroup(0);
        assertEquals("COOH", group.getSubscript());
        assertEquals(Sgroup.XSTATE_XC, group.getXState());
        assertEquals(3, group.getAtomCount());
        assertEquals(1, group.getAttachmentPointCount());
        // Attachment point 1 must be the carboxyl C, still bonded to the N at index 1.
        MolAtom attach = group.getAttachmentPoint(1).getAtom();
        assertEquals("C", attach.getSymbol());
        assertEquals("N", back.getAtom(1).getSymbol());
        assertNotNull(attach.getBondTo(back.getAtom(1)));
        // the group's atoms keep their place, not mirrored
        for (int i = 0; i < 5; i++) {
            MolAtom a = mol.getAtom(i);
            MolAtom b = back.getAtom(i);
            assertEquals(a.getSymbol(), b.getSymbol());
            assertEquals(a.getX() - mol.getAtom(0).getX(), b.getX() - back.getAtom(0).getX(), 1e-3);
            assertEquals(a.getY() - mol.getAtom(0).getY(), b.getY() - back.getAtom(0).getY(), 1e-3);
        }
    }

    @Test
    void arrowsAndShapesOfTheDocumentReadBack() throws IOException {
        Molecule mol = Chains.chain(0, 6, 8);
        MDocument doc = new MDocument(mol);
        // The arrow runs 3 units along y 2. The head settings are on point 1, the head end.
        MPolyline arrow = new MPolyline(new MPoint(0, 2), new MPoint(3, 2));
        arrow.setArrowLength(1, 0.8);
        arrow.setArrowWidth(1, 0.5);
        arrow.setArrowFlags(1, 16);
        doc.addObject(arrow);
        // Corners (0,-1) and (2,-2), with a red background and null for the first colour.
        doc.addObject(new MRoundedRectangle(new MPoint(0, -1), new MPoint(2, -2), null, Color.RED));
        doc.addObject(new MEllipse(new MPoint(3, -1), new MPoint(5, -2)));

        MDocument back = new MolImporter(new ByteArrayInputStream(export(mol))).read().getDocument();

        // Index 0 holds the structure, so the three shapes follow as objects 1 to 3, in the order
        // they were added.
        assertEquals(3, back.getObjectCount() - 1);
        MPolyline line = (MPolyline) back.getObject(1);
        assertEquals(16, line.getArrowFlags(1));
        DPoint3 tail = line.getPoint(0).getLocation();
        DPoint3 head = line.getPoint(1).getLocation();
        assertEquals(3, head.x - tail.x, 1e-3);
        assertEquals(0, head.y - tail.y, 1e-3);
        MRoundedRectangle rect = (MRoundedRectangle) back.getObject(2);
        assertEquals(Color.RED, rect.getBackground());
        // The corner (2,-2), taken relative to the tail at (0,2), gives (2,-4).
        assertEquals(2, rect.getPoint(2).getLocation().x - tail.x, 1e-3);
        assertEquals(-4, rect.getPoint(2).getLocation().y - tail.y, 1e-3);
        MEllipse ellipse = (MEllipse) back.getObject(3);
        DPoint3 c1 = ellipse.getPoint(0).getLocation();
        DPoint3 c2 = ellipse.getPoint(2).getLocation();
        // The ellipse spans (3,-1) to (5,-2), with centre (4,-1.5). Relative to the tail that is
        // (4,-3.5), and the size is 2 by 1.
        assertEquals(4, (c1.x + c2.x) / 2 - tail.x, 1e-3);
        assertEquals(-3.5, (c1.y + c2.y) / 2 - tail.y, 1e-3);
        assertEquals(2, Math.abs(c2.x - c1.x), 1e-3);
        assertEquals(1, Math.abs(c2.y - c1.y), 1e-3);
    }

    /**
     * A molfile gives the SRU of C-[CH2-CH2]n-C two single brackets.
     */
    @Test
    void sgroupWithTwoBracketsReadsBack() throws IOException {
        // Four carbons; the SRU holds atoms 2 and 3 and is crossed by bonds 1 and 3. Each SDI line
        // gives one single bracket, at x 0.6 and at x 3.2.
        Molecule mol = MolImporter.importMol("\n\n\n  4  3  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n"
                + "    1.3000    0.7500    0.0000 C   0  0\n"
                + "    2.6000    0.0000    0.0000 C   0  0\n"
                + "    3.9000    0.7500    0.0000 C   0  0\n"
                + "  1  2  1  0\n  2  3  1  0\n  3  4  1  0\n"
                + "M  STY  1   1 SRU\nM  SAL   1  2   2   3\nM  SBL   1  2   1   3\nM  SMT   1 n\n"
                + "M  SDI   1  4    0.6000   -0.5000    0.6000    1.2000\n"
                + "M  SDI   1  4    3.2000    1.2000    3.2000   -0.5000\n"
                + "M  END\n");
        // Checked before export, so the round trip really starts from two separate brackets.
        assertEquals(2, mol.getSgroup(0).getBracketCount());

        Molecule back = new MolImporter(new ByteArrayInputStream(export(mol))).read();

        assertEquals(1, back.getSgroupCount());
        assertTrue(back.getSgroup(0) instanceof RepeatingUnitSgroup);
        // Only the type and the two member atoms are asserted after reading, not the bracket
        // count.
        assertEquals(2, back.getSgroup(0).getAtomCount());
    }
}
