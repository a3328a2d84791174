/*
 * Smoke tests that call each static entry point of JunitRunner with a single string argument and
 * pass if it returns without throwing; one case expects an IOException.
 */
package beldetia;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The entry points of JunitRunner, each on an input of its kind. They report a problem only by
 * throwing.
 */
class JunitRunnerTest {

    /**
     * Reads the alanine.mol resource next to this class as US-ASCII, so main receives the whole
     * molfile as one argument; try-with-resources closes the stream.
     */
    private static String molfile() throws IOException {
        try (InputStream in = JunitRunnerTest.class.getResourceAsStream("alanine.mol")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    void mainOnSmilesAndOnMolfile() throws IOException {
        assertDoesNotThrow(() -> JunitRunner.main(new String[] {"C[C@H](N)C(=O)O"}));
        String mol = molfile();
        assertDoesNotThrow(() -> JunitRunner.main(new String[] {mol}));
        // Ring label 1 is opened but never closed, so main is expected to fail with IOException on
        // this SMILES.
        assertThrows(IOException.class, () -> JunitRunner.main(new String[] {"C1CC"}));
    }

    @Test
    void smilesRoundTripOfRadical() {
        assertDoesNotThrow(() -> JunitRunner.mainForSmilesNightlyTestRadical(new String[] {"CC[CH2]"}));
    }

    @Test
    void smilesRoundTripOfImplicitHydrogens() {
        assertDoesNotThrow(() -> JunitRunner.mainForSmilesNightlyTestImplH(new String[] {"c1cc[nH]c1C[NH3+]"}));
    }

    @Test
    void cxsmartsRoundTrip() {
        assertDoesNotThrow(() -> JunitRunner.mainSmartsNigthlyTest(new String[] {"[#6;R]~[#7,#8]"}));
    }

    @Test
    void clean() {
        assertDoesNotThrow(() -> JunitRunner.mainClean(new String[] {"C[C@H](N)C(=O)O"}));
    }
}
