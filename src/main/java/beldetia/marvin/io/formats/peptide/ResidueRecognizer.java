/*
 * Checks whether a superatom S-group's structure matches a residue in one of three dictionaries
 * (amino acid, DNA, RNA). It can report the matching dictionary, residue name or residue, or copy
 * attachment points and leaving groups from the match onto the S-group. Each public lookup over
 * all dictionaries walks them in enum order, loading each on first use, and stops at the first
 * dictionary whose search returns a name. A search uses the S-group's exact graph as the target
 * and tries each dictionary entry with the same atom count as the query, keeping only that entry's
 * first hit. The hit must then agree with the S-group on leaving groups. The loaded dictionaries
 * are cached in a static array shared by every call.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.BondType;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ResidueRecognizer {

    /**
     * The ordinal of each constant is its slot in the dictionaries array, and the declaration
     * order is the order in which the all-dictionary lookups search.
     */
    public enum DictionaryName {
        AMINO_ACID, DNA, RNA;
    }

    private ResidueRecognizer() {}

    /**
     * Index i here and slot i of dictionaries refer to the same dictionary, because initDictionary
     * stores each one at its constant's ordinal.
     */
    private static final DictionaryName[] DICTIONARY_NAMES = DictionaryName.values();
    /**
     * Slots stay null until initDictionary fills them, so every access goes through initDictionary
     * first.
     */
    private static DefaultDictionary[] dictionaries = new DefaultDictionary[DICTIONARY_NAMES.length];

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return true if the molecule subgraph contains a residue defined in the {@code dictionary} dictionary
     */
    public static boolean contains(DictionaryName dictionary, SuperatomSgroup sgroup) {
        // The slot must be loaded before it is read; otherwise the overload below would receive
        // null.
        initDictionary(dictionary);
        return contains(dictionaries[dictionary.ordinal()], sgroup);
    }

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return true if the molecule subgraph contains an amino acid residue
     */
    public static boolean isAminoAcid(SuperatomSgroup sgroup) {
        return contains(DictionaryName.AMINO_ACID, sgroup);
    }

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return true if the molecule subgraph contains a DNA base
     */
    public static boolean isDNA(SuperatomSgroup sgroup) {
        return contains(DictionaryName.DNA, sgroup);
    }

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return true if the molecule subgraph contains an RNA base
     */
    public static boolean isRNA(SuperatomSgroup sgroup) {
        return contains(DictionaryName.RNA, sgroup);
    }

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return the dictionary containing a chemically and structurally identical residue if exists,
     *     {@code null} otherwise
     */
    public static DefaultDictionary getContainingDictionary(SuperatomSgroup sgroup) {
        // The first match wins, so an S-group that matches both the amino acid and DNA
        // dictionaries is reported as amino acid; if nothing matches, the method returns null.
        for (int i = 0; i < dictionaries.length; i++) {
            initDictionary(DICTIONARY_NAMES[i]);
            if (contains(dictionaries[i], sgroup)) {
                return dictionaries[i];
            }
        }
        return null;
    }

    /**
     * @param sgroup corresponding SgroupGraph
     * @return a chemically and structurally identical structure in the dictionary collection,
     *     {@code null} if there is none
     */
    public static SuperatomSgroup getMatchingDictionaryResidue(SuperatomSgroup sgroup) {
        SuperatomSgroup dictionaryResidue = null;
        for (int i = 0; i < dictionaries.length; i++) {
            initDictionary(DICTIONARY_NAMES[i]);
            String dictionaryResidueName = getNameInDictionary(dictionaries[i], sgroup);
            if (dictionaryResidueName != null) {
                // The residue is fetched by the name the search returned, from the same dictionary
                // that matched.
                return dictionaries[i].get(dictionaryResidueName);
            }
        }
        // Still null here, because any match has already returned inside the loop.
        return dictionaryResidue;
    }

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return the name of the chemically and structurally identical residue in the dictionary collection
     */
    public static String getNameInDictionary(SuperatomSgroup sgroup) {
        String name = null;
        for (int i = 0; i < dictionaries.length; i++) {
            initDictionary(DICTIONARY_NAMES[i]);
            String dictionaryResidueName = getNameInDictionary(dictionaries[i], sgroup);
            if (dictionaryResidueName != null) {
                return dictionaryResidueName;
            }
        }
        // Null when no dictionary produced a name.
        return name;
    }

    /**
     * @param dictionary the {@link DefaultDictionary} to check
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return the name of the chemically and structurally identical residue in the {@code dictionary} dictionary
     */
    public static String getNameInDictionary(DefaultDictionary dictionary, SuperatomSgroup sgroup) {
        // Passing false makes this a read-only check that never changes the S-group.
        return findMatchingStructureInDictionary(dictionary, sgroup, false);
    }

    /**
     * @param dictionary the {@link DefaultDictionary} to check
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     * @return true if the molecule subgraph contains a residue defined in the {@code dictionary} dictionary
     */
    public static boolean contains(DefaultDictionary dictionary, SuperatomSgroup sgroup) {
        return getNameInDictionary(dictionary, sgroup) != null;
    }

    /**
     * @param sgroup SgroupGraph wrapper of a molecule subgraph
     */
    public static void addMissingAttachments(SuperatomSgroup sgroup) {
        // With setLeavingGroups true, a hit whose attachments fit may add attachment points and
        // leaving groups to the S-group. The loop stops at the first dictionary that yields a
        // name, even if that name came from the read-only fallback and nothing was added.
        for (int i = 0; i < dictionaries.length; i++) {
            initDictionary(DICTIONARY_NAMES[i]);
            String dictionaryResidueName = findMatchingStructureInDictionary(dictionaries[i], sgroup, true);
            if (dictionaryResidueName != null) {
                return;
            }
        }
    }

    /**
     * Loads a dictionary once and keeps it. Later calls for the same constant return right away
     * because its slot is no longer null.
     */
    private static void initDictionary(DictionaryName dictionary) {
        if (dictionaries[dictionary.ordinal()] == null) {
            switch (dictionary) {
                case AMINO_ACID:
                    dictionaries[dictionary.ordinal()] = Dictionaries.getAminoAcidDictionary(false);
                    break;
                case DNA:
                    dictionaries[dictionary.ordinal()] = Dictionaries.getFastaDNADictionary();
                    break;
                case RNA:
                    dictionaries[dictionary.ordinal()] = Dictionaries.getFastaRNADictionary();
                    break;
                default:
                    dictionaries[dictionary.ordinal()] = new DefaultDictionary();
                    break;
            }
        }
    }

    private static String findMatchingStructureInDictionary(DefaultDictionary dictionary, SuperatomSgroup sgroup, boolean setLeavingGroups) {
        // The target is built once per dictionary search and reused for every query tried against
        // it.
        SubstructureSearch substructureSearch = initSubstructureSearch(sgroup);
        // The branch depends on the dictionary's class, not on which enum constant selected it.
        if (dictionary instanceof AminoAcidDictionary) {
            // One aromatic bond is enough to limit the search to the aromatic amino acid subset;
            // the rest of the dictionary is not tried.
            if (hasAromaticBond(sgroup)) {
                return ResidueRecognizer.search(((AminoAcidDictionary) dictionary).getAromaticAASgroups(), substructureSearch, sgroup, setLeavingGroups, false);
            }
            return ResidueRecognizer.search(dictionary, substructureSearch, sgroup, setLeavingGroups, false);
        } else {
            // Every dictionary that is not an amino acid dictionary is searched with both sides
            // aromatized.
            return ResidueRecognizer.search(dictionary, substructureSearch, sgroup, setLeavingGroups, true);
        }
    }

    private static boolean hasAromaticBond(SuperatomSgroup sgroup) {
        // A bondless S-group has nothing to iterate, so the method returns false.
        for (MolBond bond : sgroup.getBondArray()) {
            // 4 is the aromatic bond type
            if (bond.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    private static String search(Map<String, SuperatomSgroup> sgroups, SubstructureSearch substructureSearch, SuperatomSgroup sgroup, boolean setLeavingGroups, boolean aromatize) {
        if (aromatize) {
            // The shared target is aromatized once before the loop, so every query is compared
            // against the aromatic form.
            substructureSearch.getTarget().aromatize();
        }
        // Entries are visited in key-set order, so when several entries match, that order decides
        // which name is returned.
        for (String name : sgroups.keySet()) {
            SuperatomSgroup dictionarySgroup = sgroups.get(name);
            // Only entries with the same atom count are tried. For example, a 12-atom S-group is
            // never compared with an 11-atom entry, so a hit maps the query onto the whole target.
            if (dictionarySgroup.getAtomCount() == sgroup.getAtomCount()) {
                // A new query molecule is built for each entry. It is aromatized in the same way
                // as the target so that bond types can be compared.
                Molecule dictionaryStructure = createMoleculeFromSgroupGraph(dictionarySgroup);
                if (aromatize) {
                    dictionaryStructure.aromatize();
                }
                substructureSearch.setQuery(dictionaryStructure);
                // Only the first hit is examined; other mappings of the same entry are not tried
                // when this one fails the leaving-group checks.
                if (substructureSearch.hasNextHit()) {
                    // hitIndices is used below as a lookup from a dictionary S-group atom's index
                    // to the index of the matched S-group atom.
                    int[] hitIndices = substructureSearch.nextHit();
                    // When setting fails, control falls through to the read-only check, so a name
                    // can still be returned with the S-group left unchanged.
                    if (setLeavingGroups && checkAndSetLeavingGroups(sgroup, dictionarySgroup, hitIndices)) {
                        return name;
                    }
                    if (areLeavingGroupsOK(sgroup, dictionarySgroup, hitIndices)) {
                        return name;
                    }
                }
            }
        }
        return null;
    }

    private static SubstructureSearch initSubstructureSearch(SuperatomSgroup sgroup) {
        // Charges must match, implicit hydrogens are not matched, and atoms and bonds must match
        // exactly.
        SssSearchOptions options = new SssSearchOptions.Builder()
                .chargeMatching(true)
                .queryPropertyMatching(true)
                .implicitHMatchingEnabled(false)
                .exactQueryAtomMatching(true)
                .exactQueryBondMatching(true)
                .build();
        SubstructureSearch substructureSearch = new SubstructureSearch(options);
        // The target stays fixed for the whole search; only the query changes per entry.
        substructureSearch.setTarget(createMoleculeFromSgroupGraph(sgroup));
        return substructureSearch;
    }

    private static Molecule createMoleculeFromSgroupGraph(SuperatomSgroup sgroup) {
        // The exact graph is fused into a new Molecule so that it can serve as a standalone search
        // molecule.
        Molecule sgroupStructure = new Molecule();
        sgroupStructure.fuse(SuperatomSgroupUtil.getExactSgroupGraph(sgroup).clone());
        return sgroupStructure;
    }

    private static boolean areLeavingGroupsOK(SuperatomSgroup sgroup, SuperatomSgroup dictionarySgroup, int[] hitIndices) {
        // An S-group without attachment points accepts any hit.
        if (sgroup.getAttachmentPointCount() == 0) {
            return true;
        }
        // A missing attachment point or leaving group on the S-group side is not a mismatch; only
        // leaving groups present on both sides are compared.
        for (AttachmentPoint dictionaryAp : dictionarySgroup.getAttachmentPoints()) {
            if (dictionaryAp.hasLeavingGroup()) {
                MolAtom dictionaryApAtom = dictionaryAp.getAtom();
                // The dictionary atom's index is used as the query index, which relies on the
                // query molecule keeping the dictionary S-group's atom order.
                int targetAtomIndex = hitIndices[dictionarySgroup.indexOf(dictionaryApAtom)];
                MolAtom ap2 = sgroup.getAtom(targetAtomIndex);
                AttachmentPoint ap = findAttachmentPoint(sgroup, ap2);
                if (ap != null && ap.hasLeavingGroup()) {
                    AttachmentPoint ap1 = dictionaryAp;
                    if (!isEqualLeavingGroups(ap1, ap)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean checkAndSetLeavingGroups(SuperatomSgroup sgroup, SuperatomSgroup dictionarySgroup, int[] hitIndices) {
        // The two pairs of lists are parallel by index. Changes are only collected in the loop and
        // applied after every attachment point has passed, so a rejected match returns false
        // before anything is modified.
        List<AttachmentPoint> missingAps = new ArrayList<>();
        List<MolAtom> attachedAtoms = new ArrayList<>();
        List<AttachmentPoint> leavingGroups = new ArrayList<>();
        List<AttachmentPoint> existingLeavingGroups = new ArrayList<>();
        for (AttachmentPoint dictionaryAp : dictionarySgroup.getAttachmentPoints()) {
            int targetAtomIndex = hitIndices[dictionarySgroup.indexOf(dictionaryAp.getAtom())];
            MolAtom atom = sgroup.getAtom(targetAtomIndex);
            AttachmentPoint ap = findAttachmentPoint(sgroup, atom);
            if (ap == null) {
                // An attachment point is added only if its order number is not already used
                // elsewhere in the S-group, so no order number is duplicated.
                if (!SuperatomSgroupUtil.isUsedOrder(sgroup, dictionaryAp.getOrder())) {
                    missingAps.add(dictionaryAp);
                    attachedAtoms.add(atom);
                }
            } else {
                // If an attachment point already exists at the mapped atom with a different order
                // number, the whole match is rejected.
                if (dictionaryAp.getOrder() != ap.getOrder()) {
                    return false;
                }
                if (dictionaryAp.hasLeavingGroup()) {
                    if (ap.hasLeavingGroup()) {
                        AttachmentPoint ap1 = dictionaryAp;
                        if (!isEqualLeavingGroups(ap1, ap)) {
                            return false;
                        }
                    } else {
                        // The S-group's attachment point has no leaving group yet, so the
                        // dictionary's leaving group is queued to be copied onto it.
                        leavingGroups.add(dictionaryAp);
                        existingLeavingGroups.add(ap);
                    }
                }
            }
        }
        // This runs only after the loop has finished without rejecting, which is why rejection
        // leaves the S-group unchanged.
        addMissingAttachments(sgroup, missingAps, attachedAtoms);
        addMissingLeavingGroups(sgroup, leavingGroups, existingLeavingGroups);

        return true;
    }

    private static void addMissingLeavingGroups(SuperatomSgroup sgroup, List<AttachmentPoint> leavingGroups, List<AttachmentPoint> existingLeavingGroups) {
        for (int i = 0; i < leavingGroups.size(); i++) {
            AttachmentPoint dictionaryAp = leavingGroups.get(i);
            // The leaving group is attached to the S-group's own order number; the atomic number,
            // alternative name and crossing bond type come from the dictionary's attachment point.
            sgroup.setLeavingGroup(existingLeavingGroups.get(i).getOrder(),
                    dictionaryAp.getLeavingGroupAtom().getAtno(),
                    dictionaryAp.getLeavingGroupAlternativeName(),
                    BondType.createBondType(dictionaryAp.getCrossingBondType()));
        }
    }

    private static void addMissingAttachments(SuperatomSgroup sgroup, List<AttachmentPoint> missingAps, List<MolAtom> attachedAtoms) {
        for (int i = 0; i < missingAps.size(); i++) {
            AttachmentPoint dictionaryAp = missingAps.get(i);
            // The value returned for the new attachment point is the key used to attach its
            // leaving group.
            int targetAp = sgroup.addAttachmentPoint(attachedAtoms.get(i), dictionaryAp.getOrder());
            if (dictionaryAp.hasLeavingGroup()) {
                sgroup.setLeavingGroup(targetAp,
                        dictionaryAp.getLeavingGroupAtom().getAtno(),
                        dictionaryAp.getLeavingGroupAlternativeName(),
                        BondType.createBondType(dictionaryAp.getCrossingBondType()));
            }
        }
    }

    /**
     * An atom carrying more than one attachment-point order throws; this exception can escape from
     * the public lookups, including the read-only ones.
     */
    private static AttachmentPoint findAttachmentPoint(SuperatomSgroup sgroup, MolAtom atom) {
        List<Integer> attachmentPointOrders = sgroup.getAttachmentPointOrders(atom);
        if (attachmentPointOrders.size() > 1) {
            throw new UnsupportedOperationException("Residue checking with several attachments at one atom is not supported yet.");
        }
        // If the atom has no attachment-point order, the result is null.
        return (attachmentPointOrders.size() == 1) ? sgroup.getAttachmentPoint(attachmentPointOrders.get(0)) : null;
    }

    private static boolean isEqualLeavingGroups(AttachmentPoint ap1, AttachmentPoint ap2) {
        // Two leaving groups are equal only if both the atomic numbers and the bond types are
        // equal.
        boolean isEqualLeavingGroupAtoms = ap1.getLeavingGroupAtom().getAtno() == ap2.getLeavingGroupAtom().getAtno();
        // The type of the real bond is used when one exists, and the crossing bond type otherwise.
        // For example, a real single bond (type 1) on one side and a missing bond with crossing
        // type 1 on the other compare as equal.
        int bondType1 = ap1.getBond() == null ? ap1.getCrossingBondType() : ap1.getBond().getType();
        int bondType2 = ap2.getBond() == null ? ap2.getCrossingBondType() : ap2.getBond().getType();
        boolean isEqualBondLeavingGroups = bondType1 == bondType2;
        return isEqualLeavingGroupAtoms && isEqualBondLeavingGroups;
    }

}
