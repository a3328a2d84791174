package beldetia.struc;

import java.io.Serializable;

/**
 * Base class of typed properties stored in an {@link MPropertyContainer}.
 * <p>
 * A property may depend on the coordinates of the molecule that holds it (for example stored
 * hydrogen directions). Such a property records the graph invariant change count of the molecule
 * it was made for; once the molecule changes, the container no longer reports it as valid.
 */
public abstract class MProp implements Serializable, Cloneable {

    private static final long serialVersionUID = -2383046218436380566L;

    /** Whether the value depends on the coordinates of the owner molecule. */
    private boolean coordDependent = false;

    /** Change count of the owner molecule the value was calculated for. */
    private long grinvCC = 0L;

    /**
     * Returns the stored value.
     * @return the value object
     */
    public abstract Object getPropValue();

    /**
     * Returns the type name, as {@code MPropFactory.createScalar} reads it.
     * @return the type name
     */
    public abstract String getPropType();

    /**
     * Returns the XSD type name of the value.
     * @return the XSD type name
     */
    public abstract String getPropXSDType();

    /**
     * Returns the value as a string in the given format.
     * @param format the format name
     * @param mode format dependent options
     * @return the string form of the value
     * @deprecated the string form is made by the property handler of the I/O module
     */
    @Deprecated
    public abstract String convertToString(String format, int mode);

    /**
     * Creates a deep copy of the property.
     * @return the copy
     */
    public abstract MProp cloneProp();

    /**
     * Returns the number of elements of an array value, or -1 for a scalar.
     * @return the array size, -1 for scalars
     */
    public int getPropArraySize() {
        return -1;
    }

    /**
     * Marks the property as coordinate dependent and records the change count of the molecule the
     * value belongs to.
     * @param grinvCC change count of the molecule, see {@code MoleculeGraph.getGrinvCC()}
     */
    public void setCoordDependent(long grinvCC) {
        coordDependent = true;
        this.grinvCC = grinvCC;
    }

    /**
     * Tells whether the value depends on the coordinates of the owner molecule.
     * @return true if coordinate dependent
     */
    public boolean isCoordDependent() {
        return coordDependent;
    }

    /**
     * Returns the change count recorded by {@link #setCoordDependent(long)}.
     * @return the recorded change count, 0 if none
     */
    public long getGrinvCC() {
        return grinvCC;
    }

    public Object clone() {
        return cloneProp();
    }
}
