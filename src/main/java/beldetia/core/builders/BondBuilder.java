package beldetia.core.builders;

import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;

/**
 * Builds one bond; the bond is made by {@link #add()}.
 *
 * @param <B> the type of the built bond
 */
public interface BondBuilder<B> {

    void setType(BondType type);

    void setStereo(StereoType stereo);

    void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo);

    /**
     * Marks the bond's stereo configuration as taking part in searches.
     */
    void setStereoSearch();

    void setReactingCenter(BondPropertyType.ReactingCenter center);

    void setTopology(BondPropertyType.Topology topology);

    /**
     * Adds the bond to the molecule.
     *
     * @return the bond
     */
    B add();
}
