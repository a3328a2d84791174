/*
 * Detects which atom-level features a molecule uses and returns them as an EnumSet. The static
 * collectFeatures creates a new private instance per call, so the feature set it fills is never
 * shared between calls. A bicyclo stereo recognizer runs once over the whole molecule to set the
 * global and local bicyclo flags. A loop then checks each atom's properties and parities against
 * their default values and adds one feature per non-default property.
 */
package beldetia.struc.features;

import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.EnumSet;

/**
 * Collects the atom features of a molecule. Package private.
 */
class AtomFeatureCollector {

    private Molecule molecule;
    /**
     * Accumulates features across the atom loop; duplicates collapse because it is a set.
     */
    private EnumSet<AtomFeature> features = EnumSet.noneOf(AtomFeature.class);

    private AtomFeatureCollector(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Collects the atom features of a molecule.
     *
     * @return The EnumSet collection of the detected features
     */
    private EnumSet<AtomFeature> collectFeatures() {
        // Any atom at all sets ATOM_TYPE, so an empty molecule can only add the bicyclo flags.
        if (molecule.getAtomCount() > 0) {
            features.add(AtomFeature.ATOM_TYPE); // any atom found is of a given type
        }
        // The recognizer must run calculateDescriptors before its descriptor lists are read.
        // LOCAL_BICYCLO_STEREO can also be set later by an atom's own bicyclo stereo.
        BicycloStereoRecognizer bicycloStereoRecognizer = new BicycloStereoRecognizer();
        bicycloStereoRecognizer.calculateDescriptors(molecule);
        if (!bicycloStereoRecognizer.getDescriptors().isEmpty()) {
            features.add(AtomFeature.GLOBAL_BICYCLO_STEREO);
        }
        if (!bicycloStereoRecognizer.getLocalDescriptors().isEmpty()) {
            features.add(AtomFeature.LOCAL_BICYCLO_STEREO);
        }

        // Iterates up to the graph union's atom count, fetching each atom and its parities by the
        // same index.
        for (int atomIdx = 0; atomIdx < molecule.getGraphUnion().getAtomCount(); atomIdx++) {
            MolAtom atom = molecule.getAtom(atomIdx);
            if (atom.isPseudo()) features.add(AtomFeature.PSEUDO_ATOM);
            if (atom.getCharge() != 0) features.add(AtomFeature.CHARGE);
            int atno = atom.getAtno();
            // Atomic numbers 7, 15 and 33 are nitrogen, phosphorus and arsenic. With implicit
            // hydrogens, query aromaticity 1 forces the feature, 0 falls back to checking for an
            // aromatic bond, and any other value never adds it.
            boolean isNPAS = (atno == 7 || atno == 15 || atno == 33);
            if (isNPAS && atom.getImplicitHcount() != 0) {
                int queryAromaticity = atom.getQueryAromaticity();
                if ((queryAromaticity == 0 && hasAromaticBond(atom)) || (queryAromaticity == 1)) {
                    features.add(AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS);
                }
            }
            if (atom.getMassno() > 0) features.add(AtomFeature.ISOTOPE);
            if (atom.getElectronProp() > 0) features.add(AtomFeature.ELECTRON_PROPERTY);
            if (atom.getAliasstr() != null) features.add(AtomFeature.ATOM_ALIAS);
            if (hasLinkNodeOut(atom)) features.add(AtomFeature.LINK_NODE_OUT);
            if (hasLinkNodeRepetition(atom)) features.add(AtomFeature.LINK_NODE_REPETITION);
            if (atom.getAtomMap() != 0) features.add(AtomFeature.ATOM_MAPPING);
            if (atom.getExtraLabel() != null) features.add(AtomFeature.EXTRA_LABEL);

            if (atom.getAtno() == 134) {
                features.add(AtomFeature.R_ATOM);
                // R_ATOM_LIGAND_ORDER is added only when the atom has more than one bond.
                if (atom.getBondCount() > 1) {
                    features.add(AtomFeature.R_ATOM_LIGAND_ORDER);
                }
            } else if (atom.getAtno() == 138) {
                features.add(AtomFeature.R_GROUP_ATTACHMENT_POINT);
            }

            if (atom.getAtno() == 131) features.add(AtomFeature.ANY_ATOM);
            if (atom.getAtno() == 132) features.add(AtomFeature.HETERO_ATOM);
            if (atom.getAtno() == 128) features.add(AtomFeature.LIST_ATOM);
            if (atom.getAtno() == 129) features.add(AtomFeature.NOT_LIST_ATOM);
            if (atom.hasQProps()) features.add(AtomFeature.QUERY_PROPERTIES);
            if (hasEnhancedStereo(atom)) features.add(AtomFeature.ENHANCED_STEREO);
            // -1 is the unset value, so 0 and above all count as a valence property.
            if (atom.getValenceProp() > -1) features.add(AtomFeature.VALENCE_PROPERTY);
            if (atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL)
                features.add(AtomFeature.RADICAL);
            if (atom.getReactionStereo() != 0) features.add(AtomFeature.REACTION_STEREO);

            if (hasResidue(atom)) features.add(AtomFeature.RESIDUE);

            if (hasCoordinates(atom)) features.add(AtomFeature.COORDINATES);

            int parity = molecule.getParity(atomIdx);
            // Parity 3 is folded into 0, so only the remaining nonzero parities set PARITY_GLOBAL.
            // Parity type 2 adds PARITY_ALLENE, type 1 adds PARITY_TETRAHEDRAL, and other types
            // add only the global flag.
            if (parity == 3) parity = 0; // ignore unspecified
            if (parity != 0) {
                features.add(AtomFeature.PARITY_GLOBAL);
                if (molecule.getParityType(atomIdx) == 2) {
                    features.add(AtomFeature.PARITY_ALLENE);
                }
                if (molecule.getParityType(atomIdx) == 1) {
                    features.add(AtomFeature.PARITY_TETRAHEDRAL);
                }
            }

            int localParity = molecule.getLocalParity(atomIdx);
            // Local parity uses the same rule: 3 is folded into 0 before the nonzero test.
            if (localParity == 3) localParity = 0; // ignore unspecified
            if (localParity != 0) {
                features.add(AtomFeature.PARITY_LOCAL);
            }

            if (atom.propertyCount() > 0) features.add(AtomFeature.ATOM_PROPERTY);
            if (atom.getBicycloStereo() != null) features.add(AtomFeature.LOCAL_BICYCLO_STEREO);
        }

        return features;
    }

    private static boolean hasAromaticBond(MolAtom atom) {
        for (MolBond bond : atom.getBondArray()) {
            // Masks the bond type to its low four bits, so flags in higher bits don't prevent a
            // match with 4.
            if ((bond.getType() & 0xf) == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCoordinates(MolAtom atom) {

        // An atom lying exactly at the origin counts as having no coordinates.
        return (atom.getX() != 0.0 || atom.getY() != 0.0 || atom.getZ() != 0.0);
    }

    private boolean hasResidue(MolAtom atom) {
        return (atom.getResidueType() != 0 || atom.getResidueSeq() != 0 || atom.getResidueAtomId() != 0);
    }

    private boolean hasEnhancedStereo(MolAtom atom) {
        // Stereo group type 0 together with group number 1 is the default pair; any other
        // combination counts as enhanced stereo.
        return (atom.getStereoGroupType() != 0 ||
                atom.getStereoGroupNumber() != 1);
    }

    private boolean hasLinkNodeOut(MolAtom atom) {
        // -1 in both outer-atom slots means no link node.
        return (atom.getLinkNodeOuterAtom(0) != -1 || atom.getLinkNodeOuterAtom(1) != -1);
    }

    private boolean hasLinkNodeRepetition(MolAtom atom) {
        // A repetition range of exactly 1..1 is the default; any other minimum or maximum counts.
        return (atom.getMinRepetitions() != 1 || atom.getMaxRepetitions() != 1);
    }

    public static EnumSet<AtomFeature> collectFeatures(Molecule molecule) {
        return new AtomFeatureCollector(molecule).collectFeatures();
    }
}
