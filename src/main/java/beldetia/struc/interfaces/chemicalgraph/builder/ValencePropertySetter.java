package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Sets the valence property of atoms.
 */
public interface ValencePropertySetter {

    boolean hasValenceProperty();

    void setValenceProperty(int atomIndex, int valence);
}
