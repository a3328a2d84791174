/*
 * Feeds text to a MolInputStream opened without a format and asserts the format name its
 * recognition reports. It covers MDL molfiles with their SD, RXN, RDF, V3000 and packed variants,
 * SMILES and SMARTS lines, and XML documents. Inputs that fit no format are expected to throw
 * MolFormatException.
 */
package beldetia.formats.recognizer;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Format recognition of ordinary input, as a molecule input stream without a format runs it.
 */
class RecognitionTest {

    private static final String CTAB_V2000 =
              "  2  1  0  0  0  0            999 V2000\n"
            + "   -0.4125    0.7145    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.4125    0.7145    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  1  0  0  0\n"
            + "M  CHG  1   2  -1\n"
            + "M  END\n";

    /**
     * Three header lines before the connection table make this a complete molfile.
     */
    private static final String MOLFILE = "methanolate\n  Marvin  01011200002D\n\n" + CTAB_V2000;

    private static String recognize(String text) throws IOException {
        // getFormat reports what recognition found for the stream.
        return new MolInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getFormat();
    }

    @Test
    void mdlFilesAreToldApart() throws IOException {
        assertEquals("mol", recognize(MOLFILE));
        // V3000 in the counts line is expected to give mol:V3.
        assertEquals("mol:V3", recognize("\n  Marvin  01011200002D\n\n"
                + "  0  0  0     0  0            999 V3000\n"
                + "M  V30 BEGIN CTAB\nM  V30 COUNTS 1 0 0 0 0\nM  V30 BEGIN ATOM\n"
                + "M  V30 1 C 0 0 0 0\nM  V30 END ATOM\nM  V30 END CTAB\nM  END\n"));
        // the same molfile with data fields and a record separator is an SD file
        assertEquals("sdf", recognize(MOLFILE + ">  <ID>\n1\n\n$$$$\n" + MOLFILE + "$$$$\n"));
        // The $RXN header, with counts 1 0 for one reactant and no product, precedes one $MOL
        // block.
        assertEquals("rxn", recognize("$RXN\n\n  Marvin       010112000000\n\n  1  0\n"
                + "$MOL\n" + MOLFILE));
        assertEquals("rdf", recognize("$RDFILE 1\n$DATM    01/01/12 00:00\n$MFMT\n" + MOLFILE
                + "$DTYPE NAME\n$DATUM methanolate\n"));
        // packed atom (10 characters) and bond (5 characters) lines
        assertEquals("csmol", recognize("\n  Marvin  01011200002D\n\n"
                + "  2  1  0  0  0  0            999 V2000\nAAAAAAAABG\nBBBBAAAABI\n  1 2\nM  END\n"));
        // a molfile that ends within its atom block is no MDL input
        assertThrows(MolFormatException.class, () -> recognize(MOLFILE.substring(0, MOLFILE.indexOf(" O "))));
    }

    @Test
    void lineFormats() throws IOException {
        assertEquals("smiles", recognize("CC"));
        assertEquals("smiles", recognize("c1ccccc1\n"));
        // SMARTS only where the text is no SMILES
        assertEquals("smarts", recognize("[#6]-,=C"));
        // Ring bond 1 is opened but never closed, so the text is no valid SMILES, and the test
        // expects it to be no SMARTS either.
        assertThrows(MolFormatException.class, () -> recognize("C1CC"));
        // the header line of a file written with field names
        assertEquals("smiles", recognize("#SMILES\tname\nCCO\tethanol\n"));
    }

    @Test
    void xmlDocuments() throws IOException {
        assertEquals("mrv", recognize("<?xml version=\"1.0\"?>\n<cml xmlns=\"http://www.beldetia.com/marvin/schema/"
                + "mrvSchema_1.0.xsd\" version=\"0.1\">\n<MDocument>\n<MChemicalStruct>\n"
                + "<molecule molID=\"m1\"><atomArray atomID=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/></molecule>\n"
                + "</MChemicalStruct>\n</MDocument>\n</cml>\n"));
        // The word MDocument appears only inside an XML comment, which is expected not to make
        // this input mrv.
        assertEquals("cml", recognize("<?xml version=\"1.0\"?>\n<!-- no <MDocument> here -->\n<cml>\n"
                + "<molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\"/></atomArray></molecule>\n"
                + "</cml>\n"));
    }
}
