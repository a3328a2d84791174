package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.BondPropertyType;

/**
 * Sets cis/trans stereo of double bonds, relative to the two given ligands.
 */
public interface DoubleBondStereoSetter {

    boolean hasGlobalDoubleBondStereos();

    void setGlobalDoubleBondStereo(int connectionIndex, int neighbour1AtomIndex, int neighbour2AtomIndex, BondPropertyType.DoubleBondStereo doubleBondStereo);

    boolean hasLocalDoubleBondStereos();

    void setLocalDoubleBondStereo(int connectionIndex, int neighbour1AtomIndex, int neighbour2AtomIndex, BondPropertyType.DoubleBondStereo doubleBondStereo);
}
