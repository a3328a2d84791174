/*
 * Checks CLQ command-line parsing: lookup finds an option by its short or long name and consumes
 * it along with any value it takes, and notUsed then returns the leftover arguments one at a time
 * in their original order, ending with null.
 */
package beldetia.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CLQTest {

    @Test
    void optionsTakeTheirValuesAndTheRestIsLeftInOrder() throws Exception {
        CLQ clq = new CLQ(new String[] {"in.sdf", "-l", "valid", "--term", "Evaluation", "-h", "x.cxl"}, null);

        // -h is found but takes no value, so its parameter has size 0.
        assertEquals(0, clq.lookup("-h", "--help", "", 1, false, false).size());
        assertEquals("Evaluation", clq.lookup("-t", "--term", "", 2, false, false).getString());
        assertEquals("valid", clq.lookup("-l", "--list", "", 2, false, false).getString());
        // An option that is absent from the arguments gives null.
        assertNull(clq.lookup("-p", "--product", "", 2, false, false));
        assertEquals("in.sdf", clq.notUsed());
        assertEquals("x.cxl", clq.notUsed());
        assertNull(clq.notUsed());
    }

    @Test
    void valueIsTakenOnlyIfAllowedAndNotAnOption() throws Exception {
        CLQ clq = new CLQ(new String[] {"-x", "mol.sdf", "-y", "FALSE", "-o", "-v", "-n", "-5"}, null);

        // "mol.sdf" does not match true|false, so -x takes no value and mol.sdf stays unused;
        // "FALSE" is accepted, so the match ignores case.
        assertEquals(0, clq.lookup("-x", "--xx", "", 2, false, false, "true|false").size());
        assertEquals("FALSE", clq.lookup("-y", "--yy", "", 2, false, false, "true|false").getString());
        // -5 is taken as a value even though it starts with a dash.
        assertEquals("-5", clq.lookup("-n", "--number", 2, false, false).getString());
        // -o is followed by -v, which is not taken as its value, so reading a string throws and -v
        // remains among the unused arguments.
        CLQ.Parameter output = clq.lookup("-o", "--output", "", 2, false, false);
        assertThrows(ArgumentException.class, () -> output.getString());
        assertEquals("mol.sdf", clq.notUsed());
        assertEquals("-v", clq.notUsed());
    }
}
