package beldetia.struc;

/**
 * The kind of stereo center a parity belongs to, by the codes of MoleculeGraph.getParityType.
 */
public enum ParityType {
    /** no parity (0) */
    NONE,
    /** tetrahedral center (1) */
    TETRAHEDRAL,
    /** allene center (2) */
    ALLENE
}
