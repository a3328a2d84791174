/*
 * Reports Markush features of an R-group molecule. R_GROUP_DEFINITION is added when the molecule
 * has at least one R-group, and R_LOGIC when RgMoleculeUtil finds R-logic. The two checks are
 * independent.
 */
package beldetia.struc.features;

import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;

import java.util.EnumSet;

/**
 * {@link RgMoleculeFeatureCollector} is responsible to collect {@link RgMoleculeFeature}s.
 * 
 */
final class RgMoleculeFeatureCollector {

    public static EnumSet<RgMoleculeFeature> collectFeatures(RgMolecule m) {
        EnumSet<RgMoleculeFeature> retval = EnumSet.noneOf(RgMoleculeFeature.class);
        if (m.getRgroupCount() > 0) {
            retval.add(RgMoleculeFeature.R_GROUP_DEFINITION);
        }
        if (RgMoleculeUtil.hasRlogic(m)) {
            retval.add(RgMoleculeFeature.R_LOGIC);
        }
        return retval;
    }
}
