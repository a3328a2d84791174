package beldetia.struc.interfaces.chemicalgraph;

/**
 * Implicit hydrogen counts of the atoms.
 */
public interface StructureWithImplicitH {

    int getImplicitHCount(int atomIndex);
}
