/*
 * Computes canonical atom ranks for a molecule graph. getInitialInvariants packs local atom
 * properties into one long per atom. These invariants may be refined with ring parities
 * (correctGrinvCalc) and chirality bits. genRanks then turns them into dense ranks, and makeRanks
 * refines the ranks by repeatedly keying each atom on the product of primes indexed by its
 * neighbours' ranks. The calculate methods set modeFlag from their arguments and pick either the
 * plain path or the stereo path, which reranks until stereo no longer splits classes. modeFlag,
 * stereo and calculatedChirality are instance state shared by the methods of one calculation,
 * while the prime table is static and guarded by the class lock.
 */
package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * GraphInvariants class provides methods for generating graph invariants (<CODE>long</CODE> sequence with
 * length of the number of atoms) and then for calculating canonnumbers (atom ranks).
 */

public final class GraphInvariants implements StereoConstants {

    /**
     * Indexed by atomic number and holding PeriodicSystem.getIsotope(i, 0), the base from which
     * the mass offset is measured. Entry 0 is 0 and also serves atomic numbers of 110 and above.
     */
    private static final int MIN_MASSNO[] = new int[110];
    /**
     * Shared table of primes, starting as {2}. getPrimeNumbers replaces it under the class lock
     * only with a longer table.
     */
    private static long[] primeNumbers0 = {2};

    static {
        MIN_MASSNO[0] = 0;
        for (int i = 1; i < MIN_MASSNO.length; i++) {
            MIN_MASSNO[i] = PeriodicSystem.getIsotope(i, 0);
        }
    }

    public static final int MASK_UNIQUE_SMILES = 0x0001;
    public static final int MASK_IGNORE_EXPLICIT_H = 0x0002;
    public static final int MASK_INCLUDE_ATOM_MAPS = 0x0004;
    /**
     * the flag to ignore wiggle and stereo bonds for stereo detection in molecules with small rings
     */
    public static final int IGNORE_STEREO_IN_RINGS = 0x0008;
    public static final int IGNORE_CHARGE = 0x0010;
    public static final int IGNORE_BONDTYPE = 0x0040;

    /**
     * Mode bits read by isNoHydro and isUniqueNeeded and passed to getInitialInvariants. init
     * clears them, and makeInitial(mol, unique, hydro) leaves its two bits set after it returns.
     */
    private int modeFlag = 0;

    /**
     * Resets the mode bits and the chirality cache, so each calculation takes its mode from its
     * own arguments only.
     */
    private void init() {
        modeFlag = 0;
        calculatedChirality = null;
    }

    /**
     * With modeFlag cleared by init, no hydrogen is excluded and no unique-mode refinement runs.
     * The result is the number of distinct ranks that makeRanks leaves in rTable.
     */
    public int calculate(MoleculeGraph mol, int[] rTable) {
        init();
        long[] longInvariants = makeInitial(mol);
        return makeRanks(mol.getCtab(), longInvariants, rTable, isNoHydro());
    }

