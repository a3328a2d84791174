package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondPropertyType;

/**
 * Cis/trans stereo of double bonds, relative to one ligand at each end.
 */
public interface StructureWithDoubleBondStereo {

    BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(int connectionIndex, int neighbour1AtomIndex, int neighbour2AtomIndex);

    BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(int connectionIndex, int neighbour1AtomIndex, int neighbour2AtomIndex);
}
