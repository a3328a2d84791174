/*
 * Scans every S-group of a molecule and, for each amino acid S-group, adds ONE_LETTER_NAME or
 * THREE_LETTER_NAME when that name is not the empty string. The result is the union over all such
 * groups, and it is empty when the molecule has none.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.EnumSet;

/**
 * Collects the AminoAcidSgroup features of a molecule. Package private.
 */
class AminoAcidSgroupFeatureCollector {


    /**
     * Collects the AminoAcidSgroup features of a molecule.
     *
     * @param molecule The molecule
     * @return EnumSet with AminoAcidSgroupFeature instances
     */

    public static EnumSet<AminoAcidSgroupFeature> collectFeatures(final Molecule molecule) {

        // The EnumSet de-duplicates, so many amino acid groups still yield each flag at most once.
        EnumSet<AminoAcidSgroupFeature> features = EnumSet.noneOf(AminoAcidSgroupFeature.class);
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof AminoAcidSgroup) {
                checkOneLetterName((AminoAcidSgroup) sgroup, features);
                checkThreeLetterName((AminoAcidSgroup) sgroup, features);
            }
        }
        return features;
    }

    private static void checkThreeLetterName(AminoAcidSgroup sgroup, EnumSet<AminoAcidSgroupFeature> featureList) {
        // Only an exact empty string counts as absent; a null name adds the feature because
        // "".equals(null) is false.
        if (!"".equals(sgroup.getThreeLetterName())) {
            featureList.add(AminoAcidSgroupFeature.THREE_LETTER_NAME);
        }
    }

    private static void checkOneLetterName(AminoAcidSgroup sgroup, EnumSet<AminoAcidSgroupFeature> featureList) {
        if (!"".equals(sgroup.getOneLetterName())) {
            featureList.add(AminoAcidSgroupFeature.ONE_LETTER_NAME);
        }
    }

}
