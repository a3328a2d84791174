package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.BondPropertyType;

/**
 * Sets the wedge stereo of single bonds.
 */
public interface SingleBondStereoSetter {

    boolean hasSingleBondStereo();

    void setSingleBondStereo(int connectionIndex, BondPropertyType.SingleBondStereo singleBondStereo);
}
