/*
 * Reads MRV and CML text through MolImporter without naming the format, and writes it back through
 * MolExporter. The tests cover several cases. An MRV document must come back unchanged under
 * "mrv:P". A file of several MRV records is read one record at a time, keeping the header
 * properties. CML molecules and reactions are read, and a molfile round-trips through both
 * formats. Link node outer atoms and nested contracted superatoms are resolved, and broken XML
 * must end in MolFormatException. The read helper decodes UTF-8, takes only the first record and
 * closes the importer.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MRV and CML files read without naming their format and written back, as a user of MolImporter
 * and MolExporter does.
 */
class MrvCmlFormatsTest {

    /**
     * The header stops after the opening cml tag. Callers add the records and the closing tag
     * themselves.
     */
    private static final String MRV_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<cml xmlns=\"http://www.beldetia.com\">\n";

    /** A reaction with a polymer S-group in its product, a text box and a rectangle. */
    private static final String DOCUMENT = """
            <MDocument>
              <MChemicalStruct>
                <reaction>
                  <arrow type="DEFAULT" x1="1.54" x2="6.0" y1="0.0" y2="0.0"/>
                  <reactantList>
                    <molecule molID="m1">
                      <atomArray atomID="a1 a2" elementType="C O" x2="0.0 1.54" y2="0.0 0.0"/>
                      <bondArray>
                        <bond atomRefs2="a1 a2" id="b1" order="1"/>
                      </bondArray>
                    </molecule>
                  </reactantList>
                  <productList>
                    <molecule molID="m2">
                      <atomArray atomID="a1 a2" elementType="C O" sgroupRef="sg1 sg1" x2="6.0 7.54" y2="0.0 0.0"/>
                      <bondArray>
                        <bond atomRefs2="a1 a2" id="b1" order="2"/>
                      </bondArray>
                      <molecule atomRefs="a1 a2" bondList="" connect="eu" correspondence="" id="sg1" molID="m3" role="SruSgroup" title="n">
                        <MBracket flags="1" orientation="DOUBLE" thickness="0.1" type="SQUARE">
                          <MPoint x="5.5" y="0.5"/>
                          <MPoint x="8.04" y="0.5"/>
                          <MPoint x="8.04" y="-0.5"/>
                          <MPoint x="5.5" y="-0.5"/>
                        </MBracket>
                      </molecule>
                    </molecule>
                  </productList>
                </reaction>
              </MChemicalStruct>
              <MTextBox autoSize="true" flags="1" fontScale="10.0" halign="0" id="o2" tOption="1" thickness="0.1" valign="0">
                <Field name="text"><![CDATA[Hello world]]></Field>
                <MPoint x="0.0" y="3.0"/>
                <MPoint x="4.0" y="3.0"/>
                <MPoint x="4.0" y="2.0"/>
                <MPoint x="0.0" y="2.0"/>
              </MTextBox>
              <MRectangle flags="1" id="o3" thickness="0.1">
                <MPoint x="-1.0" y="-1.0"/>
                <MPoint x="9.0" y="-1.0"/>
                <MPoint x="9.0" y="1.0"/>
                <MPoint x="-1.0" y="1.0"/>
              </MRectangle>
            </MDocument>""";

    /** Alanine zwitterion: charges on N and O, a wedge at the stereo centre. */
    private static final String ALANINE = "alanine\n  test    01011200002D\n\n"
            + "  6  5  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4289    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145   -1.2375    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.8250    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  1  0  0  0\n"
            + "  1  3  1  0  0  0  0\n"
            + "  3  4  2  0  0  0  0\n"
            + "  3  5  1  0  0  0  0\n"
            + "  1  6  1  0  0  0  0\n"
            + "M  CHG  2   5  -1   6   1\n"
            + "M  END\n";

    /**
     * UTF-8 matches the encoding declared in MRV_HEADER.
     */
    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the first record is read. The importer is closed before the molecule is returned.
     */
    private static Molecule read(String s) throws IOException {
        MolImporter mi = new MolImporter(stream(s));
        Molecule mol = mi.read();
        mi.close();
        return mol;
    }

    @Test
    void mrvDocumentIsWrittenBackAsRead() throws IOException {
        Molecule mol = read(MRV_HEADER + DOCUMENT + "\n</cml>\n");
        RxnMolecule rxn = (RxnMolecule) mol;
        assertEquals(1, rxn.getReactantCount());
        assertTrue(rxn.getProduct(0).getSgroup(0) instanceof RepeatingUnitSgroup);
        MDocument doc = mol.getDocument();
        assertTrue(doc.getObject(1) instanceof MTextBox);
        assertTrue(doc.getObject(2) instanceof MRectangle);
        // The export is cut from "<MDocument>" up to "</cml>" and trimmed, so the XML header and
        // surrounding whitespace are not compared.
        String mrv = MolExporter.exportToFormat(mol, "mrv:P");
        assertEquals(DOCUMENT, mrv.substring(mrv.indexOf("<MDocument>"), mrv.indexOf("</cml>")).trim());
    }

