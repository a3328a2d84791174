/*
 * Collects structural group features by walking every group of a molecule. For each group whose
 * type is in a fixed list of polymer, multiple and mixture-like types, it runs seven independent
 * checks that add to one shared set. The repeating-unit checks depend on the group's runtime class
 * rather than its reported type. A listed type whose object is not a RepeatingUnitSgroup therefore
 * gets none of the SRU features.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The {@link SgroupFeatureCollector} is capable of collecting SGroup features.
 * 
 */
class SgroupFeatureCollector {

    /**
     * Membership is tested with List.contains, a linear scan over these sixteen types for each
     * group, and any type not listed is skipped entirely.
     */
    private static final List<SgroupType> acceptableSgroups = Arrays.asList(new SgroupType[] { SgroupType.MULTIPLE,
            SgroupType.SRU, SgroupType.ANY, SgroupType.COPOLYMER, SgroupType.COPOLYMER_ALT, SgroupType.COPOLYMER_BLK,
            SgroupType.COPOLYMER_RAN, SgroupType.CROSSLINK, SgroupType.MODIFICATION, SgroupType.GRAFT,
            SgroupType.MONOMER, SgroupType.MER, SgroupType.MIXTURE, SgroupType.FORMULATION, SgroupType.GENERIC,
            SgroupType.COMPONENT });

    public static EnumSet<SgroupFeature> collectFeatures(Molecule toCollectFrom) {
        EnumSet<SgroupFeature> retval = EnumSet.noneOf(SgroupFeature.class);
        IteratorFactory.SgroupIterator sgIterator = toCollectFrom.getSgroupIterator();
        while (sgIterator.hasNext()) {
            Sgroup sgroup = sgIterator.next();
            // No check stops the others, so one group can add several features, and because the
            // result is a set, repeats across groups collapse.
            if (acceptableSgroups.contains(sgroup.getSgroupType())) {
                checkTitle(sgroup, retval);
                checkSRUConnectivity(sgroup, retval);
                checkSRUCorrespondence(sgroup, retval);
                checkSRUBondConnection(sgroup, retval);
                checkSRUCrossingBonds(sgroup, retval);
                checkSRUFlip(sgroup, retval);
                checkMultiplier(sgroup, retval);
            }
        }
        return retval;
    }

    private static void checkMultiplier(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        if (sgroup instanceof MultipleSgroup) {
            retval.add(SgroupFeature.MULTIPLE_MULTIPLIER);
        }
    }

    private static void checkSRUFlip(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        if (sgroup instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sgroup).isFlipped()) {
            retval.add(SgroupFeature.SRU_FLIP);
        }
    }

    private static void checkSRUCrossingBonds(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        // SRU_CROSSING_BONDS comes from containsLadderTypePolymer, not from a count of crossing
        // bonds.
        if (sgroup instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sgroup).containsLadderTypePolymer()) {
            retval.add(SgroupFeature.SRU_CROSSING_BONDS);
        }

    }

    private static void checkSRUCorrespondence(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        // Correspondence counts as present whenever the getter returns non-null, regardless of its
        // content, and the bond-connection check below works the same way.
        if (sgroup instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sgroup).getBondCorrespondence() != null) {
            retval.add(SgroupFeature.SRU_CORRESPONDENCE);
        }
    }

    private static void checkSRUBondConnection(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        if (sgroup instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sgroup).getBondConnectionInfo() != null) {
            retval.add(SgroupFeature.SRU_BOND_CONNECTION);
        }
    }

    private static void checkSRUConnectivity(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            // Every repeating-unit group adds SRU_CONNECTIVITY, with no further condition.
            retval.add(SgroupFeature.SRU_CONNECTIVITY);
        }

    }

    private static void checkTitle(Sgroup sgroup, EnumSet<SgroupFeature> retval) {
        // TITLE is added for every accepted group except multiple groups, whether or not a title
        // is actually set.
        if (!(sgroup instanceof MultipleSgroup)) {
            retval.add(SgroupFeature.TITLE);
        }
    }

}
