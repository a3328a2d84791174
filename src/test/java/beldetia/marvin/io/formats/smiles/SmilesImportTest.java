/*
 * Reads SMILES, SMARTS and CXSMILES through MolImporter and checks the atoms, bonds, stereo codes,
 * query properties and file fields it produces. Single strings go through importMol, with or
 * without a format. Multi-record text goes through readAll, which reads until read returns null.
 * implicitHcounts and stereo2 reduce a molecule to values a test can compare directly. Malformed
 * input is expected to raise MolFormatException, and SmartsAtomQuerifier is also driven on a bare
 * atom.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SMILES, SMARTS and CXSMILES strings and files read through MolImporter, as a user does. The
 * chirality codes are those of MoleculeGraph.getChirality: 8 is R and 16 is S; the cis/trans
 * codes are those of getStereo2: 64 is trans and 128 is cis.
 */
class SmilesImportTest {

    /**
     * Encodes the text as US-ASCII and reads records until read returns null, so an empty text
     * gives an empty list; the importer is closed after the loop, which a throwing read skips.
     */
    private static List<Molecule> readAll(String text, String format) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), format);
        List<Molecule> mols = new ArrayList<Molecule>();
        for (Molecule m = mi.read(); m != null; m = mi.read()) {
            mols.add(m);
        }
        mi.close();
        return mols;
    }

    /**
     * One entry per atom in index order, so Arrays.toString gives a string such as [3, 2, 1] for
     * ethanol.
     */
    private static int[] implicitHcounts(Molecule m) {
        int[] counts = new int[m.getAtomCount()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = m.getAtom(i).getImplicitHcount();
        }
        return counts;
    }

    /**
     * Takes the reference atoms from the bond's own CT atoms 1 and 4, so a test names only the
     * bond index and not its neighbours.
     */
    private static int stereo2(Molecule m, int bond) {
        MolBond b = m.getBond(bond);
        return m.getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
    }

    @Test
    void ethanol() throws IOException {
        // No format is given: the importer must detect SMILES itself, which the next line checks.
        Molecule m = MolImporter.importMol("CCO");
        assertEquals("smiles", m.getInputFormat());
        assertEquals(8, m.getAtom(2).getAtno());
        assertEquals(2, m.getBondCount());
        // The added hydrogens follow valence: CH3, CH2 and OH give 3, 2 and 1.
        assertEquals("[3, 2, 1]", Arrays.toString(implicitHcounts(m)));
    }

    @Test
    void benzeneHasAromaticBonds() throws IOException {
        Molecule m = MolImporter.importMol("c1ccccc1");
        assertEquals(6, m.getBondCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
        }
        // Each aromatic carbon has two ring bonds and takes one H.
        assertEquals("[1, 1, 1, 1, 1, 1]", Arrays.toString(implicitHcounts(m)));
    }

    @Test
    void tetrahedralParity() throws IOException {
        Molecule l = MolImporter.importMol("C[C@H](N)C(=O)O");
        // The bracket [C@H] keeps its one H as implicit, and @ and @@ at the same spot must give
        // opposite codes.
        assertTrue(l.isAbsStereo());
        assertEquals(1, l.getAtom(1).getImplicitHcount());
        assertEquals(16, l.getChirality(1));
        assertEquals(8, MolImporter.importMol("C[C@@H](N)C(=O)O").getChirality(1));
        // the same L-alanine written from the nitrogen, and with the centre in a ring closure
        assertEquals(16, MolImporter.importMol("N[C@@H](C)C(=O)O").getChirality(1));
        // Here the centre is atom 3, after O, C and =O; @@ written from this side gives the same
        // code as @ from the methyl side.
        assertEquals(16, MolImporter.importMol("OC(=O)[C@@H](N)C").getChirality(3));
        // the centre opening the second fragment
        assertEquals(16, MolImporter.importMol("O.[C@H](N)(C)C(=O)O").getChirality(1));
    }

    @Test
    void doubleBondStereo() throws IOException {
        // Bond 1 is the C=C in each string, as it is the second bond written; in C(/F)=C/F the
        // first slash is read inside the branch, which flips it relative to F/C=C/F and gives cis.
        assertEquals(64, stereo2(MolImporter.importMol("F/C=C/F"), 1));
        assertEquals(128, stereo2(MolImporter.importMol("F/C=C\\F"), 1));
        assertEquals(128, stereo2(MolImporter.importMol("C(/F)=C/F"), 1));
        // written at a ring closure: trans-cyclooctene
        assertEquals(64, stereo2(MolImporter.importMol("C1CCCCC/C=C/1"), 6));
    }

    @Test
    void chargedBracketAtoms() throws IOException {
        // Bracket atoms take exactly the H written, so chloride gets none and ammonium four, with
        // no radical.
        Molecule m = MolImporter.importMol("[NH4+].[Cl-]");
        assertEquals(1, m.getAtom(0).getCharge());
        assertEquals(4, m.getAtom(0).getImplicitHcount());
        assertEquals(0, m.getAtom(0).getRadical());
        assertEquals(-1, m.getAtom(1).getCharge());
        assertEquals(0, m.getAtom(1).getImplicitHcount());
    }

    @Test
    void isotope() throws IOException {
        MolAtom c = MolImporter.importMol("[13CH4]").getAtom(0);
        // The mass number comes from the bracket prefix, the H count still from H4.
        assertEquals(13, c.getMassno());
        assertEquals(4, c.getImplicitHcount());
    }

    @Test
    void reaction() throws IOException {
        // Text between the two '>' becomes the agent; dot-separated parts on a side become
        // separate reactants or products.
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CC=O.O>[Pt]>CCO");
        assertEquals(2, r.getReactantCount());
        assertEquals(1, r.getAgentCount());
        assertEquals(1, r.getProductCount());
        // Bond 1 of CC=O is the C=O, of type 2.
        assertEquals(2, r.getReactant(0).getBond(1).getType());
        assertEquals(78, r.getAgent(0).getAtom(0).getAtno());
        assertEquals(1, r.getProduct(0).getAtom(2).getImplicitHcount());
        // Atom index 4 counts over the whole reaction: CC=O holds atoms 0 to 2, so 4 is the middle
        // product carbon, a CH2.
        assertEquals(2, ((RxnMolecule) MolImporter.importMol("CC=O>>CCO")).getAtom(4).getImplicitHcount());
    }

    @Test
    void smartsQuery() throws IOException {
        // Detected as SMARTS without a format; R is stored as query property R, '~' becomes an ANY
        // bond, and the list atom keeps its whole expression as query string.
        Molecule m = MolImporter.importMol("[#6;R]~[#7,#8]");
        assertEquals("smarts", m.getInputFormat());
        assertEquals(6, m.getAtom(0).getAtno());
        assertEquals(256, m.getAtom(0).getQPropAsInt("R"));
        assertEquals(MolBond.ANY, m.getBond(0).getType());
        assertEquals("[#7,#8]", m.getAtom(1).getQuerystr());
        // an element list
        MolAtom list = MolImporter.importMol("C[N,O]", "smarts").getAtom(1);
        // A plain [N,O] list becomes a list atom whose getList holds the atomic numbers in written
        // order.
        assertEquals(128, list.getAtno());
        assertEquals("[7, 8]", Arrays.toString(list.getList()));
        // an expression kept whole as the query string leaves nothing else on the atom, with and
        // without option 'd'
        for (String format : new String[] {"smarts", "smarts:d"}) {
            MolAtom whole = MolImporter.importMol("[N+;!H0]C", format).getAtom(0);
            assertEquals("[N+;!H0]", whole.getQuerystr());
            assertEquals(0, whole.getCharge());
        }
    }

    @Test
    void smartsHQueryOutlivesTheValenceCheck() throws IOException {
        // In SMARTS an H count is a query, so it lands in query property H rather than in an
        // implicit count.
        assertEquals(2, MolImporter.importMol("[CH2]", "smarts").getAtom(0).getQPropAsInt("H"));
        Molecule m = MolImporter.importMol("C[C;H1]C", "smarts");
        // The valence check must neither drop the H query nor add hydrogens: the property stays 1
        // and the implicit count 0.
        m.valenceCheck();
        assertEquals(1, m.getAtom(1).getQPropAsInt("H"));
        assertEquals(0, m.getAtom(1).getImplicitHcount());
    }

    @Test
    void cxsmilesWithCoordinates() throws IOException {
        // Six coordinate triples for six heavy atoms in order; text after the closing bar becomes
        // the molecule name.
        Molecule m = MolImporter.importMol("C[C@@H](N)C(=O)O |(0,0,;1,0,;1.5,0.87,;2,0,;2.5,0.87,;2.5,-0.87,)| D-alanine");
        assertEquals("cxsmiles", m.getInputFormat());
        assertEquals("D-alanine", m.getName());
        assertEquals(2, m.getDim());
        assertEquals(1.5, m.getAtom(2).getX(), 1e-9);
        assertEquals(-0.87, m.getAtom(5).getY(), 1e-9);
        // the chirality of the string is kept by a wedge
        assertEquals(8, m.getChirality(1));
        // A z value on any atom makes the molecule 3D.
        assertEquals(3, MolImporter.importMol("CO |(0,0,0;1.4,0,0.5)|").getDim());
    }

    @Test
    void badSmiles() {
        // Each string is broken: ring 1 never closed, a branch never closed, a ring closed on its
        // own atom, and the bracket atom [0C]; the last call shows the error also comes when the
        // format is detected.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C1CC", "smiles"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("CC(C", "smiles"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C1C1", "smiles"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C[0C]", "smiles"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C1CC"));
    }

    @Test
    void bracketHydrogensAndRadicals() throws IOException {
        // no H in the brackets means none
        assertEquals(0, MolImporter.importMol("[C]").getAtom(0).getImplicitHcount());
        // A bracket [CH2] bonded to one carbon is read with radical 1, while a lone [CH2] gets
        // radical code 2.
        MolAtom methyl = MolImporter.importMol("C[CH2]").getAtom(1);
        assertEquals(2, methyl.getImplicitHcount());
        assertEquals(1, methyl.getRadical());
        assertEquals(2, MolImporter.importMol("[CH2]").getAtom(0).getRadical());
        // aromatic atoms take no radical: pyrrole and pyridinium
        MolAtom nh = MolImporter.importMol("c1cc[nH]c1").getAtom(3);
        assertEquals(1, nh.getImplicitHcount());
        assertEquals(0, nh.getRadical());
        assertEquals(0, MolImporter.importMol("C[n+]1ccccc1").getAtom(1).getRadical());
        // the H count stays through a later valence check
        Molecule m = MolImporter.importMol("CC[NH3+]");
        m.valenceCheck();
        assertEquals(3, m.getAtom(2).getImplicitHcount());
        // a charge gives no room for H the brackets do not write
        for (String s : new String[] {"C[N+]", "[O+]", "CC[B-]"}) {
            m = MolImporter.importMol(s);
            m.valenceCheck();
            // Export must give the input back unchanged, so valenceCheck added no H to the charged
            // atom.
            assertEquals(s, MolExporter.exportToFormat(m, "smiles"));
        }
    }

    @Test
    void onlyTheBracketNitrogenOfImidazoleCarriesH() throws IOException {
        // the atom index of [nH] in each order; the other nitrogen takes no H
        String[] orders = {"c1c[nH]cn1", "n1cc[nH]c1", "[nH]1ccnc1", "c1cnc[nH]1", "c1nc[nH]c1", "n1c[nH]cc1"};
        int[] nh = {2, 3, 0, 4, 3, 2};
        for (int k = 0; k < orders.length; k++) {
            Molecule m = MolImporter.importMol(orders[k]);
            for (int i = 0; i < m.getAtomCount(); i++) {
                // Every carbon and the [nH] nitrogen need one H, any other nitrogen none; in
                // c1c[nH]cn1, for example, atom 2 must have 1 and atom 4 must have 0.
                int expected = m.getAtom(i).getAtno() == 7 && i != nh[k] ? 0 : 1;
                assertEquals(expected, m.getAtom(i).getImplicitHcount(), orders[k] + " atom " + i);
            }
        }
    }

    @Test
    void fileWithHeaderFieldsAndNames() throws IOException {
        // The '#SMILES' header names the tab-separated fields, and the comment line and blank line
        // are skipped, leaving two records.
        List<Molecule> mols = readAll("#SMILES\tname\tid\nCCO\tethanol\t1\n# a comment\n\nc1ccccc1\tbenzene\t2\n", "smiles");
        assertEquals(2, mols.size());
        assertEquals("benzene", mols.get(1).getProperty("name"));
        assertEquals("2", mols.get(1).getProperty("id"));
        // An empty field still sets the property, as an empty string.
        mols = readAll("#SMILES\tname\tid\nCCO\t\t3\n", "smiles");
        assertEquals("", mols.get(0).getProperty("name"));
        assertEquals("3", mols.get(0).getProperty("id"));
        // without a header the text after the string is the name
        mols = readAll("CCO ethanol\nCC(=O)O acetic acid\nCN\n", null);
        assertEquals(3, mols.size());
        assertEquals("acetic acid", mols.get(1).getName());
        assertNull(mols.get(1).getProperty("field_0"));
        // field names given as options
        mols = readAll("CCO\tethanol\t1\n", "smiles:fname,fid");
        assertEquals("1", mols.get(0).getProperty("id"));
    }

    @Test
    void compressedInput() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Deflate-compresses and then Base64-encodes the SMILES, which is the input that option Z
        // reads; phenol has 7 heavy atoms.
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write("c1ccccc1O".getBytes(StandardCharsets.US_ASCII));
        out.close();
        String z = Base64.getEncoder().encodeToString(bytes.toByteArray());
        assertEquals(7, MolImporter.importMol(z, "smiles:Z").getAtomCount());
        // Input that option Z cannot read is reported as MolFormatException.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("Q0NP", "smiles:Z"));
    }

    @Test
    void cxsmilesLabelsRadicalsAndStereoGroups() throws IOException {
        // The $...$ field labels atoms in order, ^1:6 puts a radical on atom 6, and o1:2 and &2:4
        // put atoms 2 and 4 into stereo groups numbered 1 and 2.
        Molecule m = MolImporter.importMol("*C[C@H](O)[C@H](C)N |$_R1;;;;;;$,^1:6,o1:2,&2:4|");
        assertEquals(134, m.getAtom(0).getAtno());
        assertEquals(1, m.getAtom(0).getRgroup());
        assertEquals(1, m.getAtom(6).getRadical());
        assertEquals(2, m.getAtom(2).getStereoGroupType());
        assertEquals(1, m.getAtom(2).getStereoGroupNumber());
        assertEquals(3, m.getAtom(4).getStereoGroupType());
        assertEquals(2, m.getAtom(4).getStereoGroupNumber());
        // a label on an any atom makes a pseudo atom; unknown fields are skipped
        MolAtom pseudo = MolImporter.importMol("*CC |$Pol;;$,LN:1:1.3|").getAtom(0);
        assertEquals(136, pseudo.getAtno());
        assertEquals("Pol", pseudo.getAliasstr());
        // A coordinate block without its closing bar fails.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("CC |(0,0,;1,0,", "cxsmiles"));
    }

    @Test
    void cxsmilesOfReactionCountsAllComponents() throws IOException {
        // Coordinates are counted over reactants then products, so product atom 1, the fourth atom
        // overall, takes the fourth triple, x = 6.
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CO>>C=O |(0,0,;1,0,;5,0,;6,0,)|");
        assertEquals(2, r.getDim());
        assertEquals(6, r.getProduct(0).getAtom(1).getX(), 1e-9);
    }

    @Test
    void smartsAtomOfQuerifier() {
        MolAtom atom = new MolAtom(6);
        // setSMARTS stores the ring count 2 and the connectivity 3 as query properties R and X.
        SmartsAtomQuerifier.setSMARTS(atom, "[#6;R2;X3]");
        assertEquals(2, atom.getQPropAsInt("R"));
        assertEquals(3, atom.getQPropAsInt("X"));
        // Malformed SMARTS given directly raises IllegalArgumentException, not MolFormatException.
        assertThrows(IllegalArgumentException.class, () -> SmartsAtomQuerifier.setSMARTS(atom, "[0C]"));
    }
}
