package beldetia.struc.interfaces.chemicalgraph;

/**
 * The valence property of the atoms.
 */
public interface StructureWithValenceProperty {

    /**
     * @return the valence set on the atom, -1 if none is set
     */
    int getValenceProperty(int nodeIndex);
}
