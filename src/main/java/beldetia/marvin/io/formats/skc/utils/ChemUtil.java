package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.AtomPropertyType;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chemical and numeric helpers of the SKC export.
 */
public class ChemUtil {

    /**
     * Aliases written as the symbol of the atom: the amino acids, which the import reads back as
     * pseudo atoms.
     */
    public static final List<String> pseudoAtoms = Collections.unmodifiableList(
            new ArrayList<String>(AtomPropertyType.aminoAcids));

    /**
     * The text record of a reaction "+" sign in the layout the import reads: the content size,
     * twelve empty bytes, one character, one style, the style flags, the alignment (34: centered
     * both ways), the style (font name in 32 bytes, style byte, size in tenths of a point at
     * bytes 61 and 62, which the export sets), the character with its style index, and fourteen
     * closing empty bytes.
     */
    public static final byte[] baseReactionData = {
        77, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 0, 0,
        1, 0, 0, 0,
        0, (byte) 0xc0, 0, 0,
        34, 0,
        'A', 'r', 'i', 'a', 'l', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0,
        0, 0,
        '+', 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private ChemUtil() {
    }

    /**
     * @param atno the atomic number
     * @return the symbol of the element or special atom, null if the number has none
     */
    public static String getAtomSymbolByType(int atno) {
        String symbol = atno > 0 ? MolAtom.symbolOf(atno) : "";
        return symbol.isEmpty() ? null : symbol;
    }

    /**
     * @param exponent one less than the power of two
     * @return 2 to the power of exponent + 1
     */
    public static int getFactorValue(int exponent) {
        return 1 << (exponent + 1);
    }

    /**
     * @param exponent one less than the power of two
     * @param less the value taken off
     * @return 2 to the power of exponent + 1, less the given value
     */
    public static int getFactorValue(int exponent, int less) {
        return getFactorValue(exponent) - less;
    }

    /**
     * @param exponent three less than the power of two
     * @param less the value taken off
     * @return 2 to the power of exponent + 3, less the given value
     */
    public static int getMinContrastValue(int exponent, int less) {
        return (1 << (exponent + 3)) - less;
    }
}