    /**
     * The argument bits are translated rather than copied. MASK_UNIQUE_SMILES in flags sets the
     * hydrogen-ignoring mode bit, MASK_INCLUDE_ATOM_MAPS sets the unique mode bit, and 0x20 sets
     * the atom-map mode bit. The ring, charge and bond-type bits pass through unchanged.
     */
    public int calculate(MoleculeGraph mol, int[] rTable, int flags) {
        init();
        if ((flags & IGNORE_STEREO_IN_RINGS) != 0) {
            modeFlag |= IGNORE_STEREO_IN_RINGS;
        }
        if ((flags & IGNORE_CHARGE) != 0) {
            modeFlag |= IGNORE_CHARGE;
        }
        if ((flags & IGNORE_BONDTYPE) != 0) {
            modeFlag |= IGNORE_BONDTYPE;
        }
        if ((flags & MASK_UNIQUE_SMILES) != 0) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        }
        // The stereo path returns before the atom-map bits are read, so only the bits set above
        // this line reach it.
        if ((flags & MASK_IGNORE_EXPLICIT_H) != 0) {
            return makeStereoRanks(rTable, mol);
        }
        if ((flags & MASK_INCLUDE_ATOM_MAPS) != 0) {
            modeFlag |= MASK_UNIQUE_SMILES;
        }
        if ((flags & 0x20) != 0) {
            modeFlag |= MASK_INCLUDE_ATOM_MAPS;
        }
        // Passing the current bit values back in leaves modeFlag unchanged; the call only routes
        // into makeInitial(mol).
        long[] invariants = makeInitial(mol, isUniqueNeeded(), isNoHydro());
        return makeRanks(mol.getCtab(), invariants, rTable, isNoHydro());
    }

    /**
     * The unique bit stays cleared from init, so this path never runs the ring or chirality
     * refinement.
     */
    public int calculate(MoleculeGraph mol, int[] rTable, boolean hydro) {
        init();
        if (hydro) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        } else {
            modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
        }
        long[] invariants = makeInitial(mol, isUniqueNeeded(), isNoHydro());
        return makeRanks(mol.getCtab(), invariants, rTable, isNoHydro());
    }

    /**
     * Ranks once, then repeatedly folds stereo adjustments into the invariants and reranks. The
     * loop stops when the rank count stops growing or no two stereo-marked atoms share a rank.
     */
    private Integer makeStereoRanks(int[] rTable, MoleculeGraph mol) {

        long invariants[] = makeInitial(mol);

        if ((modeFlag & IGNORE_STEREO_IN_RINGS) == 0) {
            correctGrinvCalc(invariants, mol, isNoHydro());
        }

        int prevGrinvCC = 0;
        int grinvCC = makeRanks(mol.getCtab(), invariants, rTable, isNoHydro());

        // The stereo marks are built from the first ranking and reused across loop rounds. They
        // are cleared at the end so the next call rebuilds them.
        if (stereo == null) {
            stereo = findStereoAtoms(mol.getAtomCount(), mol, rTable);
        }

        while (prevGrinvCC != grinvCC && consideringStereoMakesSense(mol, rTable, stereo)) {
            prevGrinvCC = grinvCC;
            updateStereoWithNewGrinv(mol, rTable, stereo);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                // Atoms with rank -1 keep the -1 that makeRanks left in invariants, so they stay
                // excluded. The adjustment is at most 4, far below the step of 100, so it only
                // splits equal ranks. For example, rank 3 with chirality 16 gives 301, rank 3 with
                // chirality 8 gives 302, and rank 4 gives 400.
                if (rTable[i] != -1) {
                    invariants[i] = 100 * rTable[i] + stereoAdjustment(mol, i, rTable);
                }
            }
            grinvCC = makeRanks(mol.getCtab(), invariants, rTable, isNoHydro());
        }

        stereo = null;

        return new Integer(grinvCC);
    }

    /**
     * Promotes a possible stereo mark to a confirmed one once all neighbours of that atom have
     * distinct ranks; confirmed marks are left as they are.
     */
    static void updateStereoWithNewGrinv(MoleculeGraph mol, int[] rTable, int[] stereo) {
        for (int i = 0; i < stereo.length; i++) {
            if (stereo[i] == POSSIBLE_STEREO_DBS) {
                if (hasDiffGrinvNeighbors(mol, i, rTable)) {
                    stereo[i] = STEREO_DBS;
                }
            } else if (stereo[i] == POSSIBLE_STEREO_PAR) {
                if (hasDiffGrinvNeighbors(mol, i, rTable)) {
                    stereo[i] = STEREO_PAR;
                }
            }
        }
    }

    /**
     * Each confirmed code is its possible code plus 10 (1→11, 2→12), so stereo % 10 matches both
     * forms and a value below 10 means unconfirmed.
     */
    static final int NO_STEREO = 0;
    static final int STEREO_PAR = 11;
    private static final int STEREO_DBS = 12;

    static final int POSSIBLE_STEREO_PAR = 1;
    private static final int POSSIBLE_STEREO_DBS = 2;

    /**
     * Per-atom stereo codes, built by findStereoAtoms and cleared after makeStereoRanks.
     */
    private int stereo[] = null;

    /**
     * Maps a confirmed stereo atom to a small offset. Chirality 16 gives 1 and chirality 8 gives
     * 2; for double-bond atoms, geometry 64 gives 3 and geometry 128 gives 4. Everything else
     * gives 0. A double bond in a ring demotes the atom to NO_STEREO for the following rounds.
     */
    private int stereoAdjustment(MoleculeGraph mol, int atomI, int[] rTable) {
        if (stereo[atomI] < 10) {
            return 0;
        }
        if (stereo[atomI] == STEREO_PAR) {
            // Allocated lazily; init and makeInitial set it back to null because cached values
            // depend on the ranks in use.
            if (calculatedChirality == null) {
                calculatedChirality = new int[mol.getAtomCount()];
            }
            int chir = getChirality(mol, atomI, rTable, calculatedChirality);
            if (chir == 16) {
                return 1;
            } else if (chir == 8) {
                return 2;
            }
        } else if (stereo[atomI] == STEREO_DBS) {
            int[] atomINeighb = mol.getCtab()[atomI];
            for (int j = 0; j < atomINeighb.length; j++) {
                int atomJ = atomINeighb[j];
                int bondIJ = mol.getBondTable().getBondIndex(atomI, atomJ);
                MolBond bond = mol.getBond(bondIJ);
                if (bond.getType() == 2) {
                    if (mol.isRingBond(bondIJ)) {
                        stereo[atomI] = NO_STEREO;
                        return 0;
                    }
                    int geomType = calcGrinvBasedEZ(mol, bond, atomI, atomJ, rTable);
                    if (geomType == 64) {
                        return 3;
                    } else if (geomType == 128) {
                        return 4;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns a cached nonzero value first. A nitrogen in fewer than three SSSR rings gives 0
     * without caching. For more than two neighbours and local parity 1 or 2, the result is 8 or
     * 16. This comes from comparing paritySign over neighbour indices with paritySign over
     * neighbour ranks, with plain hydrogens (mass 0 or 1) replaced by -1. In every other case the
     * raw local parity is returned.
     */
    private static int getChirality(MoleculeGraph mol, int atomIdx, int[] rTable, int[] calculatedChirality) {
        if (calculatedChirality[atomIdx] != 0) {
            return calculatedChirality[atomIdx];
        }
        if (mol.getAtom(atomIdx).getAtno() == 7 && mol.getSSSRIdxesForAtoms()[atomIdx].length < 3) {
            return 0;
        }
        int[][] ctab = mol.getCtab();
        int[] neighbours = ctab[atomIdx];
        int nNeigh = neighbours.length;
        int chirality = mol.getLocalParity(atomIdx);
        if (nNeigh > 2 && chirality != 0 && chirality != 3) {
            int[] ranksForParity = new int[4];
            int[] neighForParity = new int[ctab.length];
            int i = 0;
            // Only the first four neighbours take part; missing rank slots are filled with -1
            // below.
            for (i = 0; i < neighbours.length && i < 4; i++) {
                int neighbourIdx = neighbours[i];
                MolAtom neighbour = mol.getAtom(neighbourIdx);
                int massno = neighbour.getMassno();
                if (neighbour.getAtno() == 1 && (massno == 0 || massno == 1)) {
                    ranksForParity[i] = -1;
                    neighForParity[i] = -1;
                } else {
                    ranksForParity[i] = rTable[neighbourIdx];
                    neighForParity[i] = neighbours[i];
                }
            }
            for (; i < 4; i++) {
                ranksForParity[i] = -1;
            }
            int primarySign = MolAtom.paritySign(neighForParity[0], neighForParity[1], neighForParity[2],
                    nNeigh > 3 ? neighForParity[3] : -1);
            int parity = MolAtom.paritySign(ranksForParity[0], ranksForParity[1], ranksForParity[2],
                    ranksForParity[3]);
            chirality = chirality == 1 ? 8 : 16;
            // If paritySign yields 0 for either order, the atom is treated as having no chirality.
            if (primarySign == 0 || parity == 0) {
                chirality = 0; // invalid parities present, treat as atom without parity
            } else {
                if (primarySign != parity) {
                    // XOR with 0x18 swaps the two codes: 8 ^ 24 = 16 and 16 ^ 24 = 8.
                    chirality ^= 0x18; // change chirality by converting from neigh parities as if the neighbours 2; and 3 were exchanged
                }
            }
        }
        // Value 3 is never cached, so it is recomputed on every call.
        if (chirality != 3) {
            calculatedChirality[atomIdx] = chirality;
        }
        return chirality;
    }

    /**
     * On each side of the double bond, picks the neighbour with the highest rank, excluding the
     * other bond atom. For example, if atomTo has neighbours of rank 2 and 5 besides atomFrom,
     * cta1 is the rank-5 one. The start value -10 lets even rank -1 neighbours be chosen. Returns
     * 0 when canBeCT rejects the pair.
     */
    static int calcGrinvBasedEZ(MoleculeGraph mol, MolBond bond, int atomTo, int atomFrom, int[] rTable) {
        if (!mol.canBeCT(atomTo, atomFrom, false)) {
            return 0;
        }
        int[][] ctab = mol.getCtab();
        int cta1 = -1;
        int rAtom1 = -10;
        for (int k : ctab[atomTo]) {
            int rNb = rTable[k];
            if (k != atomFrom && rNb > rAtom1) {
                rAtom1 = rNb;
                cta1 = k;
            }
        }
        int cta4 = -1;
        int rAtom4 = -10;
        for (int l : ctab[atomFrom]) {
            int rNb = rTable[l];
            if (l != atomTo && rNb > rAtom4) {
                rAtom4 = rNb;
                cta4 = l;
            }
        }
        int dim = mol.getDim();   //start stereo search and setting
        int newFlag = 0;
        MolAtom at1 = mol.getAtom(cta1);
        MolAtom at4 = mol.getAtom(cta4);
        // With fewer than two dimensions, the stereo comes from the bond's own flags (masked with
        // 0x1c0); otherwise calcStereo2 works from the chosen atoms.
        newFlag = dim < 2 ? bond.transformCT(at1, at4, (bond.getFlags() & 0x1c0)) : bond.calcStereo2(at1, at4);
        return newFlag;
    }

    /**
     * Returns true as soon as two stereo-marked atoms share a rank. As a side effect, a
     * double-bond atom whose double bond lies in a ring is demoted to NO_STEREO instead of
     * counting. After demoting idx, the break moves on to the next idx.
     */
    static boolean consideringStereoMakesSense(MoleculeGraph mol, int[] rTable, int[] stereo) {
        int nAtoms = mol.getAtomCount();
        for (int idx = 0; idx < nAtoms; idx++) {
            if (stereo[idx] > 0) {
                for (int jdx = idx + 1; jdx < nAtoms; jdx++) {
                    if (stereo[jdx] > 0 && rTable[idx] == rTable[jdx]) {
                        if (stereo[idx] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, idx)) {
                            stereo[idx] = NO_STEREO;
                            break;
                        } else if (stereo[jdx] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, jdx)) {
                            stereo[jdx] = NO_STEREO;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the first double bond of the atom.
     */
    private static boolean isRingDoubleAtom(MoleculeGraph mol, int idx) {
        MolAtom a = mol.getAtom(idx);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getType() == 2) {
                return mol.isRingBond(mol.indexOf(b));
            }
        }
        return false;
    }

    /**
     * Atoms with local parity 1 or 2 become STEREO_PAR if their neighbours all differ in rank,
     * else POSSIBLE_STEREO_PAR; atoms of rank -1 are skipped in this pass. Then both ends of each
     * qualifying double bond are marked. This second pass can overwrite a parity mark on the same
     * atom and does not check for rank -1.
     */
    private int[] findStereoAtoms(int nAtoms, MoleculeGraph mol, int[] rTable) {
        int[] stereo = new int[nAtoms];
        for (int idx = 0; idx < nAtoms; idx++) {
            if (rTable[idx] == -1) {
                continue;
            }
            int chirality = mol.getLocalParity(idx);
            if (chirality == 2 || chirality == 1) {
                if (hasDiffGrinvNeighbors(mol, idx, rTable)) {
                    stereo[idx] = STEREO_PAR;
                } else {
                    stereo[idx] = POSSIBLE_STEREO_PAR;
                }
            }
        }
        int nbonds = mol.getBondCount();
        for (int idx = 0; idx < nbonds; idx++) {
            MolBond bond = mol.getBond(idx);
            if (bond.getType() != 2) {
                continue;
            }
            int stereo2 = bond.calcStereo2();
            // A double bond needs calcStereo2 other than 0 and 192, and getStereo2 of 64 or 128,
            // to be marked at all.
            if (stereo2 != 192 && stereo2 != 0) {
                int geomType = mol.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());
                if (geomType == 128 || geomType == 64) {
                    if (hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom1()), rTable)
                            && hasDiffGrinvNeighbors(mol, mol.indexOf(bond.getAtom2()), rTable)) {
                        stereo[mol.indexOf(bond.getAtom1())] = STEREO_DBS;
                        stereo[mol.indexOf(bond.getAtom2())] = STEREO_DBS;
                    } else {
                        stereo[mol.indexOf(bond.getAtom1())] = POSSIBLE_STEREO_DBS;
                        stereo[mol.indexOf(bond.getAtom2())] = POSSIBLE_STEREO_DBS;
                    }
                }
            }
        }
        return stereo;
    }

    /**
     * Compares every pair of neighbours, so an atom with zero or one neighbour returns true.
     * Neighbours of rank -1 count as equal, so two excluded hydrogens make it false.
     */
    static boolean hasDiffGrinvNeighbors(MoleculeGraph mol, int i, int[] rTable) {
        int[] neighbours = mol.getCtab()[i];
        for (int k = 0; k < neighbours.length; k++) {
            int neigh = neighbours[k];
            for (int l = k + 1; l < neighbours.length; l++) {
                int neigh2 = neighbours[l];
                if (rTable[neigh] == rTable[neigh2]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return the initial extended atom invariants of the molecule graph with options.
     *
     * @param mol molecule graph
     * @param unique true if unique smiles mode is needed
     * @param hydro true if hydrogen ignoring mode is needed
     * @return the array of <CODE>long</CODE> containing the initial extended invariants.
     */
    public long[] makeInitial(final MoleculeGraph mol, final boolean unique, final boolean hydro) {
        // Both bits stay in modeFlag after return, so the isUniqueNeeded and isNoHydro calls that
        // follow see them.
        if (unique) {
            modeFlag |= MASK_UNIQUE_SMILES;
        } else {
            modeFlag &= ~MASK_UNIQUE_SMILES;
        }
        if (hydro) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        } else {
            modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
        }
        return makeInitial(mol);
    }

    public long[] makeInitial(final MoleculeGraph mol, final boolean hydro) {
        return makeInitial(mol, false, hydro);
    }

    /**
     * Uses whatever modeFlag holds. Ring parity and chirality refinement run only in unique mode,
     * for a graph union with nonzero getGrinvCC that is not a SelectionMolecule. correctGrinvCalc
     * replaces the packed invariants with ranks before chirality bits are added.
     */
    public long[] makeInitial(final MoleculeGraph mol) {
        calculatedChirality = null;
        MoleculeGraph gunion = mol.getGraphUnion();
        long[] cantable = getInitialInvariants(gunion, modeFlag);
        if (isUniqueNeeded() && gunion.getGrinvCC() != 0 && !(gunion instanceof SelectionMolecule)) {
            if ((modeFlag & IGNORE_STEREO_IN_RINGS) == 0) {
                correctGrinvCalc(cantable, gunion, isNoHydro());
            }
            gunion.adjustMultiChiralFlag();
            if (gunion.isMultiChiral()) {
                cantable = addChiralityToGraphInvariants(cantable, gunion);
            }
        }
        return cantable;
    }

    /**
     * Reads the mode from the graph union's stored options: bit 1 enables hydrogen ignoring, bit 4
     * unique mode and bit 0x20 atom maps. Unlike makeInitial, it never calls correctGrinvCalc.
     */
    public long[] recalcCanInv(MoleculeGraph graph) {
        init();
        MoleculeGraph gUnion = graph.getGraphUnion();
        int grinvOptions = gUnion.getGrinvOptions();
        if ((grinvOptions & 1) != 0) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        }
        if ((grinvOptions & 4) != 0) {
            modeFlag |= MASK_UNIQUE_SMILES;
        }
        if ((grinvOptions & 0x20) != 0) {
            modeFlag |= MASK_INCLUDE_ATOM_MAPS;
        }
        long[] canInv = getInitialInvariants(gUnion, modeFlag);
        if (isUniqueNeeded() && gUnion.getGrinvCC() != 0 && !(gUnion instanceof SelectionMolecule)) {
            gUnion.adjustMultiChiralFlag();
            if (gUnion.isMultiChiral()) {
                canInv = addChiralityToGraphInvariants(canInv, gUnion);
            }
        }
        return canInv;
    }

    /**
     * Packs each atom into one long, most significant part first: fragment size from bit 48,
     * degree from bit 45, bond order sum from bit 41, atom type from bit 33, charge from bit 29,
     * hydrogen count from bit 25, mass offset from bit 19, atom map from bit 9 and ring size from
     * bit 6. Bits 17 and 18 are filled by addChiralityToGraphInvariants. Excluded hydrogens get
     * -1.
     */
    private static long[] getInitialInvariants(MoleculeGraph mol, int flags) {
        final boolean nohydro = (flags & MASK_IGNORE_EXPLICIT_H) != 0;
        final boolean mapping = (flags & MASK_INCLUDE_ATOM_MAPS) != 0;
        // Both flags are true when the corresponding IGNORE bit is clear, so true means charge or
        // bond data is packed.
        final boolean noCharge = (flags & IGNORE_CHARGE) == 0;
        final boolean noBonds = (flags & IGNORE_BONDTYPE) == 0;

        MoleculeGraph graph = mol.getGraphUnion();
        int[] fragIds = graph.getFragIds(1);
        // Each atom takes the size of its own fragment, so atoms in larger fragments get larger
        // invariants.
        int[] fragSizes = getFragSizes(fragIds);
        int[] propErts = graph.getSmallestRingSizeForIdx();
        int[][] ctab = graph.getCtab();
        int nAtom = ctab.length;
        long[] atomTags = new long[nAtom];

        for (int i = 0; i < nAtom; i++) {
            int[] neighbours = ctab[i];
            MolAtom atom = graph.getAtom(i);  // get the i-th atom
            if (nohydro && isPlainH(atom)) {
                atomTags[i] = -1;
                continue;
            }

            // 16 bit
            // Set fragment size bits
            atomTags[i] |= (long) fragSizes[fragIds[i]] << 48;

            /* 1 */
            // Set the degree
            int sum = 0; // bond order sum
            // Degree is capped at 7 to fit bits 45 to 47. Excluded hydrogen neighbours are
            // subtracted only inside the bond branch.
            int nDegr = neighbours.length < 7 ? neighbours.length : 7;
            if (noBonds) {
                for (int j = 0; j < neighbours.length; j++) {
                    MolAtom neighbour = graph.getAtom(neighbours[j]);
                    if (neighbour.getAtno() != 1) {
                        int bondType = atom.getBondTo(neighbour).getType();
                        // Bond orders are doubled so that type 4 can count as 3. Single gives 2,
                        // double 4, triple 6, and other types 0. Two single bonds and one double
                        // bond give 2 + 2 + 4 = 8. Hydrogen neighbours add nothing, and the sum
                        // keeps 4 bits, so 16 wraps to 0.
                        sum += bondType == 4 ? 3 : bondType <= 3 ? 2 * bondType : 0;
                    } else if (nohydro && isPlainH(neighbour)) {
                        --nDegr;
                    }
                }
                atomTags[i] |= (long) (sum & 0xF) << 41;
                atomTags[i] |= (long) nDegr << 45;
            }

            /* 2 */
            // atom type
            int atomType = atom.getAtno();
            // Treat the R groups
            if (atomType == 134) {
                // R-group atoms map to 138 plus the group number, capped at 250. Attachment points
                // map to 250 plus their order, capped at 255. An alias "_AP2" gives 252, while
                // "_AP" gives order 10, hence 260, capped to 255.
                atomType = Math.min(138 + atom.getRgroup(), 250);
            } else if (atomType == 138) {//Treat attachment point with number order
                atomType = Math.min(250 + atom.getRgroupAttachmentPointOrder(), 255);
            } else if (atomType == 131) {
                // alias '_AP' or '_APn' is treated as an attachment point
                String alias = atom.getAliasstr();
                if (alias != null && alias.startsWith("_AP")) {
                    int orderNumber = alias.length() == 4 ? Character.getNumericValue(alias.charAt(3)) : 10;
                    atomType = Math.min(250 + orderNumber, 255);
                }
            }
            // Only the low 8 bits fit in bits 33 to 40.
            atomTags[i] |= (long) (atomType & 0xff) << 33;

            /* 3 */
            if (noCharge) {
                // Set charge
                int charge = atom.getCharge();
                if (charge < -7) {
                    charge = -7;
                } else if (charge > 7) { // code the charge value to [-7 : 7]
                    charge = 7;
                }
                // Charge is clamped to [-7, 7]. Positive values are stored as is, and negative
                // ones as 8 minus the charge: -1 → 9, -7 → 15.
                atomTags[i] |= (long) ((charge < 0 ? (8 - charge) : charge) & 0xf) << 29;
            }

            /* 4 */
            // the number of hydrogens (0-15)
            int nH = atom.getImplicitHcount() + atom.getExplicitHcount();
            // Implicit plus explicit hydrogens, capped at 15 to fill bits 25 to 28.
            atomTags[i] |= (long) ((nH < 15 ? nH : 15) << 25);

            /* 5 */
            // Set the mass value
            final int massno = atom.getMassno();
            if (massno != 0) {
                int indexing = atom.getAtno();
                indexing = indexing < MIN_MASSNO.length ? indexing : 0;
                // Offset from the table mass, kept in 6 bits. One above the table value stores 1,
                // and a mass below it wraps (-1 → 63).
                int diff = massno - MIN_MASSNO[indexing];
                atomTags[i] |= (long) ((diff & 0x3F) << 19);
            }

            /* 6 */
            // Consider the atom mapping value
            if (mapping) {
                int atomMap = atom.getAtomMap();
                if (atomMap > 0) {
                    // Atom map in bits 9 to 16; maps of zero or less add nothing.
                    atomTags[i] |= (long) ((atomMap & 0xff) << 9);
                }
            }

            /* 7 */
            // smallest ring size, cut at 7
            if (propErts[i] > 2) {
                // Stored as size minus 2, capped at 7: a 3-ring gives 1, a 6-ring gives 4, and
                // size 9 or larger gives 7. Values of 2 or less leave the field 0.
                int propErt = propErts[i] - 2;
                propErt = propErt > 7 ? 7 : propErt;
                atomTags[i] |= (long) (propErt << 6);
            }
        }
        return atomTags;
    }

    private boolean isNoHydro() {
        return (modeFlag & MASK_IGNORE_EXPLICIT_H) == MASK_IGNORE_EXPLICIT_H;
    }

    @SuppressWarnings("unused")
	private boolean isMappingConsidered() {
        return (modeFlag & MASK_INCLUDE_ATOM_MAPS) == MASK_INCLUDE_ATOM_MAPS;
    }

    private boolean isUniqueNeeded() {
        return (modeFlag & MASK_UNIQUE_SMILES) == MASK_UNIQUE_SMILES;
    }

    /**
     * Hydrogen with mass 0 only; getChirality also treats mass 1 as plain hydrogen.
     */
    private static boolean isPlainH(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0;
    }

    /**
     * Sort key for makeRanks: previous rank first, then the prime-product invariant. A new ranking
     * can therefore split old classes but never reorder or merge them.
     */
    private static class RankedElement implements Comparable<RankedElement> {

        private final int rank;
        private final long caninv;
        private final int index;

        public RankedElement(int rank, long caninv, int index) {
            this.rank = rank;
            this.caninv = caninv;
            this.index = index;
        }

        @Override
        public int compareTo(RankedElement o) {
            int sign = rank - o.rank;
            if (sign == 0) {
                sign = Long.signum(caninv - o.caninv);
            }
            return sign;
        }
    }

    /**
     * Starts from genRanks, then each round keys every ranked atom on the product of primes
     * indexed by its neighbours' ranks and re-sorts by (old rank, product). Path A-B-C with ranks
     * 0,1,0 gives products 3, 4, 3 (primes 2 and 3). The sort keeps ranks 0,1,0, so the call
     * returns 2. rTab receives the ranks and cantable is overwritten.
     */
    public static int makeRanks(int[][] cTab, long[] cantable, int[] rTab, boolean noHydrogens) {
        int nAtom = cTab.length;
        if (nAtom == 0) {
            return 0;
        }

        // Ranks are below nAtom, so nAtom primes cover every index.
        long[] primeNumbers = getPrimeNumbers(nAtom);  // prime numbers required for the rank calculation

        // This count is returned only when every atom is excluded and the loop breaks at once.
        int grinvCC = genRanks(cantable, rTab, noHydrogens, nAtom);
        int rank = 0;  // used ranks (atom counter)
        int[] ranks0 = new int[nAtom];
        for (;;) { // refine invariants & ranks
            for (int i = 0; i < nAtom; i++) {
                if (rTab[i] != -1) {
                    int[] neighbours = cTab[i];
                    long product = 1;
                    for (int j : neighbours) {
                        if (rTab[j] != -1) {
                            product *= primeNumbers[rTab[j]];
                        }
                    }
                    cantable[i] = product;
                }
            }
            rank = 0;

            Arrays.fill(ranks0, -1);

            List<RankedElement> ranked = new ArrayList<RankedElement>();
            for (int i = 0; i < nAtom; i++) {
                if (rTab[i] != -1) {
                    ranked.add(new RankedElement(rTab[i], cantable[i], i));
                }
            }
            if (ranked.isEmpty()) {
                break;
            }
            Collections.sort(ranked);
            // Dense ranking: equal keys share a rank and each new key takes the next integer.
            ranks0[ranked.get(0).index] = rank;

            for (int i = 1; i < ranked.size(); i++) {
                if (ranked.get(i).compareTo(ranked.get(i - 1)) != 0) {
                    ranks0[ranked.get(i).index] = ++rank;
                } else {
                    ranks0[ranked.get(i).index] = rank;
                }
            }

            // Turns the last rank used into the number of classes.
            rank++;

            // check for number of possible rank value changes
            boolean go = false;
            // Any change implies a split of some class, since old order is kept. There can be at
            // most nAtom splits, so the loop ends.
            for (int i = 0; i < nAtom; i++) {
                go = ranks0[i] != rTab[i];
                if (go) {
                    break;
                }
            }

            System.arraycopy(ranks0, 0, rTab, 0, nAtom);

            if (!go) {
                return rank;
            }
        }
        return grinvCC;
    }

    /**
     * Reads the shared table under the lock and returns it directly when it is long enough; the
     * callers here only read it. Otherwise it extends a copy by trial division against primes
     * already found.
     */
    public static long[] getPrimeNumbers(int nPrimes) {
        long[] primeNumbers;
        synchronized (GraphInvariants.class) {
            // copy the reference if we have enough prime numbers to avoid long execution
            primeNumbers = primeNumbers0;
        }
        int primesFound = primeNumbers.length;
        if (primesFound < nPrimes) { // not enough prime numbers were generated yet
            long begin = primeNumbers[primesFound - 1];
            primeNumbers = Arrays.copyOf(primeNumbers, nPrimes);
            candidate:
            for (long candid = begin + 1; primesFound < nPrimes; candid++) {
                long halfCand = candid / 2;
                int prime = 0;
                do { // compare the candidate and the prime number is verified
                    long primeNum = primeNumbers[prime];
                    if (candid % primeNum == 0) {
                        continue candidate;
                    }
                    ++prime;
                    // Stops once the divisor reaches half the candidate. Candidate 3 has half 1, 2
                    // does not divide it, and 2 ≥ 1, so 3 is stored. Candidate 9 is rejected by 3.
                    if (primeNum >= halfCand) {
                        primeNumbers[primesFound++] = candid;
                        continue candidate;
                    }
                } while (true);
            }
            // store the new table only if it is longer than the shared one
            synchronized (GraphInvariants.class) {
                // Another thread may have stored a longer table meanwhile; only a longer one
                // replaces it.
                if (nPrimes > primeNumbers0.length) {
                    primeNumbers0 = primeNumbers;
                }
            }
        }
        return primeNumbers;
    }

    /**
     * Gives atoms dense ranks by label. Indices carry each label's atom through ArrayTools.sort
     * over [0, nAtom). Returns the number of ranks, which is 1 even when every label is excluded.
     */
    public static int genRanks(long[] labels, int[] rTab, boolean noHydrogens, int nAtom) {
        if (nAtom == 0) {
            return 0;
        }
        int[] indices = new int[rTab.length];
        for (int i = 0; i < nAtom; i++) {
            indices[i] = i;
        }
        ArrayTools.sort(labels, indices, 0, nAtom);
        int rank = 0;  // used ranks (atom counter)
        long oLabel = -1;
        int startId = 0;
        for (int i = 0; i < nAtom; i++) {
            long nLabel = labels[i];
            // atoms with -1 invariant are left out of the ranking
            if (noHydrogens && (nLabel == -1)) {
                rTab[indices[i]] = -1;
                startId = i + 1;
                continue;
            } else if (i > startId && oLabel != nLabel) {
                ++rank;
            }
            rTab[indices[i]] = rank;
            oLabel = nLabel;
        }
        // The caller's labels are overwritten, which is why addChiralityToGraphInvariants passes a
        // copy.
        Arrays.fill(labels, -1);
        return ++rank;
    }

    // cache of the calculated chirality values per atom
    private int[] calculatedChirality = null;

    /**
     * Ranks a copy of the current invariants, always excluding -1 labels. It then computes each
     * atom's chirality against those ranks and ORs it into bits 17 and 18 of the original array.
     */
    private long[] addChiralityToGraphInvariants(long[] cantable, final MoleculeGraph molInp) {
        MoleculeGraph mol = molInp.getGraphUnion();
        int natoms = mol.getAtomCount();

        final int CHIRALITY_SHHIFT = 17;
        int[] rTable = new int[natoms];
        genRanks(Arrays.copyOf(cantable, natoms), rTable, true, natoms);

        for (int i = 0; i < natoms; i++) {
            // Skips excluded hydrogens only in hydrogen-ignoring mode.
            if (isNoHydro() && cantable[i] == -1) {
                continue;
            }

            if (calculatedChirality == null) {
                calculatedChirality = new int[mol.getAtomCount()];
            }
            int chirality = getChirality(mol, i, rTable, calculatedChirality);
            // Chirality 8, 16 and 3 are stored as 2, 3 and 1 in bits 17 and 18; other values leave
            // those bits 0.
            switch (chirality) {
                case 8:
                    cantable[i] |= 2L << CHIRALITY_SHHIFT;
                    break;
                case 16:
                    cantable[i] |= 3L << CHIRALITY_SHHIFT;
                    break;
                case 3:
                    cantable[i] |= 1L << CHIRALITY_SHHIFT;
                    break;
            }
        }
        return cantable;
    }

    public static int[] generateSmallestRingToIdx(MoleculeGraph mol) {
        return mol.getSmallestRingSizeForIdx();
    }

    /**
     * Counts atoms per fragment id and trims the result to the largest id plus one. fragIds [0, 0,
     * 1, 0] gives [3, 1]. Ids must lie in [0, fragIds.length).
     */
    private static int[] getFragSizes(int[] fragIds) {
        int length = fragIds.length;
        // calculates the size of fragments from fragIds
        int[] fragSizes = new int[length];
        int lastId = -1;
        for (int i = 0; i < length; i++) {
            int curId = fragIds[i];
            ++fragSizes[curId];
            if (curId > lastId) {
                lastId = curId;
            }
        }
        int[] fragSizes0 = new int[++lastId];
        System.arraycopy(fragSizes, 0, fragSizes0, 0, lastId);
        return fragSizes0;
    }

    // refines the invariants of ring atoms with their local parities
    static void correctGrinvCalc(long cantable[], MoleculeGraph mol, boolean nohydro) {
        // Counts, for each atom, how many CSSR ring sets contain it; ring atoms in fewer than
        // three sets qualify for a parity offset.
        int[][] cssr = mol.getCSSR();

        final int nringsets = cssr.length;
        if (nringsets == 0) {
            return;
        }

        int[] degree = new int[mol.getAtomCount()];
        for (int k = 0; k < nringsets; k++) {
            int[] ring = cssr[k];
            int ringSize = ring.length;
            for (int l = 0; l < ringSize; l++) {
                degree[ring[l]]++;
            }
        }
        final int[] rtab1 = new int[cantable.length];

        int[][] ctab = mol.getCtab();
        makeRanks(ctab, cantable, rtab1, nohydro);
        for (int i = 0, nAtoms = rtab1.length; i < nAtoms; i++) {
            // Scaling ranks by nAtoms leaves room for the parity offsets. With 10 atoms, rank 4
            // becomes 40 and may become 41 or 42, still below rank 5 at 50. An atom in two ring
            // sets can receive the offset twice.
            cantable[i] = rtab1[i] == -1 ? -1 : rtab1[i] * nAtoms;
        }

        for (int k = 0; k < nringsets; k++) {
            final int[] ring = cssr[k];
            final int ringSize = ring.length;
            for (int l = 0; l < ringSize; l++) {
                int i = ring[l];
                // Only atoms whose neighbours do not all differ in rank get an offset, since
                // others are already separated.
                if (degree[i] < 3 && !hasDiffGrinvNeighbors(mol, i, rtab1)) {
                    cantable[i] += convertRingParity(l, ctab[i], rtab1, mol, ring);
                }
            }
        }

        // The final ranks replace the scaled values, so cantable ends holding ranks and -1 for
        // excluded atoms.
        makeRanks(ctab, cantable, rtab1, nohydro);
        for (int i = 0, nA = rtab1.length; i < nA; i++) {
            cantable[i] = rtab1[i];
        }
    }

    /**
     * Takes the ring atoms before and after this position as the first two references and the
     * off-ring neighbours as the other two. The result is the local parity, or the flipped parity
     * (1 ↔ 2) when paritySign of that order is not positive. Returns 0 for parity 0 or 3, or when
     * the two off-ring neighbours share a rank.
     */
    static int convertRingParity(int iInRing, int[] neighbours, int[] rTable, MoleculeGraph mol, int[] ring) {
        int parity = mol.getLocalParity(ring[iInRing]);
        if (parity == 0 || parity == 3) {
            return 0;
        }
        int sSize = ring.length;
        // Wraps around the ring: for ring [3, 7, 9, 12] at position 0, atomAB is 12 and atomCD is
        // 7.
        int atomAB = ring[(sSize + iInRing - 1) % sSize];
        int atomCD = ring[(iInRing + 1) % sSize];
        int neigh0 = -1;
        int atomEF = -1;
        for (int k : neighbours) {
            if (k == atomAB || k == atomCD) {
                continue;
            }
            if (neigh0 < 0) {
                neigh0 = k;
            } else {
                atomEF = k;
            }
        }
        if (atomEF >= 0) {
            // Puts the higher-ranked off-ring neighbour first so the reference order depends on
            // ranks, not on neighbour order.
            if (rTable[neigh0] < rTable[atomEF]) {
                int tmp = neigh0;
                neigh0 = atomEF;
                atomEF = tmp;
            } else if (rTable[neigh0] == rTable[atomEF]) {
                return 0;
            }
        }
        // A missing fourth neighbour is passed as Integer.MAX_VALUE.
        int primarySign = MolAtom.paritySign(atomAB, atomCD, neigh0, atomEF < 0 ? Integer.MAX_VALUE : atomEF);

        if (primarySign > 0) {
            return parity;
        } else {
            return parity ^ 3;
        }
    }
}