    @Test
    void mrvRecordsAreReadOneByOneWithTheHeaderProperties() throws IOException {
        // Both records are MDocuments: the first written on one line with a CDATA value, the
        // second indented across lines. The reader must handle both layouts. The MHead carries
        // fontSize as a global property.
        String file = MRV_HEADER
                + "<MHead><MarvinGUI><mprop name=\"fontSize\" dataType=\"xsd:int\" value=\"12\"/>"
                + "</MarvinGUI></MHead>\n"
                + "<MDocument><MChemicalStruct><molecule title=\"first\"><propertyList>"
                + "<property dictRef=\"ID\" title=\"ID\"><scalar><![CDATA[A 1]]></scalar></property>"
                + "</propertyList><atomArray atomID=\"a1 a2\" elementType=\"C O\"/><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></MChemicalStruct></MDocument>\n"
                + "<MDocument>\n  <MChemicalStruct>\n    <molecule title=\"second\">\n"
                + "      <propertyList>\n        <property dictRef=\"ID\" title=\"ID\">\n"
                + "          <scalar>B2</scalar>\n        </property>\n      </propertyList>\n"
                + "      <atomArray atomID=\"a1\" elementType=\"N\"/>\n    </molecule>\n"
                + "  </MChemicalStruct>\n</MDocument>\n</cml>\n";
        MolImporter mi = new MolImporter(stream(file));
        // The format is known before the first read, from the start of the stream alone.
        assertEquals("mrv", mi.getFormat());
        Molecule first = mi.read();
        assertEquals("first", first.getName());
        assertEquals(2, first.getAtomCount());
        // The CDATA value keeps its inner space.
        assertEquals("A 1", first.getProperty("ID"));
        Molecule second = mi.read();
        assertEquals("second", second.getName());
        assertEquals("B2", second.getProperty("ID"));
        // Past the last record, read returns null.
        assertNull(mi.read());
        // The header's fontSize of 12 is checked after all records are read, and compared as text.
        assertEquals("12", mi.getGlobalProperties().get("fontSize").toString());
        mi.close();
    }

    @Test
    void cmlMoleculeAndReactionAreRead() throws IOException {
        Molecule mol = read("<cml><molecule title=\"ammonium\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"N\" formalCharge=\"1\" hydrogenCount=\"3\"/>"
                + "<atom id=\"a2\" elementType=\"C\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></cml>");
        assertEquals("ammonium", mol.getName());
        assertEquals(1, mol.getBondCount());
        assertEquals(1, mol.getAtom(0).getCharge());
        // The N gives hydrogenCount 3. The C has no count given, yet with one single bond it also
        // gets 3 implicit hydrogens.
        assertEquals(3, mol.getAtom(0).getImplicitHcount());
        assertEquals(3, mol.getAtom(1).getImplicitHcount());

        RxnMolecule rxn = (RxnMolecule) read("<cml><reaction><reactantList><molecule><atomArray atomID=\"a1 a2\" "
                + "elementType=\"C C\" x2=\"0 1.5\" y2=\"0 0\"/><bondArray><bond atomRefs2=\"a1 a2\" "
                + "order=\"2\"/></bondArray></molecule></reactantList><productList><molecule>"
                + "<atomArray atomID=\"a1 a2\" elementType=\"C C\" x2=\"5 6.5\" y2=\"0 0\"/><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></productList>"
                + "</reaction></cml>");
        // The order attributes 2 and 1 become bond types 2 and 1.
        assertEquals(2, rxn.getReactant(0).getBond(0).getType());
        assertEquals(1, rxn.getProduct(0).getBond(0).getType());
    }

