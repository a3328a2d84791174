/*
 * Builds a map from feature categories to the sets of features a molecule uses. It runs one
 * collector per category and keeps only non-empty results. collectFeatures first picks the
 * molecule to inspect. If the molecule reports expandable groups, expandSgroups is called on a
 * clone rather than on m, and every collector then reads that same object. Reaction and Markush
 * categories are collected only when that object is of the matching subclass. removeAll is a
 * separate helper that subtracts one such category map from another in place.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SgroupType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The {@link FeatureCollector} is capable of collecting various features of a molecule.
 * 
 */
public class FeatureCollector {

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private FeatureCollector() {

    }

    public static FeatureCollection collectFeatures(Molecule m) {
        Molecule toCollectFrom = m;
        // The argument 0 is passed as given to isExpandable. When it answers true, all later
        // collectors read the expanded clone instead of m.
        if (m.isExpandable(0)) {
            toCollectFrom = m.clone();
            toCollectFrom.expandSgroups();
        }
        FeatureCollection retval = new FeatureCollection();

        // Atom
        EnumSet<AtomFeature> features = AtomFeatureCollector.collectFeatures(toCollectFrom);
        // A category whose set is empty gets no key at all, so a missing key means nothing was
        // found. removeAll keeps the same convention by dropping keys that end up empty.
        if (!features.isEmpty()) {
            retval.put(FeatureType.ATOM, features);
        }

        // Bond
        EnumSet<BondFeature> bondFeatures = BondFeatureCollector.collectFeatures(toCollectFrom);
        if (!bondFeatures.isEmpty()) {
            retval.put(FeatureType.BOND, bondFeatures);
        }

        // SgroupType
        EnumSet<SgroupType> sgroupTypes = SgroupTypeCollector.collectFeatures(toCollectFrom);
        if (!sgroupTypes.isEmpty()) {
            retval.put(FeatureType.SGROUP_TYPE, sgroupTypes);
        }

        // Sgroup
        EnumSet<SgroupFeature> sgroupFeatures = SgroupFeatureCollector.collectFeatures(toCollectFrom);
        if (!sgroupFeatures.isEmpty()) {
            retval.put(FeatureType.SGROUP, sgroupFeatures);
        }

        // Amino acid Sgroup
        EnumSet<AminoAcidSgroupFeature> aminoacidSgroupfeatures = AminoAcidSgroupFeatureCollector.collectFeatures(toCollectFrom);
        if (!aminoacidSgroupfeatures.isEmpty()) {
            retval.put(FeatureType.AMINOACID_SGROUP, aminoacidSgroupfeatures);
        }

        // Superatom Sgroup
        EnumSet<SuperatomSgroupFeature> superatomSgroupfeatures = SuperatomSgroupFeatureCollector.collectFeatures(toCollectFrom);
        if (!superatomSgroupfeatures.isEmpty()) {
            retval.put(FeatureType.SUPERATOM_SGROUP, superatomSgroupfeatures);
        }

        // Data Sgroup
        EnumSet<DataSgroupFeature> dataSgroupfeatures = DataSgroupFeatureCollector.collectFeatures(toCollectFrom);
        if (!dataSgroupfeatures.isEmpty()) {
            retval.put(FeatureType.DATA_SGROUP, dataSgroupfeatures);
        }

        // Molecule
        EnumSet<MoleculeFeature> moleculeFeatures = MoleculeFeatureCollector.collectFeatures(toCollectFrom);
        if (!moleculeFeatures.isEmpty()) {
            retval.put(FeatureType.MOLECULE, moleculeFeatures);
        }

        // MoleculeType
        EnumSet<MoleculeType> moleculeTypes = EnumSet.of(MoleculeTypeChecker.getMoleculeType(toCollectFrom));
        // getMoleculeType never returns null and EnumSet.of with one element is never empty, so
        // MOLECULE_TYPE is always present in the result.
        if (!moleculeTypes.isEmpty()) {
            retval.put(FeatureType.MOLECULE_TYPE, moleculeTypes);
        }

        // Multicenter SGroup
        MulticenterSgroupFeatureCollector multicenterSgroupFC = new MulticenterSgroupFeatureCollector(toCollectFrom);
        EnumSet<MulticenterSgroupFeature> multicenterSgroupFeatures = multicenterSgroupFC.collectFeatures();
        if (!multicenterSgroupFeatures.isEmpty()) {
            retval.put(FeatureType.MULTICENTER_SGROUP, multicenterSgroupFeatures);
        }

        // Reaction
        if (toCollectFrom instanceof RxnMolecule) {
            EnumSet<ReactionFeature> reactionFeatures = ReactionFeatureCollector.collectFeatures((RxnMolecule) toCollectFrom);
            if (!reactionFeatures.isEmpty()) {
                retval.put(FeatureType.REACTION, reactionFeatures);
            }
        }

        // Markush
        if (toCollectFrom instanceof RgMolecule) {
            EnumSet<RgMoleculeFeature> markushFeatures = RgMoleculeFeatureCollector.collectFeatures((RgMolecule) toCollectFrom);
            if (!markushFeatures.isEmpty()) {
                retval.put(FeatureType.MARKUSH, markushFeatures);
            }
        }

        return retval;
    }

    /**
     * Removes elements of {@code to} from the collections of {@code from} with matching keys. Removes key if the
     * collection has no elements after the removal.
     */
    public static <K, V extends Collection<?>> void removeAll(Map<K, V> from, Map<K, V> to) {
        // Walking the keys through an explicit Iterator lets keys.remove() delete entries during
        // the loop without a ConcurrentModificationException.
        Iterator<K> keys = from.keySet().iterator();
        while (keys.hasNext()) {
            K key = keys.next();
            if (to.containsKey(key)) {
                Collection<?> fromCol = from.get(key);
                // This changes the collection stored in from in place, while to is only read.
                // Example: from {ATOM:[a,b]} and to {ATOM:[a,b], BOND:[c]} removes both elements.
                // ATOM is left empty, so its key is dropped, and BOND is ignored because from has
                // no such key.
                fromCol.removeAll(to.get(key));
                if (fromCol.isEmpty()) {
                    keys.remove();
                }
            }
        }
    }

}
