package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

/**
 * Placement of the second line of a double (or aromatic) bond relative to the line between the two
 * atoms.
 */
public class DoubleBondAlignment {

    private DoubleBondAlignment() {
    }

    /**
     * ALIGN_CENTER puts the two lines symmetrically around the atom-atom line. ALIGN_LEFT and
     * ALIGN_RIGHT keep one line on the atom-atom line and put the other one on that side.
     */
    public enum Value {
        ALIGN_CENTER,
        ALIGN_LEFT,
        ALIGN_RIGHT
    }
}
