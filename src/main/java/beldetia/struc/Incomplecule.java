package beldetia.struc;

/**
 * The data every structure gives: a name, properties, and the numbers of
 * atoms and bonds.
 */
public interface Incomplecule {

    /**
     * Gets the name of the structure.
     */
    String getName();

    /**
     * Gets the number of atoms.
     */
    int getAtomCount();

    /**
     * Gets the number of bonds.
     */
    int getBondCount();

    /**
     * Gets the property container.
     */
    MPropertyContainer properties();
}
