/*
 * Maps each FeatureType category to an EnumSet of that category's feature enum. Typed getters cast
 * the stored set back to its element type, and typed setters store a copy of the given set under
 * the matching key. merge unions another collection into this one, and the copy constructor uses
 * merge to start from another collection. A category that was never set is absent, so its getter
 * returns null.
 */
package beldetia.struc.features;

import beldetia.struc.SgroupType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * Collection of features.
 */
public class FeatureCollection extends EnumMap<FeatureType, EnumSet<?>> {

    /**
     * Starts with no categories; getters return null until a setter or merge fills them.
     */
    public FeatureCollection() {
        super(FeatureType.class);
    }


    /**
     * Every set is copied through merge, so later changes to the source collection don't reach
     * this one.
     */
    public FeatureCollection(FeatureCollection featureCollection) {
        super(FeatureType.class);
        merge(featureCollection);
    }


    public EnumSet<MoleculeFeature> getMoleculeFeatures() {
        // Unchecked cast: it relies on setMoleculeFeatures or merge having stored the right enum
        // type under this key. The returned set is the stored one, so changing it changes this
        // collection.
        return (EnumSet<MoleculeFeature>) get(FeatureType.MOLECULE);
    }


    public EnumSet<MoleculeType> getMoleculeTypes() {
        return (EnumSet<MoleculeType>) get(FeatureType.MOLECULE_TYPE);
    }


    public EnumSet<AtomFeature> getAtomFeatures() {
        return (EnumSet<AtomFeature>) get(FeatureType.ATOM);
    }


    public EnumSet<BondFeature> getBondFeatures() {
        return (EnumSet<BondFeature>) get(FeatureType.BOND);
    }


    public EnumSet<ReactionFeature> getReactionFeatures() {
        return (EnumSet<ReactionFeature>) get(FeatureType.REACTION);
    }


    public EnumSet<SgroupFeature> getSgroupFeatures() {
        return (EnumSet<SgroupFeature>) get(FeatureType.SGROUP);
    }


    public EnumSet<DataSgroupFeature> getDataSgroupFeatures() {
        return (EnumSet<DataSgroupFeature>) get(FeatureType.DATA_SGROUP);
    }


    public EnumSet<AminoAcidSgroupFeature> getAminoAcidSgroupFeatures() {
        return (EnumSet<AminoAcidSgroupFeature>) get(FeatureType.AMINOACID_SGROUP);
    }


    public EnumSet<SuperatomSgroupFeature> getSuperatomSgroupFeatures() {
        return (EnumSet<SuperatomSgroupFeature>) get(FeatureType.SUPERATOM_SGROUP);
    }


    public EnumSet<MulticenterSgroupFeature> getMulticenterFeatures() {
        return (EnumSet<MulticenterSgroupFeature>) get(FeatureType.MULTICENTER_SGROUP);
    }


    public EnumSet<SgroupType> getSgroupTypes() {
        return (EnumSet<SgroupType>) get(FeatureType.SGROUP_TYPE);
    }


    public EnumSet<RgMoleculeFeature> getMarkushFeatures() {
        return (EnumSet<RgMoleculeFeature>) get(FeatureType.MARKUSH);
    }


    public void setMoleculeFeatures(EnumSet<MoleculeFeature> moleculeFeatures) {
        // EnumSet.copyOf on an EnumSet also accepts an empty set, and the copy keeps the caller's
        // later edits out of this collection; passing null throws NullPointerException.
        put(FeatureType.MOLECULE, EnumSet.copyOf(moleculeFeatures));
    }


    public void setMoleculeTypes(EnumSet<MoleculeType> moleculeTypes) {
        put(FeatureType.MOLECULE_TYPE, EnumSet.copyOf(moleculeTypes));
    }


    public void setAtomFeatures(EnumSet<AtomFeature> atomFeatures) {
        put(FeatureType.ATOM, EnumSet.copyOf(atomFeatures));
    }


    public void setBondFeatures(EnumSet<BondFeature> bondFeatures) {
        put(FeatureType.BOND, EnumSet.copyOf(bondFeatures));
    }


    public void setReactionFeatures(EnumSet<ReactionFeature> reactionFeatures) {
        put(FeatureType.REACTION, EnumSet.copyOf(reactionFeatures));
    }


    public void setSgroupFeatures(EnumSet<SgroupFeature> sgroupFeatures) {
        put(FeatureType.SGROUP, EnumSet.copyOf(sgroupFeatures));
    }


    public void setDataSgroupFeatures(EnumSet<DataSgroupFeature> dataSgroupFeatures) {
        put(FeatureType.DATA_SGROUP, EnumSet.copyOf(dataSgroupFeatures));
    }


    public void setAminoAcidSgroupFeatures(EnumSet<AminoAcidSgroupFeature> aminoAcidSgroupFeatures) {
        put(FeatureType.AMINOACID_SGROUP, EnumSet.copyOf(aminoAcidSgroupFeatures));
    }


    public void setSuperatomSgroupFeatures(EnumSet<SuperatomSgroupFeature> superatomSgroupFeatures) {
        put(FeatureType.SUPERATOM_SGROUP, EnumSet.copyOf(superatomSgroupFeatures));
    }


    public void setMulticenterFeatures(EnumSet<MulticenterSgroupFeature> multicenterSgroupFeatures) {
        put(FeatureType.MULTICENTER_SGROUP, EnumSet.copyOf(multicenterSgroupFeatures));
    }

    public void setSgroupTypes(EnumSet<SgroupType> sgroupTypes) {
        put(FeatureType.SGROUP_TYPE, EnumSet.copyOf(sgroupTypes));
    }


    public void setMarkushFeatures(EnumSet<RgMoleculeFeature> markushFeatures) {
        put(FeatureType.MARKUSH, EnumSet.copyOf(markushFeatures));
    }


    public void merge(FeatureCollection featureCollection) {
        // For each category in the argument, an existing set gets a union in place and a missing
        // one gets a copy. E.g. this ATOM={CHARGE} merged with ATOM={ISOTOPE}, BOND={...} yields
        // ATOM={CHARGE, ISOTOPE} and a copied BOND set. Raw casts are needed because the values
        // are typed as EnumSet<?>.
        for (FeatureType featureType : featureCollection.keySet()) {
            if (containsKey(featureType)) {
                ((Set) get(featureType)).addAll((Collection) featureCollection.get(featureType));
            } else {
                put(featureType, EnumSet.copyOf((EnumSet) featureCollection.get(featureType)));
            }
        }
    }
}
