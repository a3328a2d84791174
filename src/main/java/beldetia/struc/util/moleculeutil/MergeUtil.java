package beldetia.struc.util.moleculeutil;

import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class MergeUtil {

    /**
     * getPreferredTypedBond keeps the first bond when the result is > 0. This comparator never
     * returns 0, so equal types keep the first bond. Type 2 vs 1 keeps the first; 1 vs 2 keeps the
     * second; a type 4 first bond is always kept.
     */
    public static final Comparator<MolBond> DEFAULT_BOND_COMPARATOR =
            new Comparator<MolBond>() {
                @Override
                public int compare(MolBond o1, MolBond o2) {
                    //          Prefer the first bond if its type is 4 or not lower
                    //          than the other's, unless the other one is of type 4
                    if (o1.getType() == 4) {
                        return 1;
                    } else if (o2.getType() == 4) {
                        return -1;
                    } else {
                        return (o1.getType() >= o2.getType()) ? 1 : -1;
                    }
                }
            };

    /**
     * Replaces the <code>oldAtom</code> with <code>newAtom</code>. The
     * attributes of the <code>oldAtom</code> are ignored and all atom and bond
     * attributes of the <code>newAtom</code> will be preserved.
     * <p/>
     * This method is similar to {@link MoleculeGraph#replaceAtom(int, MolAtom)}
     * but it also handles the <code>newAtom</code> properly when it already has
     * bonds and can be added to another molecule's atom list.
     * <p/>
     * If <code>fuseFragments</code> is <code>true</code> and the newly added atom's
     * parent molecule is not the parent of the old atom then by default the
     * two fragment will be fused into one. If this is a problem, then one can
     * choose to change this behavior to simply adding the new atom <code>fuseFragments</code>
     * to be <code>false</code>.
     *
     * @param oldAtom        atom to be replaced
     * @param newAtom        atom that will replace the oldAtom
     * @param atomOrderToUse decides which bond to keep in case of double
     *                       bonds
     * @param fuseFragments  whether fragments containing the two atoms should
     *                       be fused or the fragment containing the <code>newAtom</code>
     *                       should be removed completely from its parent molecule
     * @throws UnsupportedOperationException if {@link #isMergePossible(beldetia.struc.MolAtom, beldetia.struc.MolAtom) }
     *                                       returns false
     */
    public static void mergeAtoms(MolAtom oldAtom, MolAtom newAtom,
                                  Comparator<MolBond> atomOrderToUse,
                                  boolean fuseFragments) {
        // Returns before the checks, so merging an atom with itself succeeds even without a
        // parent.
        if (oldAtom == newAtom) {
            return;
        }
        // Validation runs before any change, so a rejected merge leaves both molecules as they
        // were.
        String reason = checkMergeCircumstances(oldAtom, newAtom);
        if (reason.length() > 0) {
            throw new UnsupportedOperationException(reason);
        }

        MoleculeGraph oldGraph = oldAtom.getParent();
        MoleculeGraph newGraph = newAtom.getParent();
        // The atoms below are edited only in oldGraph. With fuseFragments, all of newGraph is
        // fused in and newGraph is emptied. Otherwise only newAtom's fragment, plus fragments tied
        // to it by S-groups, is moved.
        if (oldGraph != newGraph) {
            if (fuseFragments) {
                oldGraph.fuse(newGraph);
                newGraph.removeAll();
            } else {
                fuseFragment(newAtom, oldGraph, newGraph);
            }
        }
        //in case that the old atom had lone pairs or radicals on it
        MDocument doc = MDocumentUtil.getDocumentOfAtom(oldAtom);
        if (doc != null) {
            doc.removeElectronsOf(oldAtom);
        }

        // newAtom takes over oldAtom's set sequence at the replaced position.
        newAtom.setSetSeq(oldAtom.getSetSeq());
        if (newAtom instanceof SgroupAtom) {
            mergeSgroupAtom(oldAtom, (SgroupAtom) newAtom, oldGraph,
                    atomOrderToUse);
        } else {
            mergeAtom(oldAtom, newAtom, oldGraph, atomOrderToUse);
        }
    }

    /**
     * Replaces the first parameter atom with second parameter atom using
     * {@link #DEFAULT_BOND_COMPARATOR}. The attributes of the oldAtom are
     * ignored and all atom attributes of the newAtom will be preserved.
     *
     * @param oldAtom       The atom will be removed
     * @param newAtom       The atom preserves the bonds of oldAtom ans is added to
     *                      its parent
     * @param fuseFragments whether fragments containing the two atoms should
     *                      be fused
     * @see #mergeAtoms(beldetia.struc.MolAtom, beldetia.struc.MolAtom, java.util.Comparator, boolean) 
     */
    public static void mergeAtoms(MolAtom oldAtom, MolAtom newAtom,
                                  boolean fuseFragments) {
        mergeAtoms(oldAtom, newAtom, DEFAULT_BOND_COMPARATOR, fuseFragments);
    }

    /**
     * Merges an MolAtom with an SgroupAtom. Newly added explicit bonds will be
     * coded as crossing bonds.
     *
     * @param replaced the atom to be replaced
     * @param replacing the SgroupAtom replacing it
     * @param parentGraph the parent graph of the oldAtom and newAtom
     * @param bondInformation Determines which bond should be preferred between the same 
     * pair of atoms
     */
    private static void mergeSgroupAtom(MolAtom replaced, SgroupAtom replacing,
                                        MoleculeGraph parentGraph,
                                        Comparator<MolBond> bondInformation) {
        SuperatomSgroup replacingsSgroup = replacing.getSgroup();

        // A bond between the two atoms would join replacing to itself once it takes replaced's
        // place, so it is removed first.
        MolBond double_bond_to_remove = replaced.getBondTo(replacing);
        if (double_bond_to_remove != null) {
            parentGraph.removeBond(double_bond_to_remove);
        }
        //collect previous attachment points to the newly added SgroupAtom
        Collection<BondWithApOrders> bondsWithApOrders =
                getBondsWithOrders(replacing);

        //replacing atom must be removed even in the oldAtom already is in the
        //parentGraph
        parentGraph.removeAtom(replacing, 1);

        // replaced's bonds remain at this index. Any of them that joins the same atoms as a
        // collected bond is resolved against it in the loop below.
        parentGraph.replaceAtom(parentGraph.indexOf(replaced), replacing);

        // When both atoms are SgroupAtoms, bonds now on replacing that lead to one of its previous
        // ligands are dropped. The collected bond, with its recorded AP order, is re-added in
        // their place.
        if (replaced instanceof SgroupAtom) {
            clearCommonConnectedAtoms(replacing, bondsWithApOrders, parentGraph);
        }

        for (BondWithApOrders bondWithApOrders : bondsWithApOrders) {
            final MolBond newCrossingBond = bondWithApOrders.getBond();
            // A bond already present between the same atoms is resolved by the comparator. The
            // losing bond is removed and the winner takes the collected AP order.
            int replacingBondIndex = -1;
            for (int j = 0; j < replacing.getBondCount(); ++j) {
                if (replacing.getBond(j).getOtherAtom(replacing)
                        == newCrossingBond.getOtherAtom(replacing)) {
                    replacingBondIndex = j;
                    break;
                }
            }
            if (replacingBondIndex != -1) {
                final MolBond bond_to_replace = replacing.getBond(
                        replacingBondIndex);
                final MolBond bond_to_add =
                        getPreferredTypedBond(
                                newCrossingBond, bond_to_replace, bondInformation);
                if (bond_to_add != bond_to_replace) {
                    parentGraph.removeBond(bond_to_replace);
                    parentGraph.add(bond_to_add);
                    SuperatomSgroupUtil.setCrossingBond(replacingsSgroup,
                            bondWithApOrders.getApOrder(replacing),
                            bond_to_add);
                }
            } else {
                parentGraph.add(newCrossingBond);

                final int newApOrder = bondWithApOrders.getApOrder(replacing);
                final AttachmentPoint ap =
                        replacingsSgroup.getAttachmentPoint(newApOrder);
                // Nothing changes when the attachment point already holds this bond.
                if (!(ap.getBond() == newCrossingBond)) {
                    if (ap.isFree()) {
                        //add the newly added bond as a crossing bond
                        SuperatomSgroupUtil.setCrossingBond(replacingsSgroup,
                                newApOrder, newCrossingBond);
                    } else {
                        //The previous crossing bond on this attachment point
                        //gets the attachment point order of the newly added
                        //bond, and the new bond gets this attachment point.
                        final MolBond oldSharedApBond = ap.getBond();
                        // This is a swap. If the new bond sits on AP 2 but belongs on AP 1, and AP
                        // 1 holds bond X, X moves to AP 2 and the new bond takes AP 1.
                        final int sharedApBondOtherApOrder =
                                SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(
                                        replacingsSgroup,
                                        newCrossingBond).getOrder();
                        Map<MolBond, Integer> bonds =
                                new HashMap<MolBond, Integer>();
                        bonds.put(oldSharedApBond, sharedApBondOtherApOrder);
                        bonds.put(newCrossingBond, newApOrder);
                        SuperatomSgroupUtil.setCrossingBonds(
                                replacingsSgroup.getSuperAtom(), bonds);
                    }
                }
            }
            // A bond between two SgroupAtoms carries an AP order on both sides, so the neighbour's
            // crossing bond is re-registered with its own recorded order.
            MolAtom next_neighbor = bondWithApOrders.getBond().getOtherAtom(
                    replacing);
            if (next_neighbor instanceof SgroupAtom) {
                final Map<MolBond, Integer> neighboring_ap_bond_data =
                        new HashMap<MolBond, Integer>();
                neighboring_ap_bond_data.put(bondWithApOrders.getBond(),
                        bondWithApOrders.getApOrder((SgroupAtom) next_neighbor));
                SuperatomSgroupUtil.setCrossingBonds(
                        (SgroupAtom) next_neighbor, neighboring_ap_bond_data);
            }
        }

        // Attachment orders are realigned only when a non-amino-acid atom with a non-zero atomic
        // number is replaced by an amino acid. This mirrors the check in
        // checkSgroupAtomMergeAbility.
        if (!isAminoAcid(replaced) && isAminoAcid(replacing) && replaced.getAtno() != 0) {
            AttachmentOrderChecker.adjustAttachmentOrdersToNeighbors(replacing);
        }
    }

    private static void clearCommonConnectedAtoms(SgroupAtom replacing,
                                                  Collection<BondWithApOrders> bondsWithApOrders, MoleculeGraph parentGraph) {
        Set<MolAtom> previousLigands = new HashSet<MolAtom>();
        for (BondWithApOrders bondWithApOrders : bondsWithApOrders) {
            previousLigands.add(bondWithApOrders.getBond().getOtherAtom(replacing));
        }
        for (MolBond bond : replacing.getBondArray()) {
            if (previousLigands.contains(bond.getOtherAtom(replacing))) {
                parentGraph.removeBond(bond);
            }
        }
    }

    /**
     * Records, for every bond of atom, its AP order on atom's S-group. When the other end is also
     * an SgroupAtom, its AP order there is recorded too.
     */
    private static Collection<BondWithApOrders> getBondsWithOrders(
            SgroupAtom atom) {
        Collection<BondWithApOrders> result =
                new ArrayList<BondWithApOrders>();
        SuperatomSgroup sgroup = atom.getSgroup();
        for (MolBond bond : atom.getBondArray()) {
            AttachmentPoint ap =
                    SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(
                            sgroup, bond);
            BondWithApOrders data;
            final MolAtom otherAtom = bond.getOtherAtom(atom);
            if (otherAtom instanceof SgroupAtom) {
                SgroupAtom neighbor = (SgroupAtom) otherAtom;
                SuperatomSgroup neighborsSgroup = neighbor.getSgroup();
                AttachmentPoint otherAp = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(
                        neighborsSgroup, bond);
                data = new BondWithApOrders(bond, atom, ap.getOrder(), neighbor,
                        otherAp.getOrder());
            } else {
                data = new BondWithApOrders(bond, atom, ap.getOrder());
            }
            result.add(data);
        }
        return result;
    }

    private static void mergeAtom(MolAtom replaced, MolAtom replacing,
                                  MoleculeGraph parentGraph,
                                  Comparator<MolBond> bondInformation) {
        // The bonds of replacing are detached and re-added after replaceAtom, so they attach at
        // replaced's position.
        MolBond[] replacing_bonds = replacing.getBondArray();
        for (MolBond replacing_bond : replacing_bonds) {
            parentGraph.removeBond(replacing_bond);
        }

        parentGraph.replaceAtom(parentGraph.indexOf(replaced), replacing);

        for (MolBond replacing_bond : replacing_bonds) {
            // The bond to replaced is not re-added, since it would join replacing to itself.
            if (replacing_bond.getOtherAtom(replacing) != replaced) {
                //try to find a same pair bond
                int replacing_bond_index = -1;
                // Looks for a bond on replacing equal to this one according to MolBondUtil.equals;
                // the comparator then decides which to keep.
                for (int j = 0; j < replacing.getBondCount(); ++j) {
                    if (MolBondUtil.equals(replacing.getBond(j),
                            replacing_bond)) {
                        replacing_bond_index = j;
                        break;
                    }
                }
                if (replacing_bond_index != -1) {
                    final MolBond bond_to_replace =
                            replacing.getBond(replacing_bond_index);
                    final MolBond bond_to_add = getPreferredTypedBond(
                            bond_to_replace, replacing_bond, bondInformation);
                    if (bond_to_add != bond_to_replace) {
                        parentGraph.removeBond(bond_to_replace);
                        parentGraph.add(bond_to_add);
                    }
                } else {
                    parentGraph.add(replacing_bond);
                }
            }
        }
    }

    /**
     * Returns the first argument when the comparator gives > 0, otherwise the second.
     */
    private static MolBond getPreferredTypedBond(MolBond bond_to_replace,
                                                 MolBond replacing_bond, Comparator<MolBond> bondInformation) {
        final MolBond bond_to_add;
        if (bondInformation.compare(bond_to_replace, replacing_bond) > 0) {
            bond_to_add = bond_to_replace;
        } else {
            bond_to_add = replacing_bond;
        }
        return bond_to_add;
    }


    /**
     * Returns "" when the merge is allowed, otherwise the first failing reason in the order
     * checked. Only oldAtom is tested for being multicenter.
     */
    private static String checkMergeCircumstances(MolAtom oldAtom,
                                                  MolAtom newAtom) {
        String reason = "";
        final MoleculeGraph oldGraph = oldAtom.getParent();
        final MoleculeGraph newGraph = newAtom.getParent();
        if (oldGraph == null || newGraph == null) {
            reason = "Merging for an atom not contained by any molecule is not supported";
        } else if (isMulticenterAtom(oldAtom)) {
            reason = "A multicenter atom can not be replaced with merge";
        } else if (oldGraph instanceof RxnMolecule ||
                oldGraph instanceof RgMolecule ||
                oldGraph instanceof SelectionMolecule ||
                newGraph instanceof RxnMolecule ||
                newGraph instanceof RgMolecule ||
                newGraph instanceof SelectionMolecule) {
            reason = "Merging is only supported for atoms that's parent is a MoleculeGraph or Molecule";
        } else if (newAtom instanceof SgroupAtom) {
            reason = checkSgroupAtomMergeAbility(oldAtom, (SgroupAtom) newAtom);
        }
        return reason;

    }

    /**
     * True exactly when mergeAtoms with these atoms would not throw. Identical atoms are accepted
     * by mergeAtoms before this check runs.
     */
    public static boolean isMergePossible(MolAtom oldAtom, MolAtom newAtom) {
        return checkMergeCircumstances(oldAtom, newAtom).length() == 0;
    }

    private static String checkSgroupAtomMergeAbility(MolAtom oldAtom,
                                                      SgroupAtom newAtom) {
        String reason = "";
        if (oldAtom instanceof SgroupAtom) {
            reason = checkAttachmentPointCircumstances((SgroupAtom) oldAtom, newAtom);
            if (reason.length() > 0) {
                return reason;
            }
        } else if (oldAtom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            // An ordinary atom inside a superatom S-group cannot take an SgroupAtom's place,
            // because the result would nest S-groups.
            return "Merging the atoms would create embedded S-groups";
        }

        Set oldAtomLigands = getNotLeavingAtomLigands(oldAtom);
        Set newAtomLigands = getNotLeavingAtomLigands(newAtom);

        int sameNeighboringAtomCount = 0;
        for (Object oldAtomLigand1 : oldAtomLigands) {
            MolAtom oldAtomLigand = (MolAtom) oldAtomLigand1;
            if (newAtomLigands.contains(oldAtomLigand) ||
                    oldAtomLigand == newAtom) {
                ++sameNeighboringAtomCount;
            }
        }
        // Ligands counted once across both atoms. With old ligands {A,B} and new ligands {B,C},
        // the count is 2 + 2 - 1 = 3, so at least 3 attachment points are needed.
        int ligandCount = oldAtomLigands.size() + newAtomLigands.size() -
                sameNeighboringAtomCount;

        int possibleAttachmentPoints =
                newAtom.getSgroup().getAttachmentPointCount();
        if (ligandCount > possibleAttachmentPoints) {
            reason = "The resulting SgroupAtom should have " + ligandCount +
                    ", but has only " + possibleAttachmentPoints +
                    " attachment points";
        } else if (!isAminoAcid(oldAtom) && isAminoAcid(newAtom)) {
            reason = AttachmentOrderChecker.checkAminoAcidReplacement(oldAtom);
        }


        return reason;
    }

    private static boolean isAminoAcid(MolAtom atom) {
        return atom instanceof SgroupAtom &&
                ((SgroupAtom) atom).getSgroup() instanceof
                        AminoAcidSgroup;
    }

    /**
     * Rejects the merge when the same AP order is bonded on both atoms to third atoms. Bonds
     * between the two atoms themselves are ignored. If both use AP 2 elsewhere, the reason names
     * order 2.
     */
    private static String checkAttachmentPointCircumstances(SgroupAtom oldAtom,
                                                            SgroupAtom newAtom) {
        Set<Integer> oapOrders = getOccupiedAPOrders(oldAtom, newAtom);
        Set<Integer> napOrders = getOccupiedAPOrders(newAtom, oldAtom);
        for (int oapOrder : oapOrders) {
            if (napOrders.contains(oapOrder)) {
                return "Merging is not supported for SgroupAtoms both having explicite bonds on their " +
                        oapOrder + "th attachment point";
            }
        }
        return "";
    }

    /**
     * AP orders of oldAtom that hold a bond to any atom other than atomStorage.
     */
    private static Set<Integer> getOccupiedAPOrders(SgroupAtom oldAtom,
                                                    SgroupAtom atomStorage) {
        Set<Integer> oapOrders = new HashSet<Integer>();
        for (AttachmentPoint ap : oldAtom.getSgroup().getAttachmentPoints()) {
            if (!ap.isFree()) {
                if (ap.getBond().getOtherAtom(oldAtom) != atomStorage) {
                    oapOrders.add(ap.getOrder());
                }
            }
        }
        return oapOrders;
    }

    /**
     * Neighbours reached through several bonds appear once.
     */
    private static Set<MolAtom> getNotLeavingAtomLigands(MolAtom atom) {
        Set<MolAtom> neighbors = new HashSet<MolAtom>();
        for (MolBond bond : atom.getBondArray()) {
            neighbors.add(bond.getOtherAtom(atom));
        }
        return neighbors;
    }

    /**
     * Moves the fragment containing the given atom, together with the
     * fragments bound to it by shared S-groups, from one molecule to another.
     *
     * @param atomMovedAndAdded  an atom of the fragment to move
     * @param parentGraph        the molecule receiving the fragment
     * @param graphWillBeRemoved the molecule the fragment is removed from
     */
    private static void fuseFragment(final MolAtom atomMovedAndAdded,
                                     final MoleculeGraph parentGraph,
                                     final MoleculeGraph graphWillBeRemoved) {

        // S-group membership is recorded before any atom leaves graphWillBeRemoved. S-groups are
        // read and added through Molecule, so this happens only when both graphs are Molecules.
        Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> sgroupData = null;
        if (parentGraph instanceof Molecule &&
                graphWillBeRemoved instanceof Molecule) {
            Molecule oldMol = (Molecule) graphWillBeRemoved;
            sgroupData = collectSgroupsAndItsAtoms(oldMol);
        }

        final Map<MolAtom, Map<MolBond, Integer>> atomsAndBonds =
                createAtomAndBondsMap(atomMovedAndAdded);
        if (graphWillBeRemoved instanceof Molecule) {
            ensureSgroupConsistency((Molecule) graphWillBeRemoved, atomsAndBonds);
        }
        // Each atom's bonds and AP orders were captured in the map beforehand, so they can be
        // re-added and re-registered after the atoms are removed.
        removeAtomsFromMolecule(graphWillBeRemoved, atomsAndBonds.keySet());
        addAtomsAndBonds(parentGraph, atomsAndBonds);

        if (sgroupData != null) {
            addMovedSgroups(parentGraph, atomsAndBonds.keySet(), sgroupData);
        }
    }

    private static void ensureSgroupConsistency(Molecule mol,
                                                Map<MolAtom, Map<MolBond, Integer>> atomsToMove) {
        Sgroup[] sgroups = mol.getSgroupArray();
        // atomsInMovedFragments is a live view of atomsToMove's keys, so fragments added by
        // earlier S-groups in this loop are already counted as moved when later S-groups are
        // checked.
        Set<MolAtom> atomsInMovedFragments = atomsToMove.keySet();
        for (Sgroup sgroup : sgroups) {
            Map<MolAtom, Map<Integer, MolBond>> sgroupAtoms = getAtomsOfSgroup(sgroup);
            Set<MolAtom> moved_and_sgroupatoms =
                    new HashSet<MolAtom>(sgroupAtoms.keySet());
            moved_and_sgroupatoms.retainAll(atomsInMovedFragments);
            // An S-group partly inside the moved set pulls in the fragments of its remaining
            // atoms, so no S-group is split between the two molecules. A multicenter S-group also
            // pulls in its central atom's fragment.
            if (moved_and_sgroupatoms.size() > 0) {
                if (moved_and_sgroupatoms.size() != sgroupAtoms.size()) {
                    // sgroupAtoms is a fresh map built by getAtomsOfSgroup, so removing keys here
                    // leaves the S-group itself unchanged.
                    sgroupAtoms.keySet().removeAll(moved_and_sgroupatoms);
                    atomsToMove.putAll(
                            collectAllFragmentsOfSgroup(sgroupAtoms.keySet()));
                }
                if (sgroup instanceof MulticenterSgroup) {
                    MolAtom multicenter =
                            ((MulticenterSgroup) sgroup).getCentralAtom();
                    if (!atomsInMovedFragments.contains(multicenter)) {
                        atomsToMove.putAll(createAtomAndBondsMap(multicenter));
                    }
                }
            } else {
                // The central atom of a multicenter S-group is moving while none of its members
                // are, so every member's fragment is moved along with it.
                if (sgroup instanceof MulticenterSgroup &&
                        atomsInMovedFragments.contains(((MulticenterSgroup) sgroup).getCentralAtom())) {

                    atomsToMove.putAll(
                            collectAllFragmentsOfSgroup(sgroupAtoms.keySet()));

                }
            }
        }
    }

    private static Map<MolAtom, Map<MolBond, Integer>> collectAllFragmentsOfSgroup(
            Set<MolAtom> sgroupAtoms) {
        Map<MolAtom, Map<MolBond, Integer>> result =
                new HashMap<MolAtom, Map<MolBond, Integer>>();
        // Atoms already reached through an earlier member's fragment are skipped, so each fragment
        // is traversed once.
        Set<MolAtom> connectedAtoms = result.keySet();
        for (MolAtom atom : sgroupAtoms) {
            if (!connectedAtoms.contains(atom)) {
                result.putAll(createAtomAndBondsMap(atom));
                connectedAtoms = result.keySet();
            }
        }
        return result;
    }

    /**
     * Breadth-first walk over bonds, so the map holds the whole connected fragment of atom.
     * checkedAtoms ensures each atom is processed once, even when it is queued several times.
     */
    private static Map<MolAtom, Map<MolBond, Integer>> createAtomAndBondsMap(
            MolAtom atom) {
        Queue<MolAtom> storage = new LinkedList<MolAtom>();
        final Set<MolAtom> checkedAtoms = new HashSet<MolAtom>();

        final Map<MolAtom, Map<MolBond, Integer>> result =
                new HashMap<MolAtom, Map<MolBond, Integer>>();
        storage.add(atom);
        while (!storage.isEmpty()) {
            MolAtom current_atom = storage.poll();
            if (!checkedAtoms.contains(current_atom)) {
                checkedAtoms.add(current_atom);

                final Map<MolBond, Integer> bond_ap_data =
                        new HashMap<MolBond, Integer>();
                // Every bond of an SgroupAtom must be a crossing bond of its S-group, since its
                // attachment point is dereferenced without a null check.
                if (current_atom instanceof SgroupAtom) {
                    SuperatomSgroup owner =
                            ((SgroupAtom) current_atom).getSgroup();
                    for (MolBond bond : current_atom.getBondArray()) {
                        bond_ap_data.put(bond,
                                SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(owner,
                                        bond).getOrder());
                        storage.add(bond.getOtherAtom(current_atom));
                    }
                } else {
                    // For ordinary atoms the AP order is null unless the bond is a crossing bond
                    // of the atom's superatom parent. Every bond appears in the maps of both of
                    // its atoms.
                    Sgroup owner = current_atom.getAttachParentSgroup();

                    for (MolBond bond : current_atom.getBondArray()) {
                        if (owner != null &&
                                owner instanceof SuperatomSgroup) {
                            AttachmentPoint ap =
                                    SuperatomSgroupUtil.getAttachmentPointOfCrossingBond((SuperatomSgroup) owner,
                                            bond);
                            if (ap != null) {
                                bond_ap_data.put(bond, ap.getOrder());
                            } else {
                                bond_ap_data.put(bond, null);
                            }
                        } else {
                            bond_ap_data.put(bond, null);
                        }
                        storage.add(bond.getOtherAtom(current_atom));
                    }
                }
                result.put(current_atom, bond_ap_data);
            }
        }
        return result;
    }

    private static boolean isMulticenterAtom(MolAtom atom) {
        return atom.getAtno() == 137;
    }

    /**
     * Returns an id-map for the Sgroup-objects contained by a molecule.
     */
    private static Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> collectSgroupsAndItsAtoms(
            Molecule molecule) {
        Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> result =
                new HashMap<Sgroup, Map<MolAtom, Map<Integer, MolBond>>>();
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            result.put(sgroup, getAtomsOfSgroup(sgroup));
        }
        return result;
    }

    private static Map<MolAtom, Map<Integer, MolBond>> getAtomsAsMap(
            SuperatomSgroup sgroup) {
        Map<MolAtom, Map<Integer, MolBond>> result = new HashMap<MolAtom, Map<Integer, MolBond>>();
        for (MolAtom atom : sgroup.getAtomArray()) {
            result.put(atom, getAttachmentPointsOfAtom(sgroup, atom));
        }
        return result;
    }

    /**
     * Maps each AP order held by atom to its bond. Null bonds are skipped when crossing bonds are
     * restored.
     */
    private static Map<Integer, MolBond> getAttachmentPointsOfAtom(
            SuperatomSgroup sgroup, MolAtom atom) {
        Map<Integer, MolBond> result = new HashMap<Integer, MolBond>();
        for (AttachmentPoint ap : sgroup.getAttachmentPoints()) {
            if (ap.getAtom() == atom) {
                result.put(ap.getOrder(), ap.getBond());
            }
        }
        return result;
    }

    /**
     * Non-superatom S-groups store null attachment data. addMovedSgroups reads that data only for
     * SuperatomSgroup, so it is never dereferenced.
     */
    private static Map<MolAtom, Map<Integer, MolBond>> getAtomAsMap(
            Sgroup sgroup) {
        Map<MolAtom, Map<Integer, MolBond>> result = new HashMap<MolAtom, Map<Integer, MolBond>>();
        for (MolAtom atom : sgroup.getAtomArray()) {
            result.put(atom, null);
        }
        return result;
    }

    private static Map<MolAtom, Map<Integer, MolBond>> getAtomsOfSgroup(
            Sgroup sgroup) {
        if (sgroup instanceof SuperatomSgroup) {
            return getAtomsAsMap((SuperatomSgroup) sgroup);
        } else {
            return getAtomAsMap(sgroup);
        }
    }

    /**
     * Adds Sgroup-objects to a molecule in case their every atom has been
     * already added to the given molecule.
     *
     * @param mol_to_add                    the molecule where the sgroups will be added
     * @param added_atoms                   an id-set of the atoms used to decide whether is it
     *                                      possible to add a sgroup to mol_to_add or not
     * @param sgroup_and_atom_and_ap_orders map from each sgroup to its atoms and
     *                                      their attachment point bonds
     */
    private static void addMovedSgroups(MoleculeGraph mol_to_add,
                                        Set<MolAtom> added_atoms,
                                        Map<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> sgroup_and_atom_and_ap_orders) {
        for (Map.Entry<Sgroup, Map<MolAtom, Map<Integer, MolBond>>> entry :
                sgroup_and_atom_and_ap_orders.entrySet()) {
            Sgroup sgroup = entry.getKey();
            final Map<MolAtom, Map<Integer, MolBond>> sgroup_atoms =
                    entry.getValue();
            // An S-group is moved only if all its atoms moved; one with no atoms passes trivially.
            // The Molecule cast holds because sgroupData exists only when mol_to_add is a
            // Molecule.
            if (added_atoms.containsAll(sgroup_atoms.keySet())) {
                ((Molecule) mol_to_add).addSgroup(sgroup, true);
                //take care of setting crossing bond info now if it is possible
                for (Map.Entry<MolAtom, Map<Integer, MolBond>> sgroup_atoms_entry : sgroup_atoms.entrySet()) {
                    if (sgroup instanceof SuperatomSgroup) {
                        for (Map.Entry<Integer, MolBond> ap_entry : sgroup_atoms_entry.getValue().entrySet()) {
                            final Integer ap_order;
                            final MolBond ap_bond;
                            ap_order = ap_entry.getKey();
                            ap_bond = ap_entry.getValue();
                            if (ap_bond != null) {
                                SuperatomSgroupUtil.setCrossingBond(
                                        (SuperatomSgroup) sgroup, ap_order,
                                        ap_bond);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes atoms from its parent molecule.
     *
     * @param parentGraph       the molecule the atoms are removed from
     * @param atoms_to_be_moved the atoms to remove
     */
    private static void removeAtomsFromMolecule(MoleculeGraph parentGraph,
                                                Set<MolAtom> atoms_to_be_moved) {
        for (MolAtom atom : atoms_to_be_moved) {
            parentGraph.removeAtom(atom, 1);
        }
    }

    /**
     * Adds MolAtom and MolBond objects to a one molecule. Bonds using a certain
     * key for atoms and as value an id map for its bonds.
     *
     * @param molecule        the molecule receiving the atoms and bonds
     * @param atomAndBondsMap atoms mapped to their bonds and attachment point orders
     */
    private static void addAtomsAndBonds(MoleculeGraph molecule,
                                         Map<MolAtom, Map<MolBond, Integer>> atomAndBondsMap) {
        for (Map.Entry<MolAtom, Map<MolBond, Integer>> entry : atomAndBondsMap.entrySet()) {
            MolAtom atom_to_move = entry.getKey();
            final Map<MolBond, Integer> bondAndApData = entry.getValue();
            final Set<MolBond> bonds_to_move = bondAndApData.keySet();

            molecule.add(atom_to_move);
            for (MolBond bond : bonds_to_move) {
                // A bond between two moved atoms is listed under both of them and must be added
                // only once.
                if (molecule.indexOf(bond) == -1) {
                    molecule.add(bond);
                }
            }
            // Restores the crossing bonds with the AP orders recorded before removal.
            if (atom_to_move instanceof SgroupAtom) {
                SuperatomSgroupUtil.setCrossingBonds(
                        (SgroupAtom) atom_to_move, bondAndApData);
            }
        }
    }

    /**
     * A crossing bond with its AP order on one SgroupAtom end, or on both ends when both are
     * SgroupAtoms.
     */
    private static class BondWithApOrders {
        private final MolBond crossingBond;
        private final Map<SgroupAtom, Integer> atomsAndApOrders =
                new HashMap<SgroupAtom, Integer>();

        private BondWithApOrders(MolBond crossingBond, SgroupAtom atom,
                                 int newApOrder) {
            this.crossingBond = crossingBond;
            this.atomsAndApOrders.put(atom, newApOrder);
        }

        private BondWithApOrders(MolBond crossingBond, SgroupAtom atom,
                                 int newApOrder, SgroupAtom atom2, int newApOrder2) {
            this.crossingBond = crossingBond;
            this.atomsAndApOrders.put(atom, newApOrder);
            this.atomsAndApOrders.put(atom2, newApOrder2);
        }

        private MolBond getBond() {
            return this.crossingBond;
        }

        /**
         * Unboxes the stored order, so atom must have been passed to a constructor.
         */
        private int getApOrder(SgroupAtom atom) {
            return this.atomsAndApOrders.get(atom);
        }
    }

}
