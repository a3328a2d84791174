package beldetia.marvin.paint.internal;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Helpers shared by the molecule painter and its bound calculation.
 */
public class MoleculePaintingUtil {

    private static final String REGNO_PROPERTY = "$REGNO";

    private MoleculePaintingUtil() {
    }

    /**
     * Returns the lines that show the registry number of a molecule read from an RDfile. The
     * number is stored as a two letter code and the number, for example "MI123" for an internal
     * molecule number; it is shown as the RDfile writes it, "$MIREG 123".
     *
     * @param mol the molecule
     * @return the lines to show, or null if the molecule has no registry number
     */
    static String[] decodeRegno(MoleculeGraph mol) {
        if (!(mol instanceof Molecule)) {
            return null;
        }
        Object value = ((Molecule) mol).getPropertyObject(REGNO_PROPERTY);
        if (value == null || value.toString().length() == 0) {
            return null;
        }
        String regno = value.toString();
        String code = regno.length() >= 2 ? regno.substring(0, 2) : "";
        if (code.equals("MI") || code.equals("ME") || code.equals("RI") || code.equals("RE")) {
            return new String[] {"$" + code + "REG " + regno.substring(2).trim()};
        }
        return new String[] {regno};
    }
}
