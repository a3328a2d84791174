/*
 * Flags whether any multicenter group of a molecule has a central atom set. The molecule and
 * result set are held as instance state, which collectFeatures fills.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.EnumSet;

/**
 * {@link MulticenterSgroupFeatureCollector} is responsible for collecting {@link MulticenterSgroupFeature}s.
 * 
 */
class MulticenterSgroupFeatureCollector {

    private Molecule molecule;
    /**
     * The set is an instance field, so calling collectFeatures again returns the same set object.
     */
    private EnumSet<MulticenterSgroupFeature> features = EnumSet.noneOf(MulticenterSgroupFeature.class);

    public MulticenterSgroupFeatureCollector(Molecule toCollectFrom) {
        this.molecule = toCollectFrom;
    }

    public EnumSet<MulticenterSgroupFeature> collectFeatures() {
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof MulticenterSgroup && ((MulticenterSgroup) sgroup).getCentralAtom() != null) {
                features.add(MulticenterSgroupFeature.CENTRAL_ATOM);
                // CENTRAL_ATOM is the only feature this collector adds, so the loop stops at the
                // first match.
                break;
            }
        }
        return features;
    }
}
