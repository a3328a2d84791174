package beldetia.struc.features;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.EnumSet;

/**
 * Collects the bond features of a molecule. Package private.
 */
final class BondFeatureCollector {

    /**
     * Collects the bond features of a molecule.
     *
     * @param molecule The molecule
     * @return EnumSet with BondFeature instances
     */
    public static EnumSet<BondFeature> collectFeatures(Molecule molecule) {
        EnumSet<BondFeature> features = EnumSet.noneOf(BondFeature.class);
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            int flags = bond.getFlags();
            features.add(BondFeature.BOND_TYPE); // any bond found is of a given type
            if (bond.isQuery()) features.add(BondFeature.QUERY_BOND);
            if (bond.getType() == MolBond.COORDINATE) features.add(BondFeature.COORDINATE_BOND);
            if ((flags & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                features.add(BondFeature.WIGGLY);
            } else if ((flags & MolBond.STEREO1_MASK) != 0) {
                features.add(BondFeature.WEDGE);
            }
            // the molecule's own cis (128) or trans (64) answer; both together are unspecified
            int cisTrans = molecule.getStereo2(bond) & 0xc0;
            if (cisTrans == 64 || cisTrans == 128) features.add(BondFeature.DOUBLE_BOND_STEREO);
            if ((flags & MolBond.TOPOLOGY_MASK) != 0) features.add(BondFeature.TOPOLOGY);
            if ((flags & MolBond.REACTING_CENTER_MASK) != 0) features.add(BondFeature.REACTING_CENTER);
        }
        return features;
    }
}
