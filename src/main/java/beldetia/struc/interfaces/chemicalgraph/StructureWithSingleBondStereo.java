package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondPropertyType;

/**
 * Wedge stereo of single bonds.
 */
public interface StructureWithSingleBondStereo {

    BondPropertyType.SingleBondStereo getSingleBondStereo(int connectionIndex);
}