    @Test
    void molfileWrittenAsMrvAndCmlReadsBackTheSame() throws IOException {
        // The molfile has a wedge on the bond from atom 1 to atom 2 and charges on atoms 5 and 6.
        // The same checks run for each export format, and the format name is passed as the failure
        // message.
        Molecule mol = read(ALANINE);
        for (String format : new String[] {"mrv", "cml"}) {
            Molecule back = read(MolExporter.exportToFormat(mol, format));
            assertEquals(mol.getAtomCount(), back.getAtomCount(), format);
            assertEquals(mol.getBondCount(), back.getBondCount(), format);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                MolAtom b = back.getAtom(i);
                assertEquals(a.getAtno(), b.getAtno(), format);
                assertEquals(a.getCharge(), b.getCharge(), format);
                // Parity of each atom is compared on both sides, so the wedge and the coordinates
                // must survive well enough to give the same stereo.
                assertEquals(mol.getParity(i), back.getParity(i), format);
            }
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond a = mol.getBond(i);
                MolBond b = back.getBond(i);
                assertEquals(mol.indexOf(a.getAtom1()), back.indexOf(b.getAtom1()), format);
                assertEquals(mol.indexOf(a.getAtom2()), back.indexOf(b.getAtom2()), format);
                // All bond flags are compared, not only the stereo bits.
                assertEquals(a.getFlags(), b.getFlags(), format);
            }
        }
    }

    @Test
    void linkNodeOutersGivenAsIndexAndAsAtomIdAreBothResolved() throws IOException {
        // Atom a2 is the link node, repeated 1 to 3 times. Its first outer atom is given as the
        // number 0, its second as the atom id a3.
        Molecule mol = read(MRV_HEADER + "<MDocument><MChemicalStruct><molecule><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
                + "<atom id=\"a2\" elementType=\"C\" x2=\"1.54\" y2=\"0\" mrvLinkNodeRep=\"1-3\" "
                + "mrvLinkNodeOut=\"0,a3\"/>"
                + "<atom id=\"a3\" elementType=\"C\" x2=\"3.08\" y2=\"0\"/></atomArray><bondArray>"
                + "<bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/>"
                + "</bondArray></molecule></MChemicalStruct></MDocument>\n</cml>\n");
        MolAtom link = mol.getAtom(1);
        // The index form stays 0, and a3 must read back as 1, although a3 is atom 2 of the
        // molecule.
        assertEquals(0, link.getLinkNodeOuterAtom(0));
        assertEquals(1, link.getLinkNodeOuterAtom(1));
        // No query property LINKNODE_OUTER1 is left on the atom once the outer atoms are resolved.
        assertNull(link.getQProp("LINKNODE_OUTER1"));
    }

    @Test
    void contractedSuperatomInsideAContractedSuperatomIsKept() throws IOException {
        // CH3-COOMe written with both groups contracted: OMe is nested in COOMe.
        Molecule mol = read("<cml version=\"BeldeTia file format v14.12.01, generated by v14.12.1\">"
                + "<MDocument><MChemicalStruct><molecule molID=\"m1\">"
                + "<atomArray atomID=\"a1 a2\" elementType=\"C R\" sgroupRef=\"0 sg1\" x2=\"0 1.54\" y2=\"0 0\"/>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" id=\"b1\" order=\"1\"/></bondArray>"
                + "<molecule id=\"sg1\" molID=\"m2\" role=\"SuperatomSgroup\" title=\"COOMe\">"
                + "<atomArray atomID=\"a3 a4 a5\" elementType=\"C O R\" sgroupRef=\"0 0 sg2\" "
                + "x2=\"1.54 2.31 2.31\" y2=\"0 1.33 -1.33\"/><bondArray>"
                + "<bond atomRefs2=\"a3 a4\" id=\"b2\" order=\"2\"/><bond atomRefs2=\"a3 a5\" id=\"b3\" order=\"1\"/>"
                + "</bondArray><AttachmentPointArray><attachmentPoint atom=\"a3\" bond=\"b1\" order=\"1\"/>"
                + "</AttachmentPointArray><molecule id=\"sg2\" molID=\"m3\" role=\"SuperatomSgroup\" title=\"OMe\">"
                + "<atomArray atomID=\"a6 a7\" elementType=\"O C\" x2=\"2.31 3.85\" y2=\"-1.33 -1.33\"/>"
                + "<bondArray><bond atomRefs2=\"a6 a7\" id=\"b4\" order=\"1\"/></bondArray>"
                + "<AttachmentPointArray><attachmentPoint atom=\"a6\" bond=\"b3\" order=\"1\"/>"
                + "</AttachmentPointArray></molecule></molecule></molecule></MChemicalStruct></MDocument></cml>");
        // Seven atoms are listed, but the two R atoms stand for the groups, leaving C, C, O, O, C.
        // The four bonds are b1 to b4.
        assertEquals(5, mol.getAtomCount());
        assertEquals(4, mol.getBondCount());
        assertEquals(2, mol.getSgroupCount());
        // The inner OMe group is the second S-group.
        SuperatomSgroup inner = (SuperatomSgroup) mol.getSgroup(1);
        assertEquals("OMe", inner.getSubscript());
        // Atoms 3 and 4 must stay bonded, and checkConsistency is run on the result.
        assertTrue(mol.getAtom(3).isBoundTo(mol.getAtom(4)));
        MoleculeUtil.checkConsistency(mol);
    }

    @Test
    void brokenXmlGivesMolFormatException() {
        // an unterminated tag, found by the record reader
        assertThrows(MolFormatException.class, () -> read("<cml><molecule><atomArray atomID=\"a1\""));
        // a mismatched end tag, found by the record reader
        assertThrows(MolFormatException.class, () -> read("<?xml version=\"1.0\"?>\n<cml><MDocument>"
                + "<MChemicalStruct><molecule><atomArray atomID=\"a1\" elementType=\"C\"/></mol>"
                + "</MChemicalStruct></MDocument></cml>"));
        // a bare ampersand, found by the XML parser
        assertThrows(MolFormatException.class, () -> read("<cml><molecule title=\"a&b\"><atomArray "
                + "atomID=\"a1\" elementType=\"C\"/></molecule></cml>"));
    }
}
