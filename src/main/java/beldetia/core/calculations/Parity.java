/*
 * Computes and sets stereo parities of a molecule graph: tetrahedral and cumulated-double-bond
 * (allenic) local parities read from 0D atom flags, 2D wedge flags or 3D coordinates, chirality
 * values ranked through a sphere-by-sphere digraph, and cis/trans values for double bonds.
 * setMolecule must run first; it may expand superatom groups into a clone, classifies each atom in
 * stereoInfo bit flags and caches parities, while chirality and cis/trans values are computed
 * lazily on first request. Setters write atom flags in 0D or rebuild wedges cluster by cluster
 * through WedgeCleaner in 2D, restore saved wedges on failure, and copy results back to the
 * caller's molecule when a clone is used.
 */
package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.atomutil.MolAtomUtil;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * An instance serves one molecule at a time: every array field is indexed by atom or bond index of
 * the internal graph mol and is replaced by the next setMolecule call, so the index-based getters
 * and setters only make sense after that call.
 */
public final class Parity implements StereoConstants {

    /**
     * Equals 128 | 256. Allenic local parities 1 and 2 are mapped to 128 and 256, a local parity
     * of 3 yields this combined value directly, and an XOR with it swaps 128 and 256.
     */
    static final int CHIRALITY_MP = 384;
    
    // Priority to Wedge - mask values
    static final int BOND_UP          = 16;
    static final int BOND_DOWN        = 32;
    /**
     * Both wedge bits together: flags & BOND_EITHER gives 0, BOND_UP, BOND_DOWN or BOND_EITHER
     * (the wavy value), and value ^ BOND_EITHER turns 16 into 32 and back while 48 becomes 0.
     */
    static final int BOND_EITHER      = 48;

    // Grinv-priority numbers
    static final int H_ORDER          = 2147483647;
    /**
     * Orders for hydrogen ligands and for hydrogens at the second end of an allenic chain; both
     * lie above every atom index, and checkLocalALCondition counts any order at or above
     * ALLENIC_IMPL_H2 as a hydrogen.
     */
    static final int ALLENIC_IMPL_H2  = 2147483646;
    /**
     * Explicit hydrogens get EXPLICIT_H_ORDER plus their atom index, so several hydrogens on one
     * center keep distinct orders; LP_ORDER is one below that base, so atoms with atomic number
     * 130 order above ordinary atom indexes but below explicit hydrogens.
     */
    static final int EXPLICIT_H_ORDER = 1073741824;
    static final int LP_ORDER         = 1073741823;

    static final int TERMINAL_ORDER     = 1048576;
    static final int CHAIN_ORDER        = 524288;
    static final int NONCHIRAL_ORDER    = 65536;
    static final int BRIDGE_ORDER       = 32768;
    static final int SMALLESTRING_ORDER_SHIFT = 8;
    static final int SMALLESTRING_ORDER_MAXVALUE = 15;

    // Constant value for stereogenic 2D check
    static final double DET2_THRESHOLD = 1e-16;

    /**
     * A double bond in an SSSR ring is skipped for cis/trans when the smallest ring size of its
     * first atom is below this value; a size of 0 never blocks a bond.
     */
    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * Modes for compareLevel and getWeight: EZINFO adds topology bits 0x1c0 to each key, WEIGHT
     * uses the element weight instead of its order, RS adds topology bits 0x18. Most callers pass
     * the literal 2, which is WEIGHT.
     */
    static final int EZINFO = 1;
    static final int WEIGHT = 2;
    static final int RS = 3;

    /**
     * Scores isLike hands to compareRule4: LIKE when two descriptors along the same path match,
     * UNLIKE when both exist and differ.
     */
    static final int LIKE = 2;
    static final int UNLIKE = 1;

    /**
     * mol is the graph all calculations run on; it is origmol itself unless superatom groups had
     * to be expanded, in which case it is an expanded clone and atomAtomMap leads from the
     * caller's atoms to clone atoms.
     */
    private MoleculeGraph mol = null;
    private MoleculeGraph origmol = null;
    private Map<MolAtom, MolAtom> atomAtomMap = null;

    /**
     * For each bond and atom of the caller's molecule, its index in the expanded clone;
     * copyInfoToOriginal reads them to write wedges and flags back.
     */
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;

    /**
     * Snapshot of origmol.getGrinvCC() taken at the end of setMolecule.
     */
    private long lastGrinvCC = 0;

    /**
     * Neighbour lists and bond lookup of mol. Several methods read ctab[i][j] together with
     * getBond(j) or getLigand(j) of atom i, relying on both following the same order.
     */
    private int[][] ctab = null;
    private BondTable btab = null;

    /**
     * Per-atom bit flags built by setMolecule and laid out by the constants below; package-visible
     * so the static helpers can read it from a throwaway instance.
     */
    int[] stereoInfo = null;

    // stereoInfo flag values
    // bits 0-1: parity type: tetrahedral (1), allenic (2)
    static final int PARITY_TYPEMASK = 3;
    // bit 2: asymmetric parity 
    static final int ASYMMETRIC = 4;
    // bit 3: chiral center
    static final int CHIRALCENTER = 8;
    // bit 4: equal grinv requirement
    static final int EQGRINV = 16;
    // bit 5: atom hasWedgedBond
    static final int HASWEDGE = 32;
    // bit 6: ring parity atom
    static final int RINGATOM = 64;
    // bit 9: parity value has been given to this atom
    static final int HASPARITYVALUE = 512;

    /**
     * Ring membership per bond, together with ringCount and atomInSmallestRing per atom, computed
     * once in setMolecule and handed to WedgeCleaner and the TH calculation.
     */
    private boolean[] isRingBond = null;
    /**
     * 0D parities: the stored flag parity for chiral centers and allenic atoms (0 raised to 3),
     * and 0 for every other atom.
     */
    private int[] parity0D = null;
    /**
     * Coordinates as one flat array: atom i occupies xyz[3i], xyz[3i+1] and xyz[3i+2], which is
     * why stereoCalculation indexes it with 3 times an atom index.
     */
    private double[] xyz = null;
    /**
     * Per-atom hydrogen data: ISHYDROGEN for hydrogen atoms, otherwise the count of explicit
     * hydrogen neighbours in bits 8 to 15 and implicit hydrogens in bits 0 to 7 (HMASK).
     */
    private int[] hydrogenInfo = null;
    private static final int ISHYDROGEN = 0x00010000;
    private static final int HMASK = 0xFF;
    private static final int EXPLICITHOFFSET = 8;
    /**
     * SPHERIC and AUXINFO are bits of generateDigraph's max4 argument: SPHERIC keeps reached atoms
     * marked so each atom enters the digraph once, AUXINFO lets parity-type-1 ligands get a
     * descriptor from generateAuxStereo. HYDROGEN_ORDER is the rank forced on hydrogen ligands of
     * allenic atoms.
     */
    private static final int SPHERIC = 0x01;
    private static final int AUXINFO = 0x02;
    private static final int HYDROGEN_ORDER = 0x04;

    /**
     * True for atoms of atomic number 130; allocated only for 2D and 3D molecules, so 0D code must
     * not read it.
     */
    private boolean[] isLP = null;
    /**
     * Parities for 2D and 3D molecules; getParity reads this for every dimension other than 0.
     */
    private int[] parity3D = null;
    /**
     * Aromatized clone used for chirality and cis/trans; the two flags record whether the
     * tetrahedral and the allenic lazy calculations have run, and every parity setter clears them.
     */
    private MoleculeGraph arommol = null;
    private boolean stereocalculated = false;
    private boolean axchiralityCalculated = false;
    /**
     * Chirality value per atom and cis/trans value per bond index, filled by
     * stereogenicCenterCalculation and getAlleneLikeChirality.
     */
    private int[] chirality = null;
    private int[] ez = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;

    public long getGrinvCC() {
        return lastGrinvCC;
    }

    /**
     * Gives the given bond's cis/trans stereo information.
     * 
     * @return the cis/trans stereo value of the bond, 0 if it cannot be determined
     */    
    public int getCTStereoforBond( final MolBond bond ) {
        
        // Without expansion mol and origmol are the same object, so the bond's index in origmol is
        // valid for ez as well.
        if ( atomAtomMap == null ) {
            return getCTStereoforBond(origmol.indexOf(bond));
        }
        
        MolAtom sourceAtom1 = bond.getAtom1();
        MolAtom sourceAtom2 = bond.getAtom2();
        
        // With expansion the bond is found again between the clone atoms; if either end has no
        // entry in the map, such as an atom that is itself a superatom, the result is 0.
        MolAtom mappedAtom1 = atomAtomMap.get(sourceAtom1);
        MolAtom mappedAtom2 = atomAtomMap.get(sourceAtom2);
        
        if ( mappedAtom1 != null && mappedAtom2 != null ) {
            MolBond mappedBond = mappedAtom1.getBondTo(mappedAtom2);
            return getCTStereoforBond(mol.indexOf(mappedBond));
        }

        return 0;
    }
    
    /**
     * Gives the bond's cis/trans stereo information according to its stereo information in the
     * molecule's internal representation 
     * 
     * @return the cis/trans stereo value of the bond
     * @see #getCTStereoforBond(MolBond)
     */    
    public int getCTStereoforBond( final int bondIndex ) {
        // The first request runs the full chirality and cis/trans calculation; ez stays 0 for
        // bonds that never qualified or whose reference ligands could not be told apart.
        if (!stereocalculated) {
            stereogenicCenterCalculation();
        }
        return ez[bondIndex];
    }
    
    /**
     * Calculates the local parity of an atom: tetrahedral for parity type 1,
     * allenic for parity type 2.
     */
    public static int getLocalParity(
            MoleculeGraph graph, MolAtom atom, int parityType, boolean fixCIP) {
        // Dimensions 0 and 1 read the low three flag bits; 2D and 3D recompute from wedges or
        // coordinates. Ring counts are recalculated on every call, and a parity type other than 1
        // or 2 gives 0.
        final int dim = graph.getDim();
        final int[] ringCount = TopologyUtil.calculateRingCountsForAtoms(graph);
        int parity = 0;
        if (parityType == 1) {
            if (dim < 2) {
                parity = atom.getFlags() & 7;
            } else {
                parity = localParityTH(graph, atom, ringCount, fixCIP);
            }
        } else if (parityType == 2) {
            if (dim < 2) {
                parity = atom.getFlags() & 7;
            } else {
                parity = localParityAL(graph, atom, ringCount, fixCIP);
            }
        }
        return parity;
    }

    /**
     * Clears the parity flags in 0D and the wedges in 2D.
     */
    public static void clearParityInfo(MoleculeGraph mol) {
        // 3D molecules are left untouched; 0D clears the low three flag bits of every atom, 2D
        // removes the wedge bits from every bond.
        int dim = mol.getDim();
        if (dim == 0) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setFlags(0, 7);
            }
        } else if (dim == 2) {
            clearWedges(mol);
        }
    }

    /**
     * Clears both wedge bits on every bond, then repeats on the inner graph of each superatom
     * S-group whose XState is 2, so wedges drawn inside those groups are cleared too.
     */
    private static void clearWedges(MoleculeGraph graph) {
        MolBond[] bonds = graph.getBondArray();
        for (MolBond bond1 : bonds) {
            bond1.setFlags(0, BOND_EITHER);
        }
        if (graph instanceof Molecule) {
            Molecule molecule = (Molecule) graph;
            Sgroup[] sgroups = molecule.getSgroupArray();
            for (Sgroup sgroup1 : sgroups) {
                if (sgroup1 instanceof SuperatomSgroup) {
                    SuperatomSgroup sgroup = (SuperatomSgroup) sgroup1;
                    if (sgroup.getXState() == 2) {
                        MoleculeGraph sgroupgraph = sgroup.getSgroupGraph();
                        clearWedges(sgroupgraph);
                    }
                }
            }
        }
    }

    /**
     * Gives the atoms that have the asymmetric flag.
     */
    public static boolean[] asymmetricAtoms(MoleculeGraph mol) {
        // A fresh instance is built, so the result reflects setMolecule's classification:
        // ASYMMETRIC is set only for tetrahedral candidates whose ligands all have different graph
        // invariants, an absent fourth ligand counting as its own value.
        Parity parity = new Parity();
        parity.setMolecule(mol);
        int atomCount = mol.getAtomCount();
        boolean[] asymmetric = new boolean[atomCount];
        int[] stereoInfo = parity.stereoInfo;
        for (int i = 0; i < atomCount; i++) {
            if ((stereoInfo[i] & ASYMMETRIC) > 0) {
                asymmetric[i] = true;
            }
        }
        return asymmetric;
    }

    /**
     * Gives the atoms that have the chiral center flag.
     */
    public static boolean[] chiralAtoms(MoleculeGraph mol) {
        // After setMolecule, CHIRALCENTER remains only on candidates that are ring atoms or
        // asymmetric and that survived the ring checks.
        int atomCount = mol.getAtomCount();
        boolean[] chiralCenters = new boolean[atomCount];
        Parity parity = new Parity();
        parity.setMolecule(mol);
        int[] stereoInfo = parity.stereoInfo;
        for (int i = 0; i < atomCount; i++) {
            if ((stereoInfo[i] & CHIRALCENTER) > 0) {
                chiralCenters[i] = true;
            }
        }
        return chiralCenters;
    }

    /**
     * Molecules under four atoms never get parity arrays, so they are rejected first; otherwise
     * any parity type bit, tetrahedral or allenic, allows a parity. correctCanhaveparity can add
     * the tetrahedral bit later.
     */
    public boolean canHaveParity(int atomIndex) {
        if (mol.getAtomCount() < 4) {
            return false;
        }
        return (stereoInfo[atomIndex] & PARITY_TYPEMASK) > 0;
    }

    /**
     * Gives the given atom's parity from the molecule's internal
     * representation
     * 
     * @param atom in the original parameter of setMolecule(MoleculeGraph)
     * @return the parity of the atom, 0 if it has none
     * @see #canHaveParity(int)
     */
    public int getParity(MolAtom atom) {
        // Same lookup rule as getCTStereoforBond: direct index without expansion, the clone atom
        // with it, and 0 for atoms not in the map.
        if (atomAtomMap == null) {
            return getParity(origmol.indexOf(atom));
        }
        
        MolAtom internalAtom = atomAtomMap.get(atom);
        if (internalAtom == null) {
            return 0;
        }
        return getParity(mol.indexOf(internalAtom));
    }

    /**
     * Gives the atom's parity from the molecule's internal
     * representation
     * 
     * @return the parity of the atom, 0 if it has none
     * @see #canHaveParity(int)
     */
    public int getParity(int atomIndex) {
        // The atom count check must come first because setMolecule returns before allocating
        // parity3D for fewer than four atoms. 0D uses parity0D; 2D and 3D share parity3D.
        if (mol.getAtomCount() < 4) {
            return 0;
        }
        if (mol.getDim() == 0) {
            return parity0D[atomIndex];
        }
        //return the atom's 3D parity
        return parity3D[atomIndex];
    }

    public boolean resetParity() {
        
        // Reads every current parity and writes the same values back, which in 2D rebuilds all
        // wedges from scratch; 3D molecules are left alone and give false.
        int[] originalParity = new int[mol.getAtomCount()];
    
        for ( int i = 0; i < mol.getAtomCount(); i++ ) {
            originalParity[i] = getParity(i);
        }
        
        boolean success = false;
        
        final int dim = mol.getDim();
        if (dim == 2) {
            success = setParity2D(originalParity);
        } else if (dim == 0) {
            success = setParity0D(originalParity);
        }

        // Writes the result back to the caller's molecule when mol is an expanded clone.
        if ( mol != origmol ) {
            copyInfoToOriginal( mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null );
        }
        
        return success;
        
    }

    /**
     * Gives the indexes of the bonds whose wedge flags are changed by a stereo clean.
     * @see #setParity(int[], boolean)
     */
    public static int[] getWedgeErrors(MoleculeGraph mol) {
        // Runs stereoClean on a clone and lists bond indexes whose wedge bits differ from the
        // input, comparing bond by bond at equal index; the input must be a Molecule because of
        // the cast.
        List<Integer> esvec = new ArrayList<>();
        Molecule molclone = (Molecule) mol.clone();
        molclone.stereoClean();
        for (int i = 0; i < molclone.getBondCount(); i++) {
            MolBond b1 = molclone.getBond(i);
            MolBond b2 = mol.getBond(i);
            if ((b1.getFlags() & BOND_EITHER) != (b2.getFlags() & BOND_EITHER)) {
                esvec.add(i);
            }
        }
        int[] ret = new int[esvec.size()];
        int i = 0;
        for (int bondIndex : esvec) {
            ret[i++] = bondIndex;
        }
        return ret;
    }

    /**
     * Sets the given parities to the molecule's internal representation.<br>
     * If the parity of some atom cannot be set, the original wedges are restored.
     * 
     * @param parities parity values for all atoms
     * @param calcWedges if true, the actual wedges are used first and
     *        recalculated for the clusters where they do not fit
     * @return true if the parities could be set
     * @see #canHaveParity(int)
     * @see #getParity(int)
     * @see #getParity(MolAtom)
     * @see #setParity(int, int)
     */
    public boolean setParity(int[] parities, boolean calcWedges) {
        // Marks every atom with a requested nonzero parity as tetrahedral before the length check;
        // correctCanhaveparity itself does nothing when the lengths differ.
        correctCanhaveparity(stereoInfo, parities);
        if (parities.length != mol.getAtomCount()) {
            return false;
        }
        // Parities are about to change, so cached chirality and axial chirality must be recomputed
        // on the next request.
        stereocalculated = false;
        axchiralityCalculated = false;
        if (mol.getDim() == 0) {
            return setParity0D(parities);
        } else if (mol.getDim() == 2) {
            // swapbtab records, by bond index of mol, which bonds WedgeCleaner reversed;
            // bondflagsorg keeps the wedge bits so restoreWedges can undo both.
            boolean[] swapbtab = new boolean[mol.getBondCount()];
            int[] bondflagsorg = getBondFlags(mol);
            boolean[] bridgeatoms = setBridgeAtoms(parities, mol);
            if (calcWedges) {
                boolean ok = true;
                BitSet dontBreakReference = new BitSet(mol.getBondCount());
                // First pass keeps the existing wedges: each atom is checked against the wedges
                // already drawn, and the loop stops at the first atom that cannot be satisfied.
                for (int i = 0; i < parities.length && ok; i++) {
                    ok = WedgeCleaner.setParityUsingActualWedges(i,
                            mol,
                            parities,
                            stereoInfo,
                            isRingBond,
                            bridgeatoms,
                            atomInSmallestRing,
                            swapbtab,
                            ringCount,
                            dontBreakReference);
                }
                if (ok) {
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, swapbtab);
                    return true;
                } else {
                    // Fallback: only chiral clusters whose present local parities differ from the
                    // requested ones, 3 counting as 0, get their wedges cleared and rebuilt;
                    // matching clusters keep their drawing.
                    Vector chiralcluster = ChiralClusterFinder.findChiralClusters(parities, ctab, mol);
                    for (int i = 0; i < chiralcluster.size(); i++) {
                        int[] clust = (int[]) chiralcluster.elementAt(i);
                        // parities == this mol parities?
                        if (!isParityEqual(clust, parities, mol)) {
                            WedgeCleaner.clearWedges(mol, clust);
                            boolean[] swapatom2 = new boolean[clust.length];
                            MolBond[][] stereobonds = WedgeCleaner.setupStereoBonds(clust,
                                    bridgeatoms,
                                    stereoInfo,
                                    ringCount,
                                    atomInSmallestRing,
                                    parities,
                                    swapbtab,
                                    swapatom2,
                                    mol,
                                    ctab,
                                    btab,
                                    isRingBond);

                            // A cluster that cannot be wedged undoes every wedge change of this
                            // call, including bond reversals, copies that state to the caller and
                            // reports failure.
                            if (!WedgeCleaner.setStereoAtoms(stereobonds, clust, 0, parities, mol, stereoInfo)) {
                                restoreWedges(mol, bondflagsorg, swapbtab);
                                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                                return false;
                            }
                            // setupSecondWedge uses the swapatom2 marks from setupStereoBonds to
                            // add the remaining wedges of the cluster.
                            WedgeCleaner.setupSecondWedge(swapatom2, stereobonds, clust,
                                    parities, swapbtab, mol);
                        }
                    }
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, swapbtab);
                    return true;
                }
            } else {
                return setParity2D(parities);
            }
        }
        // Dimensions other than 0 and 2 cannot be set and give false.
        return false;
    }

    /** Sets local parities: atom flags in 0D, wedge bonds in 2D.
     *
     * @param mol molecule in 0D or 2D
     * @param atomIndexes the atoms to set, null for all atoms
     * @param parities the local parities to set
     * @param calcWedges if true, the existing wedges are changed only where needed
     *
     * @return true: all parities could be set <br>
     *         false: could not set the parities
     */
    public static boolean setLocalParity(
            MoleculeGraph mol, int[] atomIndexes, int[] parities,
            boolean calcWedges) {
        // parities[i] belongs to atomIndexes[i], or to atom i when atomIndexes is null; a length
        // mismatch fails before anything changes.
        int atomindexlength = mol.getAtomCount();
        if (atomIndexes != null) {
            atomindexlength = atomIndexes.length;
        }
        if (atomindexlength != parities.length) {
            return false;
        }
        final int dim = mol.getDim();
        if (dim == 0) {
            // 0D writes the low three flag bits directly, so this branch cannot fail.
            for (int i = atomindexlength - 1; i >= 0; i--) {
                int atomIdx = atomIndexes == null ? i : atomIndexes[i];
                mol.getAtom(atomIdx).setFlags(parities[i], 7);
            }
            return true;
        } else if (dim == 2) {
            // An all-zero request only clears the up/down bits of bonds starting at the listed
            // atoms; wavy bonds keep their value.
            if (allValueEquals(parities, 0)) {
                resetUpDownFlags(atomIndexes, mol);
                return true;
            }

            boolean ok = true;
            int[] paritytype = new int[mol.getAtomCount()];
            int[] localparities = new int[mol.getAtomCount()];
            int[] oldlp = new int[mol.getAtomCount()];
            
            // oldlp keeps each atom's current local parity, or 0 for atoms without a parity type,
            // so the calcWedges branch can tell which atoms really change.
            for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                paritytype[i] = mol.getParityType(i);
                localparities[i] = mol.getLocalParity(i);
                oldlp[i] = paritytype[i] != 0
                        ? localparities[i]: 0;
            }

            // localparities becomes the full target vector: current parities with the requested
            // entries overwritten. With atomIndexes null it is the caller's array itself, whose
            // length equals the atom count by the check above.
            if (atomIndexes != null) {
                for (int i = 0; i < atomindexlength; i++) {
                    localparities[atomIndexes[i]] = parities[i];
                }
            } else {
                localparities = parities;
            }

            boolean[] isRingBond = TopologyUtil.calculateRingMembershipsForBonds(mol);
            int[] atomInSmallestRing = TopologyUtil.calculateSmallestRingSizesForAtoms(mol);
            int[] ringCount = TopologyUtil.calculateRingCountsForAtoms(mol);

            boolean[] bridgeatoms = setBridgeAtoms(localparities, mol);

            int[][] ctab = mol.getCtab();

            // Without calcWedges every listed atom is wedged from scratch: one bond chosen by
            // priority, plus a second for four-bonded atoms whose parity is 1 or 2; a null bond
            // stops the loop and leads to the fallback.
            if (!calcWedges) {
                resetUpDownFlags(atomIndexes, mol);
                
                BitSet dontBreakReference = new BitSet(mol.getBondCount());
                for (int i = atomindexlength - 1; i >= 0; --i) {
                    int atomidx = atomIndexes == null ? i : atomIndexes[i];
                    MolAtom atom = mol.getAtom(atomidx);
                    int localparity = localparities[atomidx];
                    
                    MolBond stereoBond = WedgeCleaner.locateBondAccordingToPriority(
                            mol, null, atom,
                            paritytype,
                            isRingBond, bridgeatoms,
                            atomInSmallestRing);
                    if (stereoBond == null) {
                        ok = false;
                        break;
                    }
                    
                    dontBreakReference.set(mol.indexOf(stereoBond));
                    // ok &= keeps any earlier failure; the result of placing the second wedge is
                    // not checked.
                    ok &= WedgeCleaner.setWedgeLocal(
                            stereoBond, localparity, atom, ringCount, mol);

                    MolBond secondStereoBond = null;
                    if (atom.getBondCount() == 4 && localparity != 0 &&
                            localparity != 3) {
                        secondStereoBond = WedgeCleaner.locateNextBondForParitySettings(
                                mol, stereoBond, atomidx, ctab, paritytype,
                                isRingBond, bridgeatoms, atomInSmallestRing);
                    }
                    if (secondStereoBond != null) {
                        dontBreakReference.set(mol.indexOf(secondStereoBond));
                        WedgeCleaner.setWedgeLocal(secondStereoBond,
                                localparity, atom, ringCount, mol);
                    }
                }
            } else {
                // only the wedges of atoms with changed local parity are modified
                BitSet removedWedges = new BitSet(mol.getBondCount());
                // Only atoms whose parity changes are touched: from 0 a first wedge is placed, to
                // 0 all wedges starting at the atom are deleted, and between two nonzero values an
                // existing wedge is flipped and verified by changeOneWedge.
                for (int i = atomindexlength - 1; i >= 0; i--) {
                    int atomidx = atomIndexes == null ? i : atomIndexes[i];
                    MolAtom atom = mol.getAtom(atomidx);
                    int oldparity = oldlp[atomidx];
                    int desiredparity = localparities[atomidx];
                    if (desiredparity != oldparity) { // lp is changed
                        MolBond stereoBond1 = null;
                        if (oldparity == 0) {
                            stereoBond1 = WedgeCleaner.locateFirstBondForParitySettings(
                                    mol, atomidx, ctab, paritytype,
                                    isRingBond, bridgeatoms, atomInSmallestRing, true);
                            if (stereoBond1 == null) {
                                ok = false;
                                break;
                            }
                            removedWedges.set(mol.indexOf(stereoBond1));
                            ok &= WedgeCleaner.setWedgeLocal(
                                    stereoBond1, desiredparity, atom, ringCount, mol);
                        } else {
                            if (desiredparity == 0) {
                                deleteWedgesFromAtom(atom);
                                stereoBond1 = null;
                            } else {
                                stereoBond1 = changeOneWedge(atom, desiredparity,
                                    mol, ringCount);
                                // A null from changeOneWedge means no wedge could produce the
                                // wanted parity.
                                ok &= (stereoBond1 == null ? false : true);
                            }
                        }
                        MolBond secondStereoBond = null;
                        if (stereoBond1 != null) {
                            // A second wedge is added only after a first one exists, only for
                            // four-bonded atoms and never for parity 3.
                            if (atom.getBondCount() == 4 && desiredparity != 3) {
                                secondStereoBond = WedgeCleaner.locateNextBondForParitySettings(
                                        mol, stereoBond1, atomidx, ctab,
                                        paritytype, isRingBond, bridgeatoms,
                                        atomInSmallestRing);
                            }

                            if (secondStereoBond != null) {
                                removedWedges.set(mol.indexOf(secondStereoBond));
                                WedgeCleaner.setWedgeLocal(secondStereoBond,
                                        desiredparity, atom, ringCount, mol);
                            }
                        }
                    } else {
                        // unchanged parity: complete a single wedge with a second one
                        if (desiredparity > 0 && desiredparity != 3) {
                            // An unchanged parity carried by exactly one wedge starting at the
                            // atom gets a second wedge on four-bonded atoms.
                            List<MolBond> wedges = WedgeCleaner.getWedgesWithNarrowEnd(atom);
                            if (wedges.size() == 1) {
                                MolBond stereoBond = wedges.get(0);
                                MolBond secondStereoBond = null;
                                if (atom.getBondCount() == 4) {
                                    secondStereoBond = WedgeCleaner.locateBondAccordingToPriority(
                                            mol, stereoBond, mol.getAtom(atomidx),
                                            paritytype,
                                            isRingBond, bridgeatoms,
                                            atomInSmallestRing);
                                }

                                if (secondStereoBond != null) {
                                    removedWedges.set(mol.indexOf(secondStereoBond));
                                    WedgeCleaner.setWedgeLocal(secondStereoBond,
                                            desiredparity, atom, ringCount, mol);
                                }
                            }
                        }
                    }
                }
            }

            // Fallback rebuilds all wedges cluster by cluster; the complete bond flags are saved
            // first and written back if that also fails, returning the bonds to their state just
            // before the fallback.
            if (!ok) {
                // fall back to setting the wedges cluster by cluster
                int[] oldbondflags = new int[mol.getBondCount()];
                for (int i = 0; i < mol.getBondCount(); i++) {
                    oldbondflags[i] = mol.getBond(i).getFlags();
                }
                ok = recursive2DLocalParitySet(
                        mol, localparities, paritytype, bridgeatoms, ringCount,
                        isRingBond);
                if (!ok) {
                    for (int i = 0; i < oldbondflags.length; i++) {
                        mol.getBond(i).setFlags(oldbondflags[i]);
                    }
                }
            }
            return ok;
        }
        // Dimensions other than 0 and 2 give false.
        return false;
    }

    /**
     * Clears flag bits 4 to 9 (mask 1008, which contains BOND_EITHER) on bonds that carry a wedge
     * bit and whose first atom is this atom; bonds whose wedge starts at the other end keep their
     * flags.
     */
    private static void deleteWedgesFromAtom(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if ((bond.getFlags() & BOND_EITHER) != 0 && bond.getAtom1() == atom) {
                bond.setFlags(0, 1008);
            }
        }
    }

    /**
     * Clears every up/down bit, then wedges one chiral cluster at a time, starting from each
     * untested atom whose parity is neither 0 nor 3; all members are marked tested so each cluster
     * is set once. The zero-filled dummyitparity takes the place of stereoInfo, and the first
     * failing cluster ends the loop with false.
     */
    private static boolean recursive2DLocalParitySet(
            MoleculeGraph mol, int[] desiredlp, int[] paritytype,
            boolean[] bridgeatoms, int[] ringCount, boolean[] isRingBond) {
        WedgeCleaner.resetUpDownFlags(mol);
        int[][] ctab = mol.getCtab();
        BondTable btab = mol.getBondTable();

        boolean ok = true;
        int length = desiredlp.length;
        int[] dummyitparity = new int[length];
        boolean[] tested = new boolean[length];
        for (int i = 0; i < length; i++) {
            int parity = desiredlp[i];
            if (tested[i] || parity == 0 || parity == 3) {
                continue;
            }
            int[] clust = ChiralClusterFinder.findChiralClusters(desiredlp, i, mol, ctab);
            for (int j : clust) 
                tested[j] = true;

            boolean[] swapbtab = new boolean[clust.length];
            MolBond[][] stereobonds = WedgeCleaner.setupStereoBonds(clust,
                    bridgeatoms,
                    paritytype,
                    ringCount,
                    ringCount,
                    desiredlp,
                    null,
                    swapbtab,
                    mol,
                    ctab, 
                    btab,
                    isRingBond);
            ok = WedgeCleaner.setStereoAtoms(stereobonds, clust, 0, desiredlp, mol, dummyitparity);
            if (!ok) break;
            WedgeCleaner.setupSecondWedge(swapbtab, stereobonds, clust, desiredlp, null, mol);
        }
        return ok;
    }

    /**
     * Works on the last wedge starting at the atom. A wavy wedge is first tried as BOND_UP and
     * turned to BOND_DOWN if localParityTH disagrees; an up or down wedge becomes wavy for parity
     * 3 and is returned unchecked, otherwise it is flipped by XOR, 16 ^ 48 = 32. A final mismatch
     * returns null and leaves the changed flag in place.
     */
    private static MolBond changeOneWedge(
            MolAtom atom, int localParity, MoleculeGraph mol, int[] ringCount) {
        MolBond wedgebond = getWedge(atom);
        if (wedgebond == null) {
            return null;
        } else {
            int flags = wedgebond.getFlags() & BOND_EITHER;
            if (flags == BOND_EITHER) {
                wedgebond.setFlags(BOND_UP, BOND_EITHER);
                int testParity = localParityTH(mol, atom, ringCount, true);
                if (testParity != localParity) {
                    wedgebond.setFlags(BOND_DOWN, BOND_EITHER);
                } else {
                    return wedgebond;
                }
            } else {
                if (localParity == 3) {
                    wedgebond.setFlags(BOND_EITHER, BOND_EITHER);
                    return wedgebond;
                } else {
                    wedgebond.setFlags(flags ^ BOND_EITHER, BOND_EITHER);
                }
            }
        }
        int testParity = localParityTH(mol, atom, ringCount, true);
        if (testParity == localParity) {
            return wedgebond;
        } else {
            return null;
        }
    }

    /**
     * Scans bonds from the last one backward, so with several wedges starting at the atom the
     * highest bond position wins; wavy bonds count as wedges here.
     */
    private static MolBond getWedge(MolAtom atom) {
        for (int i = atom.getBondCount()-1; i >=0 ; i--) {
            final MolBond bond = atom.getBond(i);
            if (bond.getAtom1() == atom) {
                final int flags = bond.getFlags() & BOND_EITHER;
                if (flags != 0) {
                    return bond;
                }
            }
        }
        return null;
    }

    /**
     * Parity 3 on either side counts as 0, so a requested either-parity matches an atom that has
     * none.
     */
    private static boolean isParityEqual(int[] idxes, int[] parities, MoleculeGraph mol) {
        for (int i : idxes) {
            int localparity = parities[i] == 3 ? 0 : parities[i];
            int locparity = mol.getLocalParity(i);
            locparity = locparity == 3 ? 0 : locparity;
            if (localparity != locparity) {
                return false;
            }
        }
        return true;
    }

    /**
     * The length check repeats the caller's so direct calls are safe; every atom's low three flag
     * bits are overwritten, including atoms without parity type.
     */
    private boolean setParity0D(int[] parities) {
        if (parities.length != mol.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setFlags(parities[i], 7);
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        return true;
    }

    /**
     * Rebuilds all wedges: wavy bonds unrelated to stereo are removed, every up/down bit is
     * cleared, HASWEDGE is refreshed, then each chiral cluster is wedged in turn. The flags saved
     * for restoreWedges are taken after these clearing steps.
     */
    private boolean setParity2D(int[] parities) {
        if (parities.length != mol.getAtomCount() || mol.getAtomCount() < 4) {
            return false;
        }
        correctCanhaveparity(stereoInfo, parities);
        clearWavyBondsConnectedToNonStereoAtoms(mol, stereoInfo);
        WedgeCleaner.resetUpDownFlags(mol);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).hasWedgedBond()) {
                stereoInfo[i] |= HASWEDGE;
            } else {
                stereoInfo[i] &= ~HASWEDGE;
            }
        }

        Vector chiralcluster = ChiralClusterFinder.findChiralClusters(parities, ctab, mol);
        boolean[] bridgeatoms = setBridgeAtoms(parities, mol);
        boolean[] swapbtab = new boolean[mol.getBondCount()];
        int[] bondflagsorg = getBondFlags(mol);
        boolean[] swapatom2;

        for (int i = 0; i < chiralcluster.size(); i++) {
            int[] clust = (int[]) chiralcluster.elementAt(i);
            swapatom2 = new boolean[clust.length];

            MolBond[][] stereobonds = WedgeCleaner.setupStereoBonds(clust,
                    bridgeatoms,
                    stereoInfo,
                    ringCount,
                    atomInSmallestRing,
                    parities,
                    swapbtab,
                    swapatom2,
                    mol,
                    ctab,
                    btab,
                    isRingBond);

            if (!WedgeCleaner.setStereoAtoms(stereobonds, clust, 0, parities,
                    mol, stereoInfo)) {
                restoreWedges(mol, bondflagsorg, swapbtab);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            WedgeCleaner.setupSecondWedge(swapatom2, stereobonds,
                    clust, parities, swapbtab, mol);
        }

        // Atoms whose parity is either and that hold a wavy bond not next to a double bond get
        // their wavy bond placed again by priority.
        arrangeStereoWavyBondsProperly();
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, swapbtab);
        return true;
    }

    /**
     * Clears Wavy Bonds adjacent to a non-stereocenter atom.
     * Exceptions:
     *   Bonds of chiral centers and wavy bonds next to double bonds are kept.
     *
     * @param mol molecule
     * @param stereoInfo stereoInfo.length == mol.getAtomCount()
     */
    private static void clearWavyBondsConnectedToNonStereoAtoms(
            MoleculeGraph mol, int[] stereoInfo) {
        // Bonds of chiral centers and wavy bonds starting at an end of a double bond are
        // protected; for every other atom, unprotected wavy bonds on it lose the wavy value while
        // plain up or down bits stay. Negative entries from getBondIndexesToAtom are skipped.
        BondTable btab = mol.getBondTable();
        Set<Integer> possibleStereoBonds = new HashSet<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if ((stereoInfo[i] & CHIRALCENTER) != 0) {
                int[] bonds = btab.getBondIndexesToAtom(i);
                for (int j = 0; j < bonds.length; j++) {
                    possibleStereoBonds.add(bonds[j]);
                }
            }
        }
        possibleStereoBonds.addAll(
                getBondIndexes(
                        mol, collectWavyBondsNearCTDoubleBonds(mol)));
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if ((stereoInfo[i] & CHIRALCENTER) == 0) {
                int[] bonds = btab.getBondIndexesToAtom(i);
                for (int j = 0; j < bonds.length; j++) {
                    if (bonds[j] >= 0 && !possibleStereoBonds.contains(bonds[j])) {
                        MolBond bond = mol.getBond(bonds[j]);
                        if ((bond.getFlags() & BOND_EITHER) == BOND_EITHER) {
                            bond.setFlags(0, BOND_EITHER);
                        }
                    }
                }
            }
        }
    }

    private static List<MolBond> collectWavyBondsNearCTDoubleBonds(
            MoleculeGraph mol) {
        // For each double bond, collects wavy bonds whose first atom is either end; a bond can be
        // added twice, which the callers' contains checks tolerate.
        List<MolBond> wavies = new ArrayList<>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            if (bond.getBondType() == BondType.DOUBLE) {
                // check first atom
                MolAtom atom = bond.getAtom1();
                int n = atom.getBondCount();
                for (int j = 0; j < n; j++) {
                    MolBond otherbond = atom.getBond(j);
                    if (otherbond.getAtom1() == atom &&
                            (otherbond.getFlags() & BOND_EITHER) == BOND_EITHER) {
                        wavies.add(otherbond);
                    }
                }
                atom = bond.getAtom2();
                n = atom.getBondCount();
                // and test second atom.
                for (int j = 0; j < n; j++) {
                    MolBond otherbond = atom.getBond(j);
                    if (otherbond.getAtom1() == atom &&
                            (otherbond.getFlags() & BOND_EITHER) == BOND_EITHER) {
                        wavies.add(otherbond);
                    }
                }
            }
        }
        return wavies;
    }

    private static List<Integer> getBondIndexes(
            MoleculeGraph mol, Collection<MolBond> bonds) {
        // Linear scan over all bonds with contains on the collection, so for lists the cost is
        // bond count times list size.
        List<Integer> bondindexes = new ArrayList<>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (bonds.contains(mol.getBond(i))) {
                bondindexes.add(i);
            }
        }
        return bondindexes;
    }

    private boolean arrangeStereoWavyBondsProperly() {
        // getParity(MolAtom) resolves through atomAtomMap; the second containsWavyBond test
        // ignores wavy bonds collected next to double bonds, so only atoms with some other wavy
        // bond qualify. The result tells whether any atom changed.
        boolean changed = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom actualatom = mol.getAtom(i);
            if ((getParity(actualatom) & PARITY_TYPEMASK) == 3 &&
                    containsWavyBond(actualatom.getBondArray()) &&
                    containsWavyBond(actualatom.getBondArray(),
                        collectWavyBondsNearCTDoubleBonds(mol))) {
                changed |= setWigglyBondOnChiralCenter(actualatom);
            }
        }
        return changed;
    }

    /**
     * An empty exception list, so any wavy bond counts.
     */
    private static boolean containsWavyBond(MolBond[] bonds) {
        return containsWavyBond(bonds, new ArrayList<MolBond>());
    }

    private static boolean containsWavyBond(
            MolBond[] bonds, Collection<MolBond> exceptions) {
        for (MolBond bond : bonds) {
            if ((bond.getFlags() & BOND_EITHER) == BOND_EITHER &&
                    !exceptions.contains(bond)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a list, only bonds whose first atom is listed are touched and wavy bonds keep their
     * value; null delegates to WedgeCleaner for the whole molecule.
     */
    private static void resetUpDownFlags(int[] idxes, MoleculeGraph mol) {
        if (idxes == null) {
            WedgeCleaner.resetUpDownFlags(mol);
        } else {
            BitSet wedgeatom = new BitSet();
            for (int i : idxes) {
                wedgeatom.set(i);
            }
            for (int i = mol.getBondCount() - 1; i >= 0; --i) {
                MolBond bond = mol.getBond(i);
                int firstatom = mol.indexOf(bond.getAtom1());
                if (firstatom >= 0 && wedgeatom.get(firstatom)) {
                    if ((bond.getFlags() & BOND_EITHER) != BOND_EITHER) {
                        bond.setFlags(0, BOND_EITHER);
                    }
                }
            }
        }
    }

    /**
     * Sets the parity of one atom in the molecule's internal representation.
     * In 2D the wedges of the chiral cluster of the atom are recalculated;
     * if that fails the original wedges are restored.
     * 
     * @param parity the parity value, 4 and 7 are not accepted
     * @return true if the parity could be set
     * @see #canHaveParity(int)
     * @see #resetParity()
     */
    public boolean setParity(int atomIndex, int parity) {
        // Molecules under four atoms and the values 4 and 7 are refused before any state changes.
        if (mol.getAtomCount() < 4) {
            return false;
        }
        if (parity == 4 || parity == 7) {
            return false;
        }
        // Cached chirality becomes stale once a parity changes.
        stereocalculated = false;
        axchiralityCalculated = false;
        if (mol.getDim() == 0) {
            // 0D: writes the flag bits, marks the atom as having a value, calls incGrinvCCOnly and
            // copies the flags to the caller's molecule.
            mol.getAtom(atomIndex).setFlags(parity, 7);
            stereoInfo[atomIndex] |= HASPARITYVALUE;
            mol.incGrinvCCOnly();
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        } else if (mol.getDim() == 2) {
            // set parities in array to make sure, that chiral cluster will
            // be set correctly
            if (getParity(atomIndex) == parity) {
                return true;
            }
            // The full parity vector with the new value lets the cluster finder see the requested
            // state rather than the current one.
            int[] parities = new int[mol.getAtomCount()];
            for (int i = 0; i < mol.getAtomCount(); i++) {
                parities[i] = getParity(i);
            }
            parities[atomIndex] = parity;
            int[] chiralcluster = ChiralClusterFinder.findChiralClusters(
                    parities, atomIndex, mol, ctab);
            // Every non-wavy wedge touching a cluster atom, at either end, is cleared, and
            // HASWEDGE is refreshed for that atom before the cluster is rewedged.
            for (int i = 0; i < chiralcluster.length; i++) {
                MolAtom atom = mol.getAtom(chiralcluster[i]);
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolBond bond = atom.getBond(j);
                    if ((bond.getFlags() & BOND_EITHER) != BOND_EITHER) {
                        bond.setFlags(0, BOND_EITHER);
                    }
                }
                MolAtom actualatom = mol.getAtom(chiralcluster[i]);
                if (actualatom.hasWedgedBond()) {
                    stereoInfo[chiralcluster[i]] |= HASWEDGE;
                } else {
                    stereoInfo[chiralcluster[i]] &= ~HASWEDGE;
                }
            }
            boolean[] bridgeatoms = setBridgeAtoms(parities, mol);
            boolean[] swapbtab = new boolean[mol.getBondCount()];
            int[] bondflagsorg = getBondFlags(mol);
            boolean[] swapatom2 = new boolean[chiralcluster.length];
            MolBond[][] stereobonds = WedgeCleaner.setupStereoBonds(
                    chiralcluster,
                    bridgeatoms,
                    stereoInfo,
                    ringCount,
                    atomInSmallestRing,
                    parities,
                    swapbtab,
                    swapatom2, 
                    mol,
                    ctab,
                    btab,
                    isRingBond);
            if (!WedgeCleaner.setStereoAtoms(
                        stereobonds, chiralcluster, 0, parities, mol, stereoInfo)) {
                restoreWedges(mol, bondflagsorg, swapbtab);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                return false;
            }
            WedgeCleaner.setupSecondWedge(swapatom2, stereobonds,
                    chiralcluster, parities, swapbtab, mol);
            // HASPARITYVALUE now follows the rebuilt wedges: set only where the resulting local
            // parity is 1 or 2.
            for (int j : chiralcluster) {
                int localParity = mol.getLocalParity(j);
                stereoInfo[j] &= ~HASPARITYVALUE;
                if (localParity == 1 || localParity == 2) {
                    stereoInfo[j] |= HASPARITYVALUE;
                }
            }
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, swapbtab);
            // Runs only after a successful 2D rebuild; 0D callers do not get the ASYMMETRIC atom
            // flag updated.
            updateAtomFlag(atomIndex, parity);
        }
        return true;
    }

    private void updateAtomFlag(int atomIndex, int parity) {
        // Copies the ASYMMETRIC bit (value 4) of the requested parity into the atom flags and
        // clears it otherwise.
        mol.getAtom(atomIndex).setFlags((parity & ASYMMETRIC), ASYMMETRIC);     
        
    }

    /**
     * Marks atom i when at least two neighbours have a positive parity and are bridgehead atoms.
     * Example: neighbours a, b, c with parities 1, 2, 0 mark i when a and b are bridgeheads, but
     * not when only a is.
     */
    private static boolean[] setBridgeAtoms(int[] parities, MoleculeGraph mol) {
        boolean[] bridgeatoms = new boolean[mol.getAtomCount()];
        int[][] ctab = mol.getCtab();
        IntVector actualctab = new IntVector(3);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                if (parities[ctab[i][j]] > 0) {
                    actualctab.add(ctab[i][j]);
                }
            }
            if (actualctab.size() > 1) {
                int counter = 0;
                for (int j = 0; j < actualctab.size(); j++) {
                    if (TopologyUtil.isBridgeHeadAtom(mol, actualctab.get(j))) {
                        counter++;
                        if (counter == 2) {
                            bridgeatoms[i] = true;
                            break;
                        }
                    }
                }
            }
            actualctab.clear();
        }
        return bridgeatoms;
    }

    /**
     * Gives the given atom's chirality from the molecule's internal
     * representation
     * 
     * @return the chirality value, 0 if the atom is not a chiral center
     */
    public int getChirality(MolAtom atom) {        
        // Same lookup rule as getParity(MolAtom): direct index without expansion, clone atom with
        // it, 0 when unmapped.
        if (atomAtomMap == null) {
            return getChirality(origmol.indexOf(atom));
        }
        
        MolAtom internalAtom = atomAtomMap.get(atom);
        if (internalAtom == null) {
            return 0;
        }
        return getChirality(mol.indexOf(internalAtom));
    }
    
    /**
     * Gives the atom's chirality from the molecule's internal
     * representation
     * 
     * @return the chirality value, 0 if the atom is not a chiral center
     */
    public int getChirality(int atomIndex) {
        // Fewer than four atoms give 0; atoms with exactly two bonds go through the allenic path,
        // which returns 0 unless their parity type is 2.
        if (mol.getAtomCount() < 4) {
            return 0;
        }
        if (mol.getAtom(atomIndex).getBondCount() == 2) {
            return getAlleneLikeChirality(atomIndex);
        }
        stereogenicCenterCalculation();

        int ret = 0;
        // 0D and 3D report the computed value for chiral centers. 2D also needs HASWEDGE, an
        // unwedged center reporting 3, and 3 together with a wiggly bond on the atom becomes 24.
        if (mol.getDim() != 2) {
            ret = (stereoInfo[atomIndex] & CHIRALCENTER) > 0 ? chirality[atomIndex] : 0;
        } else {
            ret = (stereoInfo[atomIndex] & CHIRALCENTER) > 0 ? ((stereoInfo[atomIndex] & HASWEDGE) > 0 ? chirality[atomIndex] : 3) : 0;
        }
        if (ret == 3 &&
                MolAtomUtil.hasAtomWigglyBond(mol.getAtom(atomIndex))) {
            ret = 24;
        }
        return ret;
    }

    /**
     * Sets the parities to have the wanted chiral information.
     */
    public boolean setChirality(Map<Integer, Integer> atomchiralities) {
        // Keys are atom indexes, values the wanted chirality. Current parities are saved, parity
        // combinations are tried, and on failure the saved parities are set back one by one.
        Map<Integer, Integer> originalparity =
            saveOriginalParities(atomchiralities);
        if (trySetAllChiralities(atomchiralities)) {
            return true;
        }
        setOriginalChiralityBack(originalparity);
        return false;
    }

    private void setOriginalChiralityBack(Map<Integer, Integer> originalparity) {
        for (Map.Entry<Integer, Integer> entr
                : originalparity.entrySet()) {
            setParity(entr.getKey(), entr.getValue());
        }
    }

    private Map<Integer, Integer> saveOriginalParities(Map<Integer, Integer>atoms) {
        Map<Integer, Integer> atomchiralities =
            new HashMap<>();
        for (Map.Entry<Integer, Integer> entr: atoms.entrySet()) {
            atomchiralities.put(
                    entr.getKey(),
                    getParity(entr.getKey()));
        }
        return atomchiralities;
    }

    private boolean trySetAllChiralities(Map<Integer, Integer> atoms) {
        // After each combination setMolecule(origmol) rebuilds stereoInfo, parities and the
        // internal graph from the molecule just changed, so getChirality judges the new state.
        List<int[]> parityArrays = generateOddEvenCombinations(atoms.size());
        for (int[] parities: parityArrays) {
            setAllParities(atoms, parities);
            setMolecule(origmol);
            if (checkAllChiralities(atoms)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkAllChiralities(Map<Integer, Integer> atoms) {
        for (Map.Entry<Integer, Integer> entr: atoms.entrySet()) {
            int atomIndex = entr.getKey();
            int parity = entr.getValue();
            if (getChirality(atomIndex) != parity) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs parities[i] with the i-th map entry; this lines up with checkAllChiralities because
     * both walk the same unchanged map.
     */
    private void setAllParities(Map<Integer, Integer> atoms, int[] parities) {
        int i = 0;
        for (Map.Entry<Integer, Integer> entr : atoms.entrySet()) {
            setParity(entr.getKey(), parities[i++]);
        }
    }

    /**
     * Generates parity combinations for n number of atoms.
     * 
     * @param n
     *            the number of elements in an array
     * @return arrays of parities 1 and 2
     */
    private List<int[]> generateOddEvenCombinations(int n) {
        // For each subset size i from 1 to n, adds an all-ones array and then one array per
        // i-subset of positions set to 2. For n = 2 this yields [1,1], the two arrays with a
        // single 2, [1,1] again and [2,2]; n = 0 yields nothing.
        List<int[]> allCombis = new ArrayList<>();

        for (int i = 1; i <= n; i++) {
            CombinationIterator it = new CombinationIterator(n, i);
            int[] oddParities = new int[n];
            Arrays.fill(oddParities, 1);
            allCombis.add(oddParities);

            while (it.hasNext()) {
                int[] parities = new int[n];
                Arrays.fill(parities, 1);
                int[] indexes = it.next();
                for (int j = 0; j < indexes.length; j++) {
                    parities[indexes[j]] = 2;
                }
                allCombis.add(parities);
            }
        }
        return allCombis;
    }

    /**
     * Sets the appropriate chirality type to the molecule's internal representation
     *
     * @return success of setting chirality to the atom
     * @see #getChirality(MolAtom)
     * @see #setChirality(int, int)
     */
    public boolean setChirality(MolAtom atom, int chirality) {
        // Same lookup rule as the getters; an unmapped atom gives false.
        if ( atomAtomMap == null ) {
            return setChirality(origmol.indexOf(atom), chirality);
        }
        
        MolAtom internalAtom = atomAtomMap.get(atom);
        if (internalAtom == null) {
            return false;
        }
        return setChirality(mol.indexOf(internalAtom), chirality);
    }
    
    /** Sets chirality to the internal representaion of the molecule,
     * for a given atom index.
     *
     * @param atomIndex
     * @param chirality the desired chirality value
     * @return true if chirality value was set as needed.
     */
    public boolean setChirality(int atomIndex, int chirality) {
        // In 0D and 2D an unchanged value succeeds at once; a value with bits 0x18 other than
        // exactly 24 needs the parity search, and any other value is handed to setParity as a
        // parity. Other dimensions fail.
        int originalchirality = getChirality(atomIndex);
        if (mol.getDim() <= 2) {
            if (originalchirality == chirality) {
                return true;
            }

            if ((chirality & 0x18) != 0 && chirality != 24) {
                return trySetParityForChirality(atomIndex, chirality, originalchirality);
            }
            return setParity(atomIndex, chirality);
        }
        return false;
    }

    private boolean trySetParityForChirality(int atomIndex, int chirality,
        int originalchirality) {
        // If the current chirality already has bits 0x18, the mirrored parity is set (XOR 3 swaps
        // 1 and 2, and turns 3 into 0); otherwise parity 1 and then 2 are tried. A final mismatch
        // restores the previous parity and gives false.
        int originalparity = getParity(atomIndex);
        boolean success = false;
        if ((originalchirality & 0x18) != 0) {
            //gets the mirrored parity
            success = setParity(
                    atomIndex,
                    (originalparity ^ 3));
        } else {
            //We have to guess between the two parities
            success = setParity(atomIndex, 1);
            if (getChirality(atomIndex) != chirality) {
                success = setParity(atomIndex, 2);
            }
        }
        if (getChirality(atomIndex) != chirality) {
            setParity(atomIndex, originalparity);
            success = false;
        }
        return success;
    }

    /**
     * Computes chirality for tetrahedral centers and cis/trans values for double bonds in rounds.
     * Items whose ligands can be ranked by constitution alone come first; the rest are ranked
     * topographically using the results so far and retried until a round yields nothing new.
     */
    private void stereogenicCenterCalculation() {
        if (!stereocalculated) {
            // Aromatization runs on a clone so mol keeps its bonds; replaceDoubleBondsForTH then
            // turns multiple bonds of four-bonded atoms into single bonds, which also removes them
            // from the cis/trans candidates below.
            arommol = mol.clone();
            arommol.aromatize();
            MoleculeGraph arommol = this.arommol;
            replaceDoubleBondsForTH(arommol);
            // fillHydrogenInfo ORs counts into the existing hydrogenInfo entries from setMolecule.
            fillHydrogenInfo(hydrogenInfo, arommol);
            int atomCount = arommol.getAtomCount();
            int bondcount = arommol.getBondCount();
            ez = new int[bondcount];
            int[] grinv = new int[atomCount];
            GraphInvariants ginv = new GraphInvariants();
            // Graph invariants are computed on mol, not the clone, and serve both to split the
            // centers and to judge the ends of double bonds.
            ginv.calculate(mol, grinv, 89);
            IntVector rings = new IntVector(atomCount);
            IntVector chains = new IntVector(atomCount);
            // Tetrahedral chiral centers with any two ligands of equal invariant need
            // topographical ranking and go to the chains list; centers whose ligands all differ go
            // to the rings list and are ranked constitutionally.
            for (int i = 0; i < atomCount; i++) {
                if ((stereoInfo[i] & CHIRALCENTER) > 0 && (stereoInfo[i] & 1) != 0) {
                    if (hasEqualGriv(ctab[i], grinv)) {
                        chains.add(i);
                    } else {
                        rings.add(i);
                    }
                }
            }
            int[] ringchiralatoms = rings.toArray();
            int[] chainchiralatoms = chains.toArray();

            rings.clear();
            chains.clear();
            boolean[] usage = new boolean[2];
            BitSet dupsssrb = arommol.getSSSRBondSet();
            // Candidates are bonds of type 2, 4 or 7 passing checkLigandAndBonds at both ends; an
            // SSSR-ring bond is skipped when its first atom's smallest ring is below
            // MIN_RING_SIZE_FOR_TRANS_DB. usage[e] becomes true when end e has one substituent or
            // two with different invariants.
            for (int i = 0; i < bondcount; i++) {
                MolBond bond = arommol.getBond(i);
                int bondtype = bond.getType();
                if (bondtype == 2 ||
                        bondtype == 4 ||
                        bondtype == 7) {
                    usage[0] = false;
                    usage[1] = false;
                    MolAtom left = bond.getAtom1();
                    MolAtom right = bond.getAtom2();

                    int leftidx = arommol.indexOf(left);
                    int rightidx = arommol.indexOf(right);

                    int actualringSizes = 0;
                    if (dupsssrb.get(i)) {
                        actualringSizes = arommol.getSmallestRingSizeForIdx()[leftidx];
                    }
                    if (!checkLigandAndBonds(left, ctab[leftidx], rightidx, 0, usage, grinv, hydrogenInfo, leftidx) ||
                            !checkLigandAndBonds(right, ctab[rightidx], leftidx, 1, usage, grinv, hydrogenInfo, rightidx) ||
                            (actualringSizes != 0 && actualringSizes < MIN_RING_SIZE_FOR_TRANS_DB)) {
                        continue;
                    } else {
                        // Bonds with both ends distinguished can be decided by constitution; the
                        // others wait for the topographical rounds.
                        if (usage[0] && usage[1]) {
                            chains.add(i);
                        } else {
                            rings.add(i);
                        }
                    }
                }
            }
            int[] ringEZ = rings.toArray();
            int[] chainEZ = chains.toArray();

            // Order matters: constitutional chirality first, then cis/trans for distinguished
            // bonds, whose values land in orderinfo; then topographical chirality and the
            // remaining bonds alternate. Handled entries become -1 and all centers are handled in
            // the first round, so the loop ends once a round finds no new nonzero cis/trans value.
            calculateTHChirality(arommol, ringchiralatoms, ctab, stereoInfo, ringCount, chirality, null, hydrogenInfo);
            int[] orderinfo = new int[atomCount];
            calculateEZ(arommol, chainEZ, ctab, null, orderinfo, ez, hydrogenInfo, stereoInfo);

            boolean changed = false;
            do {
                changed = false;
                changed |= calculateTHChirality(arommol, chainchiralatoms, ctab, stereoInfo, ringCount, chirality, orderinfo, hydrogenInfo);
                changed |= calculateEZ(arommol, ringEZ, ctab, chirality, orderinfo, ez, hydrogenInfo, stereoInfo);
            } while (changed);
        }
        // Set outside the block as well, so later calls reuse ez and chirality until a setter
        // clears the flag.
        stereocalculated = true;
    }

    private static boolean calculateTHChirality(
            MoleculeGraph mol, int[] thchiralatoms, int[][] ctab, int[] stereoInfo,
            int[] ringCount, int[] chirality, int[] orderinfo, int[] hydrogenInfo) {
        // orderinfo == null selects constitutional ranking; the topographical pass receives the
        // cis/trans values collected so far.
        boolean orderCip = orderinfo == null;
        boolean changed = false;
        boolean[] nonequal = new boolean[1];
        final int dim = mol.getDim();
        for (int k = 0; k < thchiralatoms.length; k++) {
            nonequal[0] = false;
            int centr = thchiralatoms[k];
            if (centr < 0) {
                continue;
            }
            int ret = 0;
            int[] mct = ctab[centr];
            if (hasAmbiguousLigand(mct, mol)) {
                ret = 0;
            } else {
                int[] cipandparityorder = null;
                // A center without HASPARITYVALUE, or a non-ring, non-asymmetric center in the
                // topographical pass, gets no ranking; calculateChiralirtyFromOrder then gives 0.
                if ((stereoInfo[centr] & HASPARITYVALUE) > 0) {
                    // orderCIP for valid thcenter
                    if (orderCip) {
                        cipandparityorder = orderCIPConstitutional(
                                mct, centr, mol, hydrogenInfo);
                    } else if ((stereoInfo[centr] & RINGATOM) != 0
                            || (stereoInfo[centr] & ASYMMETRIC) != 0) {
                        cipandparityorder =
                            orderCIPTopographical(
                                mct, centr, mol, chirality, orderinfo,
                                nonequal,
                                hydrogenInfo,
                                stereoInfo);
                    } else {
                        cipandparityorder = null;
                    }
                }
                ret = calculateChiralirtyFromOrder(
                        cipandparityorder, dim, mol, centr, mct, ringCount, nonequal[0]);
            }
            // A result of 0 is stored as 3, yet only nonzero results count as a change; the entry
            // is retired either way.
            chirality[centr] = ret == 0 ? 3 : ret;
            changed |= ret == 0 ? false : true;
            thchiralatoms[k] = -1;
        }
        return changed;
    }

    /**
     * A ligand with atomic number above 109 makes the center undecidable, giving 0 and thus
     * chirality 3.
     */
    private static boolean hasAmbiguousLigand(int[] ligands, MoleculeGraph mol) {
        for (int idx : ligands) {
            int atno = mol.getAtom(idx).getAtno();
            if (atno > 109) {
                return true;
            }
        }
        return false;
    }

    private static boolean calculateEZ(
            MoleculeGraph arommol,
            int[] ezbonds,
            int[][] ctab,
            int[] chirality, int[] orderinfo, int[] ez, int[] hydrogenInfo, int[] stereoInfo) {
        boolean changed = false;
        // For each pending bond, one reference ligand per end is picked with getCTLigand; an end
        // that cannot be decided leaves the bond pending for a later round.
        for (int m = 0; m < ezbonds.length; m++) {
            int idx = ezbonds[m];
            if (idx < 0) {
                continue;
            }
            MolBond condition = arommol.getBond(idx);
            int a1 = arommol.indexOf(condition.getAtom1());
            int a2 = arommol.indexOf(condition.getAtom2());
            MolAtom c1 = getCTLigand(a1, ctab[a1], a2, arommol, chirality, orderinfo, hydrogenInfo, stereoInfo);
            if (c1 == null) {
                continue;
            }
            MolAtom c2 = getCTLigand(a2, ctab[a2], a1, arommol, chirality, orderinfo, hydrogenInfo, stereoInfo);
            if (c2 == null) {
                continue;
            }
            int stereo = arommol.getStereo2(condition, c1, c2);
            ez[idx] = stereo;
            // The value is also stored for both end atoms, where generateDigraph reads it as a
            // cross reference during topographical ranking.
            orderinfo[a1] = stereo;
            orderinfo[a2] = stereo;
            changed |= stereo != 0 ? true : false;
            ezbonds[m] = -1;
        }
        return changed;
    }

    /**
     * Computes every allenic chirality on the first call. Local parity 1 becomes 128 and 2 becomes
     * 256, while 3 keeps its low bits and yields CHIRALITY_MP directly. For the rest the four end
     * ligands are ranked and calculateAlleneChiralityFromOrder decides whether 128 and 256 swap;
     * atoms with parity 0 or without end ligands keep their previous value.
     */
    private int getAlleneLikeChirality(int index) {
        if (mol.getParityType(index) != 2) {
            return 0;
        }
        if (!axchiralityCalculated) {
            if (arommol == null) {
                arommol = mol.clone();
                arommol.aromatize();
            }
            fillHydrogenInfo(hydrogenInfo, arommol);
            int atomCount = mol.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                int paritytype = mol.getParityType(i);
                int localparity = mol.getLocalParity(i);
                if (paritytype != 2 || localparity == 0) {
                    continue;
                }
                localparity = localparity == 1 ? 128 : localparity;
                localparity = localparity == 2 ? 256 : localparity;
                int ret;
                if ((localparity & PARITY_TYPEMASK) != 0) {
                    ret = CHIRALITY_MP;
                } else {
                    int[] atnoms = new int[4];
                    int[] switchinfo = new int[4];
                    int[] ligandorigins = new int[4];
                    int ligandcount = getAllenicLigandsAndBondFlags(i,
                        atnoms,
                        switchinfo,
                        ctab,
                        arommol, null,
                        ligandorigins);
                    if (ligandcount == 0) {
                        continue;
                    }
                    int[] ciporder = orderCIPConstitutionalAL(
                            atnoms, switchinfo, arommol, i, hydrogenInfo);
                    for (int k = 0; k < 4; k++) {
                        int atidx = atnoms[k];
                        // Hydrogen ligands are forced to rank HYDROGEN_ORDER whatever the digraph
                        // gave them; negative slots keep the rank 4 set by
                        // orderCIPConstitutionalAL.
                        if (atidx >= 0) {
                            ciporder[k] = (hydrogenInfo[atidx] & ISHYDROGEN) != 0 ? HYDROGEN_ORDER : ciporder[k];
                        }
                    }
                    ret = calculateAlleneChiralityFromOrder(
                            ciporder, ligandorigins, localparity);
                }
                chirality[i] = ret;
            }
            // The clone is dropped afterwards; stereogenicCenterCalculation builds its own clone
            // whenever it runs.
            arommol = null;  //save memory
        }
        axchiralityCalculated = true;
        return chirality[index];
    }

    private static int calculateAlleneChiralityFromOrder(
            int[] order,
            int[] ligandorigins,
            int localparity) {
        // After fixAxialLigands, the permutation sign of the ranks is compared with that of the
        // ligand origins: equal signs swap 128 and 256 by XOR with 384 (128 ^ 384 = 256),
        // different signs keep the value, and a zero rank sign gives 0.
        fixAxialLigands(order);
        int paritySign = MolAtom.paritySign(
                   order[0], order[1], order[2], order[3]);
        int centtoHelParitySign = MolAtom.paritySign(
                ligandorigins[0], ligandorigins[1], ligandorigins[2], ligandorigins[3]);
        if (paritySign == 0) {
            return 0;
        }
        return paritySign == centtoHelParitySign ?
            localparity ^ CHIRALITY_MP : localparity;
    }

    /**
     * Gives the axial partner of the lowest ranked ligand the next rank and
     * shifts the ranks of the other two ligands above it.<br>
     * Axial positions: 0-1 and 2-3.
     */
    private static void fixAxialLigands(int[] order) {
        // Example: [3,1,4,2] has its minimum 1 at index 1; the axial partner is index 0, since
        // 1/2*2 + (1%2 ^ 1) = 0, and gets 2, while the other two get 2 added, giving [2,1,6,4].
        // The other pair keeps its relative order above the axial pair.
        int theSmallest = Integer.MAX_VALUE;
        int index = -1;
        int minorder;
        for (int i = 0; i < 4; i++) {
            minorder = order[i];
            if (minorder < theSmallest) {
                theSmallest = minorder;
                index = i;
            }
        }

        int otheraxial = (index % 2) ^ 1;
        int actHelicityindex = index / 2 * 2 + otheraxial;
        order[actHelicityindex] = ++theSmallest;
        for (int i = 0; i < 4; i++) {
            if (i == index || i == actHelicityindex) {
                continue;
            }
            order[i] += theSmallest;
        }
    }

    private static boolean checkLigandAndBonds(
            MolAtom atom1, int[] ctab, int other, int endreference,
            boolean[] already, int[] atoms, int[] hydrogenInfo, int mainAtom) {
        // Accepts a double-bond end with two or three neighbours and attachment value 0. Two
        // neighbours: rejected with explicit hydrogens, otherwise the end counts as distinguished.
        // Three: both non-partner bonds must be of type below 2, 4 or 9 and lead to non-query
        // atoms outside the listed atomic numbers, and the end is distinguished when their
        // invariants differ.
        int cl = ctab.length;
        if (cl < 2 || cl > 3) {
            return false;
        }

        if (atom1.getAttach() != 0) {
            return false;
        }
        int count = 0;
        int explicitHc = (hydrogenInfo[mainAtom] >> EXPLICITHOFFSET) & HMASK;
        if (cl == 2) {
            if (explicitHc > 0) {
                return false;
            }
            already[endreference] = true;
        }

        // hcount counts the double-bond partner plus every neighbour joined by a non-accepted bond
        // type, so a value above 1 means a rejected bond.
        int hcount = 0;
        int[] temp = new int[2];
        MolAtom ligand;
        int atno;
        for (int j = 0; j < cl; j++) {
            MolBond tb = atom1.getBond(j);
            int type = tb.getType();
            int ctabValue = ctab[j];
            if (ctabValue != other &&
                    (type < 2 || type == 4 || type == 9)) {
                if (cl > 2) {
                    ligand = atom1.getLigand(j);
                    atno = ligand.getAtno();
                    if (ligand.isQuery() || atno == 128 || atno == 129 || atno == 131 ||
                            atno == 132 || atno == 134 || atno == 138) {
                       return false;
                    }
                }
                // For two neighbours only temp[0] is filled; the comparison below then cannot
                // change the flag already set to true.
                temp[count++] = atoms[ctabValue];
            } else {
                hcount++;
            }
        }
        if (hcount > 1) {
            return false;
        }
        already[endreference] |= (temp[0] != temp[1] ? true : false);
        return true;
    }

    private static MolAtom getCTLigand(
            int atom, int[] ctab, int donotgotoindex, MoleculeGraph arommol,
            int[] chirality, int[] orderinfo, 
                int[] hydrogenInfo, int[] stereoInfo) {
        // Two neighbours: the one that is not the double-bond partner. Three: if one candidate is
        // joined by a type-9 bond, the other is taken; otherwise the candidates are ranked,
        // constitutionally when chirality is null, and the smaller rank number wins.
        if (ctab.length == 2) {
            int idx = ctab[0] == donotgotoindex ? ctab[1] : ctab[0];
            return arommol.getAtom(idx);
        }
        boolean[] nonequal = new boolean[1];
        nonequal[0] = false;
        int[] considered = new int[2];
        int i = 0;
        for (int j = 0; j < 3; j++) {
            int ctabj = ctab[j];
            if (ctabj != donotgotoindex) {
                considered[i++] = ctabj;
            }
        }
        int coordbondidx = coordBondIdx(arommol, atom, considered);
        if (coordbondidx == 0) {
            return arommol.getAtom(considered[1]);
        } else if (coordbondidx == 1) {
            return arommol.getAtom(considered[0]);
        }
        int[] ret = null;
        if (chirality == null) {
            ret = orderCIPConstitutional(
                    considered, atom, arommol, hydrogenInfo);
        } else {
            ret = orderCIPTopographical(
                    considered, atom,
                    arommol, chirality, orderinfo, nonequal, hydrogenInfo, stereoInfo);
        }
        // allEquals(ret, 2) compares the first two entries, so a tie between the two candidates
        // gives null and the bond stays pending.
        if (ret == null || allEquals(ret, 2)) {
            return null;
        }
        return arommol.getAtom(considered[minimumOf(ret)]);
    }

    private static int coordBondIdx(
            MoleculeGraph arommol, int atom, int[] considered) {
        // Returns the position in considered of the first candidate joined by a type-9 bond, or
        // -1.
        for (int i = 0; i < considered.length; i++) {
            int ligandidx = considered[i];
            int orderofc = arommol.getAtom(atom).getLigandIndex(
                    arommol.getAtom(ligandidx));
            int btyp = arommol.getAtom(atom).getBond(orderofc).getType();
            if (btyp == 9) {
                return i;
            }
        }
        return -1;
    }

    private static int calculateChiralirtyFromOrder(
            int[] orderReached,
            int dim,
            MoleculeGraph mol,
            int centr,
            int[] mct,
            int[] ringCount,
            boolean nonequalalthough) {
        int order4 = Integer.MAX_VALUE;
        // Needs all ranks distinct, otherwise 0. In 0D the ranks are reordered by ligand atom
        // index, hydrogens last and atoms of number 130 just before them, and the stored flag
        // parity is flipped by XOR 3 when paritySign of the reordered ranks is negative; 0 becomes
        // 3.
        if (allDifferentIn(orderReached)) {
            int tempret;
            if (dim < 2) {
                //order the ligands according to their atom indexes,
                //hydrogens and lone pairs last
                int[] atzidx = new int[mct.length];
                for (int h = 0; h < mct.length; h++) {
                    MolAtom ligatom = mol.getAtom(mct[h]);
                    atzidx[h] = isHydrogen(ligatom) ? Integer.MAX_VALUE :
                            (ligatom.getAtno() == 130 ? LP_ORDER : mct[h]);
                }
                ArrayTools.sortDescending(atzidx, orderReached);
                int parity = mol.getAtom(centr).getFlags() & 7;
                int fifthlig = mct.length != 4 ? -1 : orderReached[3];
                parity = MolAtom.paritySign(
                        orderReached[0],
                        orderReached[1],
                        orderReached[2],
                        fifthlig) < 0 ? parity ^ 3 : parity;
                tempret = parity == 0 ? 3 : parity;
            } else {
                int fifth = -1;
                // In 2D and 3D the ranks go to stereoCalculationTH; an absent fourth ligand is
                // ranked LP_ORDER for sulfoxide-type centers and Integer.MAX_VALUE otherwise.
                if (mct.length == 4) {
                    fifth = mct[3];
                    order4 = orderReached[3];
                } else {
                    MolAtom center = mol.getAtom(centr);
                    order4 = isSulfoxideType(center) ?
                        LP_ORDER : Integer.MAX_VALUE;
                }
                tempret = stereoCalculationTH(mol, centr,
                        mct[0], mct[1], mct[2], fifth,
                        orderReached[0],
                        orderReached[1],
                        orderReached[2],
                        order4, ringCount);
            }
            // Maps parity 1 to 8 and 2 to 16, or to 32 and 64 when rule 5 was needed to rank the
            // ligands (nonequalalthough); other values pass through and the ASYMMETRIC bit is
            // kept.
            int parity = tempret & PARITY_TYPEMASK;
            int ret = parity == 1 ? (nonequalalthough ? 32 : 8)
                    : parity == 2 ? (nonequalalthough ? 64 : 16) : parity;
            return ret | (tempret & ASYMMETRIC);
        } else {
            // non-chiral
            return 0;
        }
    }

    /* Calculates the tetrahedral local parity of an atom from its
     * coordinates and wedges.
     */
    static int localParityTH(
            MoleculeGraph mol, MolAtom actualatom, int[] ringCount, boolean fixCIP) {
        // Ligand orders are plain atom indexes, with explicit hydrogens moved to EXPLICIT_H_ORDER
        // plus index and atoms of number 130 to LP_ORDER. A three-neighbour atom gets an implied
        // fourth ligand ordered LP_ORDER (sulfoxide type) or Integer.MAX_VALUE; other neighbour
        // counts give 0. fixCIP is not read; stereoCalculationTH uses the molecule's own setting.
        int actual = mol.indexOf(actualatom);
        int[][] ctab = mol.getCtab();
        int[] ctabofactual = ctab[actual];
        int[] grinvs = new int[4];
        int sixthidx = -1;
        if (ctabofactual.length == 4) {
            MolAtom sixthatom = mol.getAtom(ctabofactual[3]);
            grinvs[3] = isHydrogen(sixthatom) ?
                EXPLICIT_H_ORDER + ctabofactual[3] :
                    (sixthatom.getAtno() == 130 ?
                        LP_ORDER : ctabofactual[3]);
            sixthidx = ctabofactual[3];
        } else if (ctabofactual.length == 3) {
            grinvs[3] = isSulfoxideType(actualatom) ?
                LP_ORDER : Integer.MAX_VALUE;
        } else {
            return 0;
        }

        explicitHorder(mol, ctabofactual, grinvs);
        return stereoCalculationTH(
                mol, actual, 
                ctabofactual[0], 
                ctabofactual[1],
                ctabofactual[2],
                sixthidx,
                grinvs[0],
                grinvs[1],
                grinvs[2],
                grinvs[3], 
                ringCount);
    }
    
    private static void explicitHorder(
            MoleculeGraph mol, int[] ctabofactual, int[] grinvs) {
        // Fills orders for the first three ligands; the fourth is set by the caller because an
        // absent one needs a different rule.
        MolAtom atom1 = mol.getAtom(ctabofactual[0]);
        grinvs[0] = isHydrogen(atom1) ?
                EXPLICIT_H_ORDER + ctabofactual[0] :
                    (atom1.getAtno() == 130 ?
                        LP_ORDER : ctabofactual[0]);
        MolAtom atom2 = mol.getAtom(ctabofactual[1]);
        grinvs[1] = isHydrogen(atom2) ?
                EXPLICIT_H_ORDER + ctabofactual[1] :
                    (atom2.getAtno() == 130 ?
                        LP_ORDER : ctabofactual[1]);
        MolAtom atom3 = mol.getAtom(ctabofactual[2]);
        grinvs[2] = isHydrogen(atom3) ?
                EXPLICIT_H_ORDER + ctabofactual[2] :
                    (atom3.getAtno() == 130 ?
                        LP_ORDER : ctabofactual[2]);
    }

    /**
     * Local Calculator for allene alike atoms with explicit hydrogens.
     *
     * @param mol
     * @param actualatom
     * @param ringCount
     * @param fixCIP
     *
     * @return the parity at the specified atom
     */
    private static int localParityAL(
            MoleculeGraph mol, MolAtom actualatom,
            int[] ringCount, boolean fixCIP) {
        int actual = mol.indexOf(actualatom);
        int[][] ctab = mol.getCtab();
        int[] swi = new int[4];
        Arrays.fill(swi, 0);
        int[] ligandorigins = new int[4];
        int[] atnoms = new int[4];
        int[] switchinfo = new int[4];
        // Collects the ligands of both chain ends with their wedge flags; fewer than two real
        // ligands, two hydrogens on one end or three in all give 0.
        int ligandcount = getAllenicLigandsAndBondFlags(actual,
                atnoms, switchinfo,
                ctab, mol, swi, ligandorigins);
        if (ligandcount <= 1) {
            return 0;
        }
        if (!checkLocalALCondition(ligandorigins)) {
            return 0;
        }
        rearrangeAlleneLigands(atnoms, switchinfo, ligandorigins, swi);
        // In 2D a wavy flag on any end bond makes the parity either (3) before any geometry is
        // used.
        if (mol.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (swi[i] == BOND_EITHER) {
                    return 3;
                }
            }
        }

        // Now test as in general parity calculation:
        MolAtom atom0 = atnoms[0] >= 0 ? mol.getAtom(atnoms[0]) : null;
        // atom0 and atom1 are not null here: each chain end lists a real ligand before its
        // negative slot, and rearrangeAlleneLigands moved negative slots behind the real ones.
        MolAtom atom1 = atnoms[1] >= 0 ? mol.getAtom(atnoms[1]) : null;
        MolAtom atom2 = atnoms[2] >= 0 ? mol.getAtom(atnoms[2]) : null;
        double xcentral = actualatom.getX();
        double ycentral = actualatom.getY();
        double zcentral = actualatom.getZ();
        double[][] coords = new double[][]{
            {atom0.getX(), atom0.getY(), atom0.getZ()},
            {atom1.getX(), atom1.getY(), atom1.getZ()},
            {atom2 == null ? 0.0 : atom2.getX(),
             atom2 == null ? 0.0 : atom2.getY(),
             atom2 == null ? 0.0 : atom2.getZ()}};
        int dim = mol.getDim();
        // Two real ligands mean each end has a negative slot; twoImplicitHcaseCoordinateCalc fills
        // the third coordinate row or reports too little information.
        if (ligandcount == 2) {
            if (!twoImplicitHcaseCoordinateCalc(mol,
                    actual,
                    swi,
                    ligandorigins,
                    atnoms,
                    switchinfo,
                    dim,
                    coords)) {
                //not enough information to calculate parities
                return 0;
            }
        }
        if (dim == 2) {
            for (int i = 0; i < 4; i++) {
                if (swi[i] == BOND_EITHER) {
                    return 3;
                }
            }
        }
        int parity = determinantToParity(dim,
            actual,
            atnoms[0],
            atnoms[1],
            atnoms[2],
            atnoms[3],
            ligandorigins[0],
            ligandorigins[1],
            ligandorigins[2],
            ligandorigins[3],
            swi,
            coords[0][0],
            coords[0][1],
            coords[0][2],
            coords[1][0],
            coords[1][1],
            coords[1][2],
            coords[2][0],
            coords[2][1],
            coords[2][2],
            xcentral, ycentral, zcentral,
            mol,
            ringCount,
            2);
        // A 3 from the determinant is returned as 0 here, unlike the early wavy returns.
        return parity == 3 ? 0 : parity;
    }

    private static boolean twoImplicitHcaseCoordinateCalc(
            MoleculeGraph mol,
            int actual,
            int[] swi,
            int[] ligandorigins,
            int[] atnoms,
            int[] switchinfo,
            int dim,
            double[][] coords) {
        boolean ok;
        // In 2D, unwedged first two ligands give false; otherwise the wedged ligand's coordinates
        // are replaced by getWedgedProjection.
        if (dim == 2) {
            if (swi[0] == 0 && swi[1] == 0) {
                // not enough information to calculate parities
                return false;
            }
        }
        if (dim == 2) {
            double[] central = getWedgedProjection(
                    actual, atnoms, switchinfo, swi, mol);
            if (swi[0] > 0) {
                coords[0][0] = central[0];
                coords[0][1] = central[1];
            } else if (swi[1] > 0) {
                coords[1][0] = central[0];
                coords[1][1] = central[1];
            }
        }

        // The synthesized third ligand copies ligand 0 when exactly one test holds (slot 2 ordered
        // as a second-end hydrogen, slot 2 being ligand 0's negative slot), otherwise ligand 1; in
        // 3D the copy is mirrored across the line from the center through that ligand's chain end,
        // in 2D its z is 0.
        ok = ligandorigins[2] == ALLENIC_IMPL_H2;
        ok ^= atnoms[2] == -atnoms[0] - 1;
        if (ok) {
            coords[2][0] = coords[0][0];
            coords[2][1] = coords[0][1];
            coords[2][2] = 0.0;
            if (dim == 3) {
                DPoint3 temp = mirrorPointToLine(
                        atnoms[0],
                        actual, switchinfo[0], mol);
                coords[2][0] = temp.x;
                coords[2][1] = temp.y;
                coords[2][2] = temp.z;
            }
        } else {
            coords[2][0] = coords[1][0];
            coords[2][1] = coords[1][1];
            coords[2][2] = 0.0;
            if (dim == 3) {
                DPoint3 temp = mirrorPointToLine(
                        atnoms[1],
                        actual, switchinfo[1], mol);
                coords[2][0] = temp.x;
                coords[2][1] = temp.y;
                coords[2][2] = temp.z;
            }
        }
        return true;
    }

    private static void rearrangeAlleneLigands(
            int[] atnoms,
            int[] switchinfo,
            int[] ligandorigins, int[] swi) {
        // Example: atnoms [4, -5, 7, 8] becomes [4, 7, 8, -5], with the same move applied to the
        // other three arrays so the slots stay aligned.
        for (int i = 0; i < 3; i++) {
            if (atnoms[i] < 0) {
                putToTheBottom(atnoms, i);
                putToTheBottom(switchinfo, i);
                putToTheBottom(ligandorigins, i);
                putToTheBottom(swi, i);
            }
        }

        // put missing second to third
        if (atnoms[2] < 0 && swi[3] > 0) {
            change(atnoms, 2, 3);
            change(switchinfo, 2, 3);
            change(ligandorigins, 2, 3);
            change(swi, 2, 3);
        }
    }

    private static double[] getWedgedProjection(
            int actual,
            int[] atnoms,
            int[] switchinfo,
            int[] swi, MoleculeGraph mol) {
        // Takes the first of slots 0 and 1 with a positive flag (slot 2 if neither) and returns
        // the center plus the center-to-end vector scaled by the dot product of the
        // center-to-ligand and center-to-end vectors; for a unit-length end vector that is the
        // ligand's projection onto the axis.
        double[] ret = new double[2];
        int i;
        for (i = 0; i < 2; i++) {
            if (swi[i] > 0) {
                break;
            }
        }
        MolAtom central = mol.getAtom(actual);
        MolAtom pitched = mol.getAtom(atnoms[i]);
        MolAtom invisible = mol.getAtom(switchinfo[i]);
        double centralx = central.getX();
        double centraly = central.getY();
        double[] centralToPitched = new double[]{
            pitched.getX() - centralx, pitched.getY() - centraly};
        double[] centralToInvisible = new double[]{
            invisible.getX() - centralx, invisible.getY() - centraly};
        double dotproduct = centralToPitched[0] * centralToInvisible[0] + centralToPitched[1] * centralToInvisible[1];
        ret[0] = dotproduct * centralToInvisible[0] + centralx;
        ret[1] = dotproduct * centralToInvisible[1] + centraly;
        return ret;
    }

    private static boolean checkLocalALCondition(int[] ligandorigins) {
        // Slots 0-1 belong to one chain end and 2-3 to the other, so the per-end counter resets at
        // slot 2. Example: orders [Integer.MAX_VALUE, 3, ALLENIC_IMPL_H2, 7] pass, while two
        // hydrogen orders in slots 0 and 1 fail at slot 1.
        int counter = 0;
        int hcounter = 0;
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                counter = 0;
            }
            if (ligandorigins[i] >= ALLENIC_IMPL_H2) {
                counter++;
                hcounter++;
            }
            if (counter == 2 || hcounter == 3) {
                return false;
            }
        }
        return true;
    }

    /** Calculates the parity of an atom from its 2D wedges or 3D coordinates.
     *
     * @param actual The atom's index of which parity calculation is desired.
     * @return 1, 2 or 3 (either), 0 in case of insufficient information
     */
    private int calculateParityFromCoordinates(int actual) {
        // Tetrahedral: wedge flags of the bonds and ligand orders (H_ORDER for hydrogens, LP_ORDER
        // for number-130 atoms, else the index); order4 is 3 times the index of the reference
        // point in xyz, the fourth ligand when there are four and the center itself when there are
        // three.
        int paritytype = stereoInfo[actual] & PARITY_TYPEMASK;
        int[] atnoms = null;
        int[] switchinfo = null;
        int[] swi = new int[4];
        Arrays.fill(swi, 0);
        int order0 = -1;
        int order1 = -1;
        int order2 = -1;
        int order3 = -1;
        int order4 = -1;
        // With this mode only bonds whose first atom is the center contribute a flag.
        boolean fixCIP = mol.isOnlyFirstAtomInStereoCalculation();
        if (paritytype == 1) {
            int[] ctaba = ctab[actual];
            int cclength = ctaba.length;
            MolAtom middle = mol.getAtom(actual);
            swi[0] = getBondFlag(mol.getBond(btab.getBondIndex(actual, ctaba[0])), middle, fixCIP);
            swi[1] = getBondFlag(mol.getBond(btab.getBondIndex(actual, ctaba[1])), middle, fixCIP);
            swi[2] = getBondFlag(mol.getBond(btab.getBondIndex(actual, ctaba[2])), middle, fixCIP);
            order0 = (hydrogenInfo[ctaba[0]] & ISHYDROGEN) != 0 ?
                        H_ORDER : (isLP[ctaba[0]] ? LP_ORDER : ctaba[0]);
            order1 = (hydrogenInfo[ctaba[1]] & ISHYDROGEN) != 0 ?
                        H_ORDER : (isLP[ctaba[1]] ? LP_ORDER : ctaba[1]);
            order2 = (hydrogenInfo[ctaba[2]] & ISHYDROGEN) != 0 ?
                        H_ORDER : (isLP[ctaba[2]] ? LP_ORDER : ctaba[2]);
            if (cclength == 4) {
                int ctaba4 = ctaba[3];
                MolBond b = mol.getBond(btab.getBondIndex(actual, ctaba4));
                swi[3] = getBondFlag(b, middle, fixCIP);
                order3 = (hydrogenInfo[ctaba4] & ISHYDROGEN) != 0 ?
                        H_ORDER : (isLP[ctaba4] ? LP_ORDER : ctaba4);
                order4 = 3 * ctaba4;
            } else if (cclength == 3) {
                order3 = isSulfoxideType(mol.getAtom(actual)) ?
                    LP_ORDER : Integer.MAX_VALUE;
                order4 = 3 * actual;
            } else {
                return 0;
            }
            atnoms = new int[4];
            Arrays.fill(atnoms, -1);
            System.arraycopy(ctab[actual], 0, atnoms, 0, cclength);
        } else if (paritytype == 2) {
            int[] ligandorigins = new int[4];
            atnoms = new int[4];
            switchinfo = new int[4];
            if (getAllenicLigandsAndBondFlags(actual,
                    atnoms,
                    switchinfo,
                    ctab, mol, swi, ligandorigins) <= 1) {
                return 0;
            }
            rearrangeAlleneLigands(atnoms, switchinfo, ligandorigins, swi);
            order0 = ligandorigins[0];
            order1 = ligandorigins[1];
            order2 = ligandorigins[2];
            order3 = ligandorigins[3];
            order4 = actual + actual + actual;
        }
        // In 2D any wavy flag gives 3 before any geometry is used.
        if (mol.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (swi[i] == BOND_EITHER) {
                    return 3;
                }
            }
        }
        return stereoCalculation(
                actual,
                atnoms,
                switchinfo,
                order0,
                order1,
                order2,
                order3,
                order4,
                swi,
                paritytype);
    }

    private int stereoCalculation(
            int actual,
            int[] atnoms, int[] switchinfo,
            int ligO0,
            int ligO1,
            int ligO2,
            int ligO3,
            int ligO4, int[] swi, int paritytype) {
        final int dim = mol.getDim();
        int[] orderint = new int[]{ligO0, ligO1, ligO2, ligO3};
        // The reference point comes from xyz at ligO4, the three ligand rows from 3 * atnoms; a
        // negative third slot is synthesized by twoImplicitHcaseCoordinateCalc, and failure there
        // gives 0.
        double[] base = new double[]{
            xyz[ligO4], xyz[ligO4 + 1], xyz[ligO4 + 2]};

        double[] first = new double[3];
        int firstindex = 3 * atnoms[0];
        first[0] = xyz[firstindex];
        first[1] = xyz[firstindex + 1];
        first[2] = xyz[firstindex + 2];
        double[] second = new double[3];
        int secondidx = 3 * atnoms[1];
        second[0] = xyz[secondidx];
        second[1] = xyz[secondidx + 1];
        second[2] = xyz[secondidx + 2];

        double third[][] = new double[][]{
            first, second, new double[]{0, 0, 0}};
        if (atnoms[2] >= 0) {
            int thirdidx = 3 * atnoms[2];
            third[2][0] = xyz[thirdidx];
            third[2][1] = xyz[thirdidx + 1];
            third[2][2] = xyz[thirdidx + 2];
        } else {
            boolean ok = twoImplicitHcaseCoordinateCalc(
                    mol, actual, swi, orderint, atnoms, switchinfo, dim, third);
            if (!ok) {
                return 0;
            }
        }

        int temp = determinantToParity(
                dim, actual,
                atnoms[0],
                atnoms[1],
                atnoms[2],
                atnoms[3],
                orderint[0],
                orderint[1],
                orderint[2],
                orderint[3], swi, first[0], first[1], first[2],
                second[0], second[1], second[2], third[2][0],
                third[2][1], third[2][2], base[0], base[1], base[2],
                mol, ringCount, paritytype);
        return temp;
    }

    /**
     * Mirrors the position of the first atom to the line going through
     * the central and the third atom.
     */
    public static DPoint3 mirrorPointToLine(
            int switchinfo, int actual, int atomnowrong, MoleculeGraph mol) {
        // Returns 2F - P, where P is the first atom and F is the foot of the perpendicular from P
        // onto the line through central and the third atom. Example: central (0,0,0), third
        // (1,0,0), P (1,1,0) give alpha 1, F (1,0,0) and result (1,-1,0); coinciding line atoms
        // give a zero divisor and NaN coordinates.
        DPoint3 vector1 = mol.getAtom(switchinfo).getLocation();
        DPoint3 central = mol.getAtom(actual).getLocation();
        DPoint3 wrong = mol.getAtom(atomnowrong).getLocation();
        DPoint3 vector2 = new DPoint3(central);
        vector2.subtract(vector1);
        DPoint3 vector3 = new DPoint3(wrong);
        vector3.subtract(central);
        // foot of the perpendicular: central + alpha * vector3
        double alpha = -(vector2.x * vector3.x + vector2.y * vector3.y +
                vector2.z * vector3.z) /
                (vector3.x * vector3.x + vector3.y * vector3.y +
                vector3.z * vector3.z);
        DPoint3 returnline = new DPoint3(
                alpha * vector3.x,
                alpha * vector3.y, alpha * vector3.z);
        returnline.add(central);
        DPoint3 toBeMirror = new DPoint3(returnline);
        toBeMirror.subtract(vector1);
        DPoint3 mirrored = new DPoint3(returnline);
        mirrored.add(toBeMirror);
        return mirrored;
    }

    private static int getBondFlag(
            MolBond bond, MolAtom actual, boolean fixCIP) {
        // getStereo1 reads the flag as seen from the given atom; with fixCIP only bonds whose
        // first atom is that atom keep it.
        int flag = bond.getStereo1(actual);
        if (fixCIP) {
            if (bond.getAtom1() != actual) {
                flag = 0;
            }
        }
        return flag;
    }

    /**
     * Walks along the cumulated double bonds from the given atom and collects the
     * ligands of the two chain ends.
     *
     * @param atnoms the ligand indexes (negative for a missing ligand)
     * @param endatoms the chain end atoms the ligands belong to, may be null
     * @param flags the wedge flags of the ligand bonds, may be null
     * @param ligandorders the orders of the ligands
     * @return the number of existing ligands, 0 on error
     */
    private static int getAllenicLigandsAndBondFlags(
            int currentat,
            int[] atnoms, int[] endatoms,
            int[][] ctab,
            MoleculeGraph mol, int[] flags, int[] ligandorders) {
        // For each neighbour of the center, walks outward while the atom has exactly two
        // neighbours and only type-2 bonds; revisiting an atom gives 0. At the chain end (two or
        // three neighbours, else 0) every neighbour except the chain atom becomes a ligand,
        // hydrogens ordered Integer.MAX_VALUE in slots 0-1 and ALLENIC_IMPL_H2 in slots 2-3.
        int atompointer = 0;
        int endpointer = 0;
        int ligandcount = 0;
        int[] ctabnow = ctab[currentat];
        int firstchainlength = 0;
        for (int i = 0; i < ctabnow.length; i++) {
            int flagcount = 0;
            int lastflag = 0;
            int current = ctabnow[i];
            int parent = currentat;
            int chainlength = 0;
            BitSet used = new BitSet();
            do {
                used.set(current);
                int[] nowctab = ctab[current];
                MolAtom currentatom = mol.getAtom(current);
                int endlength = nowctab.length;
                if (endlength == 2 && hasOnlyDoubleBond(currentatom)) {
                    int next = getIndexNotTo(parent, nowctab);
                    parent = current;
                    current = next;
                    chainlength++;
                    if (used.get(current)) {
                        return 0;
                    }
                } else {
                    if (endlength >= 4) {
                        return 0;
                    }
                    for (int k = 0; k < endlength; k++) {
                        int toatomidx = nowctab[k];
                        if (toatomidx == parent) {
                            continue;
                        }
                        atnoms[atompointer] = toatomidx;
                        ligandorders[atompointer] = isHydrogen(mol.getAtom(toatomidx))
                            ? (atompointer < 2 ? Integer.MAX_VALUE : ALLENIC_IMPL_H2)
                                : toatomidx;
                        if (flags != null) {
                            flags[atompointer] = getBondFlag(
                                    currentatom.getBond(k),
                                    currentatom,
                                    mol.isOnlyFirstAtomInStereoCalculation());
                            if (flags[atompointer] != 0) {
                                flagcount++;
                                lastflag = flags[atompointer];
                            }
                        }
                        ligandcount++;
                        atompointer++;
                        if (endatoms != null) {
                            endatoms[endpointer++] = current;
                        }
                    }
                    // An end with a single ligand X adds the negative slot -X-1 with the hydrogen
                    // order of its position, so each end fills two slots.
                    if (endlength == 2) {
                        atnoms[atompointer] = -atnoms[atompointer - 1] - 1;
                        ligandorders[atompointer] = atompointer < 2 ? Integer.MAX_VALUE
                            : ALLENIC_IMPL_H2;
                        ++atompointer;
                        if (endatoms != null) {
                            endatoms[endpointer++] = current;
                        }
                    } else if (endlength < 2) {
                        return 0;
                    }
                    // If exactly one bond at this end is wedged, the unflagged one of its two
                    // slots gets the opposite flag: 16 and 32 swap under XOR 48, and a wavy flag
                    // yields 0.
                    if (flags != null && flagcount == 1) {
                        for (int j = 0; j < 2; j++) {
                            if (flags[atompointer - 1 - j] == 0) {
                                flags[atompointer - 1 - j] =
                                        lastflag ^ BOND_EITHER;
                            }
                        }
                    }
                    parent = -1;
                }
            } while (parent >= 0);
            // Both walks must have the same length; unequal chains give 0.
            if (i == 0) {
                firstchainlength = chainlength;
            } else if (firstchainlength != chainlength) {
                return 0;
            }
        }
        return ligandcount;
    }

    private static boolean hasOnlyDoubleBond(MolAtom current) {
        int numbyds = current.getBondCount();
        for (int k = 0; k < numbyds; k++) {
            // Any bond of type other than 2 ends the cumulated chain at this atom.
            if (current.getBond(k).getType() != 2) {
                return false;
            }
        }
        return true;
    }

    private static int getIndexNotTo(int parent, int[] nowctab) {
        // Returns the first neighbour that is not parent, or -1 when every neighbour is parent.
        int n = nowctab.length;
        for (int cn : nowctab) {
            if (cn != parent) {
                return cn;
            }
        }
        return -1;
    }

    private static int stereoCalculationTH(
            MoleculeGraph mol,
            int centr,
            int ligandorder0,
            int ligandorder1,
            int ligandorder2,
            int ligandorder3,
            int zeroorder,
            int oneorder,
            int twoorder,
            int threeorder,
            int[] ringCount) 
    {
        MolAtom center = mol.getAtom(centr);
        // Ligand atoms are read by bond position through getLigand, while the orders come from
        // ctab positions of the caller; without a fourth ligand the center's own position serves
        // as reference point and flags[3] is -1.
        MolAtom fourth = ligandorder3 == -1 ? center :
                center.getLigand(3);
        MolAtom first = center.getLigand(0);
        MolAtom second = center.getLigand(1);
        MolAtom third = center.getLigand(2);
        double fouthx = fourth.getX();
        double fourthy = fourth.getY();
        double fourthz = fourth.getZ();
        double firstx = first.getX();
        double firsty = first.getY();
        double firstz = first.getZ();
        double secondx = second.getX();
        double secondy = second.getY();
        double secondz = second.getZ();
        double thirdx = third.getX();
        double thirdy = third.getY();
        double thirdz = third.getZ();
        int dim = mol.getDim();
        int[] flags = new int[4];
        for (int k = 0; k < 3; k++) {
            MolBond bond = center.getBond(k);
            flags[k] = getBondFlag(bond, center, mol.isOnlyFirstAtomInStereoCalculation());
        }
        if (ligandorder3 >= 0) {
            MolBond bond = center.getBond(3);
            flags[3] = getBondFlag(bond, center, mol.isOnlyFirstAtomInStereoCalculation());
        } else {
            flags[3] = -1;
        }
        // In 2D a wavy flag on any bond of the center gives 3.
        if (mol.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (flags[i] == BOND_EITHER) {
                    return 3;
                }
            }
        }
        int parity = determinantToParity(
                dim, centr, ligandorder0, ligandorder1, ligandorder2, ligandorder3,
                zeroorder, oneorder, twoorder, threeorder, flags,
                firstx, firsty, firstz, secondx, secondy, secondz,
                thirdx, thirdy, thirdz,
                fouthx, fourthy, fourthz, mol, ringCount, 1);
        return parity;
    }

    private static int determinantToParity(
            int dim, int actual, int at0, int at1, int at2, int at3,
            int order0, int order1, int order2, int order3,
            int[] swi, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2,
            double y2, double z2, double xcentral, double ycentral,
            double zcentral, MoleculeGraph mol, int[] ring, int paritytype) {
        // Returns 1 or 2 with the atom's own ASYMMETRIC flag bit added, or 3 when the geometry is
        // undecidable; vectors run from the reference point to each ligand.
        int centrality = mol.getAtom(actual).getFlags() & ASYMMETRIC;
        double dx0 = x0 - xcentral;
        double dy0 = y0 - ycentral;
        double dz0 = z0 - zcentral;
        double dx1 = x1 - xcentral;
        double dy1 = y1 - ycentral;
        double dz1 = z1 - zcentral;
        double dx2 = x2 - xcentral;
        double dy2 = y2 - ycentral;
        double dz2 = z2 - zcentral;
        int upcount = 0;
        int downcount = 0;
        // In 2D the z components come from wedges: the fourth ligand's flag sets fourthz to +1
        // (up) or -1 (down), and each ligand's dz starts at -fourthz and moves by +1 or -1 for its
        // own up or down flag. Example: fourth ligand up and ligand 1 down give dz1 = -1 - 1 = -2.
        if (dim == 2) {
            // in 2D the z coordinates come from the wedges
            int fourthz = 0;
            int flag3 = swi[3];
            if (at3 >= 0 && flag3 != 0) {
                if (flag3 == BOND_UP) {
                    fourthz = 1;
                    upcount++;
                } else if (flag3 == BOND_DOWN) {
                    fourthz = -1;
                    downcount++;
                } else if (flag3 == BOND_EITHER) {
                    return 3;
                }
            }
            dz0 = -fourthz;
            int flag0 = swi[0];
            if (flag0 != 0) {
                if (flag0 == BOND_UP) {
                    dz0 += 1.0;
                    upcount++;
                } else if (flag0 == BOND_DOWN) {
                    dz0 -= 1.0;
                    downcount++;
                } else if (flag0 == BOND_EITHER) {
                    return 3;
                }
            }
            dz1 = -fourthz;
            int flag1 = swi[1];
            if (flag1 != 0) {
                if (flag1 == BOND_UP) {
                    dz1 += 1.0;
                    upcount++;
                } else if (flag1 == BOND_DOWN) {
                    dz1 -= 1.0;
                    downcount++;
                } else if (flag1 == BOND_EITHER) {
                    return 3;
                }
            }
            dz2 = -fourthz;
            int flag2 = swi[2];
            if (flag2 != 0) {
                if (flag2 == BOND_UP) {
                    dz2 += 1.0;
                    upcount++;
                } else if (flag2 == BOND_DOWN) {
                    dz2 -= 1.0;
                    downcount++;
                } else if (flag2 == BOND_EITHER) {
                    return 3;
                }
            }
            // three ligands: the wedged ligand collinear with another one
            if (paritytype == 1 && at3 < 0) {
                // Three ligands: if two of them are nearly collinear in both cross products and
                // the third has a nonzero z, both get the opposite z of the third.
                if (dz2 != 0.0 && Math.abs(dx0 * dy1 - dy0 * dx1) < DET2_THRESHOLD
                        && Math.abs(dx0 * dz1 - dz0 * dx1) < DET2_THRESHOLD) {
                    dz0 = -dz2;
                    dz1 = -dz2;
                } else if (dz1 != 0.0 && Math.abs(dx0 * dy2 - dy0 * dx2) < DET2_THRESHOLD
                        && Math.abs(dx0 * dz2 - dz0 * dx2) < DET2_THRESHOLD) {
                    dz0 = -dz1;
                    dz2 = -dz1;
                } else if (dz0 != 0.0 && Math.abs(dx1 * dy2 - dy1 * dx2) < DET2_THRESHOLD
                        && Math.abs(dx1 * dz2 - dz1 * dx2) < DET2_THRESHOLD) {
                    dz1 = -dz0;
                    dz2 = -dz0;
                }
            }
            // No wedge at all, or four wedges in the same direction, gives 3.
            if (upcount == 0 && downcount == 0) {
                return 3;
            }
            if (upcount == 4 || downcount == 4) {
                return 3;
            }
            // Mixed wedges on a tetrahedral center are resolved by keepOneWedgeOnly: with four
            // ligands, more than one wedge unless exactly three share a direction; with three,
            // both up and down present. Example: one up and one down among four ligands qualify,
            // three up do not.
            if (paritytype == 1) {
                if (at3 >= 0) {
                    if (upcount != 3 && downcount != 3 && upcount + downcount > 1) {
                        return keepOneWedgeOnly(dim, actual, at0, at1, at2, at3, order0, order1, order2, order3,
                                swi, x0, y0, z0, x1, y1, z1, x2, y2, z2, xcentral, ycentral, fourthz, mol, ring);
                    }
                } else if (upcount != 0 && downcount != 0) {
                    return keepOneWedgeOnly(dim, actual, at0, at1, at2, at3, order0, order1, order2, order3,
                            swi, x0, y0, z0, x1, y1, z1, x2, y2, z2, xcentral, ycentral, fourthz, mol, ring);
                }
            }
        }
        // The determinant sign times the permutation sign of the orders gives the parity: positive
        // 2, negative 1, zero 3.
        int determinant = determinantToParity(dx0, dy0, dz0, dx1, dy1, dz1, dx2, dy2, dz2, dim);
        if (determinant == 3) {
            return 3;
        }
        int parity = MolAtom.paritySign(order0, order1, order2, order3);
        if (determinant < 0) {
            parity = -parity;
        }
        return parity > 0 ? 2 | centrality : parity < 0 ? 1 | centrality : 3;
    }

    /**
     * Sign of the determinant of the three ligand vectors.
     *
     * @return 1 or -1, 3 if the ligands and the center are (nearly) coplanar
     */
    private static int determinantToParity(
            double x0, double y0, double z0,
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            int dim) {
        // c01 is v0 x v1, and det = (v0 x v1) · v2 is the scalar triple product. Example: unit
        // vectors along x, y and z give det = 1 and result 1.
        double c01x = y0 * z1 - z0 * y1;
        double c01y = z0 * x1 - x0 * z1;
        double c01z = x0 * y1 - y0 * x1;
        double c02x = y0 * z2 - z0 * y2;
        double c02y = z0 * x2 - x0 * z2;
        double c02z = x0 * y2 - y0 * x2;
        double len0 = x0 * x0 + y0 * y0 + z0 * z0;
        double len1 = x1 * x1 + y1 * y1 + z1 * z1;
        double len2 = x2 * x2 + y2 * y2 + z2 * z2;
        // In 3D the unit normals of planes (v0,v1) and (v0,v2) are compared; a distance within 0.1
        // of 0 or 2 means nearly parallel or antiparallel planes and gives 3. A zero cross product
        // makes the distance NaN, which fails the test, leaving the threshold below to decide.
        if (dim > 2) {
            double norm01 = Math.sqrt(c01x * c01x + c01y * c01y + c01z * c01z);
            double norm02 = Math.sqrt(c02x * c02x + c02y * c02y + c02z * c02z);
            double diffx = c01x / norm01 - c02x / norm02;
            double diffy = c01y / norm01 - c02y / norm02;
            double diffz = c01z / norm01 - c02z / norm02;
            double dist = Math.sqrt(diffx * diffx + diffy * diffy + diffz * diffz);
            // the plane normals are (nearly) parallel
            if ((dist < Math.abs(dist - 2.0) ? dist : Math.abs(dist - 2.0)) < 0.1) {
                return 3;
            }
        }
        double det = c01x * x2 + c01y * y2 + c01z * z2;
        // The threshold is relative: det squared is compared with DET2_THRESHOLD times the product
        // of the squared lengths, and both scale with the sixth power of the coordinates, so
        // uniform scaling does not change the outcome.
        if (det * det < DET2_THRESHOLD * len0 * len1 * len2) {
            return 3;
        }
        return det > 0.0 ? 1 : -1;
    }

    private static int keepOneWedgeOnly(
            int dim, int actual, int at0,
            int at1, int at2, int at3, int order0, int order1, int order2,
            int order3, int[] swi, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2,
            double xcentral, double ycentral, double zcentral,
            MoleculeGraph mol,
           int[] ring) {
        // Recomputes the parity with each positive wedge alone, the others zeroed, and takes the
        // common result when all agree. Otherwise, for an atom in at least two rings, wedges to
        // ring atoms are dropped and the parity is computed once more; one-wedge calls cannot
        // re-enter this method, and the retry keeps no ring wedge, so the recursion ends.
        int[] ret = new int[4];
        int[] orderback = new int[4];
        int ok = 0;
        if (swi[0] > 0) {
            orderback[0] = swi[0];
            orderback[3] = 0;
            orderback[2] = 0;
            orderback[1] = 0;
            ret[ok++] = determinantToParity(
                    dim, actual, at0, at1, at2, at3, order0, order1, order2, order3,
                    orderback, x0, y0, z0, x1, y1, z1,
                    x2, y2, z2, xcentral, ycentral, zcentral, mol, ring, 1);
        }
        if (swi[1] > 0) {
            orderback[1] = swi[1];
            orderback[3] = 0;
            orderback[2] = 0;
            orderback[0] = 0;
            ret[ok++] = determinantToParity(
                    dim, actual, at0, at1, at2, at3, order0, order1, order2, order3,
                    orderback, x0, y0, z0, x1, y1, z1,
                    x2, y2, z2, xcentral, ycentral, zcentral, mol, ring, 1);
        }
        if (swi[2] > 0) {
            orderback[2] = swi[2];
            orderback[3] = 0;
            orderback[1] = 0;
            orderback[0] = 0;
            ret[ok++] = determinantToParity(
                    dim, actual, at0, at1, at2, at3, order0, order1, order2, order3,
                    orderback, x0, y0, z0, x1, y1, z1,
                    x2, y2, z2, xcentral, ycentral, zcentral, mol, ring, 1);
        }
        if (swi[3] > 0) {
            orderback[3] = swi[3];
            orderback[2] = 0;
            orderback[1] = 0;
            orderback[0] = 0;
            ret[ok++] = determinantToParity(
                    dim, actual, at0, at1, at2, at3, order0, order1, order2, order3,
                    orderback, x0, y0, z0, x1, y1, z1,
                    x2, y2, z2, xcentral, ycentral, zcentral, mol, ring, 1);
        }
        int tempret = 3;
        // allEquals(ret, ok) compares only the first ok results, the ones actually computed.
        if (allEquals(ret, ok)) {
            tempret = ret[0];
        }
        if (tempret != 3) {
            return tempret;
        }

        // Without ring counts, as in generateAuxStereo, disagreeing wedges simply give 3.
        if (ring == null) {
            return tempret;
        }

        if (ring[actual] <= 1) {
            return tempret;
        }

        // retry without the wedges of ring atoms
        orderback[0] = ring[at0] > 0 ? 0 : swi[0];
        orderback[1] = ring[at1] > 0 ? 0 : swi[1];
        orderback[2] = ring[at2] > 0 ? 0 : swi[2];
        orderback[3] = at3 >= 0 && ring[at3] > 0 ? 0 : swi[3];
        // If no wedge pointed to a ring atom, a retry would repeat the same input, so 3 is
        // returned.
        if (orderback[0] == swi[0] && orderback[1] == swi[1] &&
                orderback[2] == swi[2] && orderback[3] == swi[3]) {
            return tempret;
        }

        tempret = determinantToParity(
                dim,
                actual, at0, at1, at2, at3, order0,
                order1,
                order2,
                order3,
                orderback,
                x0, y0, z0, x1, y1, z1, x2, y2, z2,
                xcentral, ycentral, zcentral, mol, ring, 1);

        return tempret;
    }

    private static boolean hasEqualGriv(int[] ctab, int[] grinv) {
        // True when any two of the three or four ligands share a graph invariant.
        int order1 = grinv[ctab[0]];
        int order2 = grinv[ctab[1]];
        int order3 = grinv[ctab[2]];
        if (ctab.length == 4) {
            int order4 = grinv[ctab[3]];
            if (order1 == order4 || order2 == order4 || order3 == order4) {
                return true;
            }
        }
        if (order1 == order2 || order1 == order3 || order2 == order3) {
            return true;
        }
        return false;
    }

    /**
     * Counts the different graph invariants among the ligands.
     * A missing fourth ligand is counted as a separate value.
     *
     * @return the number of different invariants (at most 4)
     */
    private static int differentGrinvs(int[] ctab, int[] grinv) {
        // Example: invariants [5, 5, 7] for three ligands sort to [-1, 5, 5, 7] with one equal
        // neighbour pair, giving 5 - 2 = 3; four distinct values, or three distinct plus the
        // absent fourth, give 4.
        int[] sort = new int[4];
        sort[0] = grinv[ctab[0]];
        sort[1] = grinv[ctab[1]];
        sort[2] = grinv[ctab[2]];
        sort[3] = ctab.length == 4 ? grinv[ctab[3]] : -1;
        Arrays.sort(sort);
        int onediff = 1;
        for (int i = 1; i < sort.length; i++) {
            if (sort[i - 1] == sort[i]) {
                onediff++;
            }
        }
        onediff = 5 - onediff;
        return onediff;
    }

    private void reset() {
        // Leaves hydrogenInfo, isLP and the ring arrays to setMolecule, which reallocates them;
        // isLP is only reallocated for non-0D molecules.
        mol = null;
        xyz = null;
        stereoInfo = null;
        parity0D = null;
        parity3D = null;
        chirality = null;
        ctab = null;
        btab = null;
        stereocalculated = false;
        axchiralityCalculated = false;
        arommol = null;
        ringCount = null;
    }

    /////////////////////
    //PUBLIC INTERFACE //
    /////////////////////
    public void setMolecule(MoleculeGraph molecule) {
        reset();
        // valenceCheck runs on the caller's molecule before anything is read from it.
        molecule.valenceCheck();
        this.origmol = molecule;

        int dim = molecule.getDim();
        bondIndexToExpanded = new int[molecule.getBondCount()];
        atomIndexToExpanded = new int[molecule.getAtomCount()];
        // mol becomes an expanded clone only for a non-0D Molecule with expandable groups; the
        // conversion arrays are sized for the caller's molecule.
        mol = expandSgroup(molecule, bondIndexToExpanded, atomIndexToExpanded);
        int atomCount = mol.getAtomCount();
        ctab = mol.getCtab();
        btab = mol.getBondTable();
        hydrogenInfo = new int[atomCount];
        stereoInfo = new int[atomCount];
        // Under four atoms only parity0D (0D) is allocated and every getter guards on the atom
        // count, so the other arrays stay null.
        if (atomCount < 4) {
            if (dim == 0) {
                parity0D = new int[atomCount];
            }
            lastGrinvCC = this.origmol.getGrinvCC();
            return;
        }

        int[] parity2D = new int[atomCount];
        // In 0D the stored flag parities are read before classification; parity2D is only that
        // copy.
        if (dim == 0) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                parity2D[i] = mol.getAtom(i).getFlags() & 7;
            }
            parity0D = new int[atomCount];
        }

        ringCount = TopologyUtil.calculateRingCountsForAtoms(mol);
        isRingBond = TopologyUtil.calculateRingMembershipsForBonds(mol);
        atomInSmallestRing = TopologyUtil.calculateSmallestRingSizesForAtoms(mol);
        int[][] rings = mol.getCSSR();
        int[] grinv = new int[atomCount];
        // Graph invariants (argument 91) drive every equal-ligand test during classification.
        mol.getGrinv(grinv, 91);

        if (dim != 0) {
            isLP = new boolean[atomCount];
            xyz = new double[atomCount * 2 + atomCount];
            parity3D = new int[atomCount];
        }
        chirality = new int[atomCount];
        int[] chiralityinfluence = new int[atomCount];
        // Order matters: testParityCondition marks tetrahedral candidates and cumulated centers,
        // assignAlleneParity turns the middles of cumulated chains into allenic atoms, and only
        // then are superfluous chiral center flags dropped.
        testParityCondition(chiralityinfluence, grinv);
        assignAlleneParity(ctab, stereoInfo, chiralityinfluence, grinv);
        //if chiral center but no parity info to it
        removeSuperfluousChiralCenterFlag(stereoInfo, grinv, ctab, rings, mol);
        // This loop must finish before the parity loop, because calculateParityFromCoordinates
        // reads hydrogenInfo, isLP and xyz of neighbours. In 0D, atoms that are neither chiral
        // centers nor allenic get 0, the others keep their flag parity with 0 raised to 3.
        for (int i = 0; i < atomCount; i++) {
            MolAtom actualatom = mol.getAtom(i);
            boolean chirderror = (stereoInfo[i] & CHIRALCENTER) > 0;
            boolean error = (stereoInfo[i] & PARITY_TYPEMASK) == 2;
            if (dim == 0) {
                int parity = parity2D[i];
                parity = !chirderror && !error ? 0 : parity == 0 ? 3 : parity;
                parity0D[i] = parity;
            } else {
                hydrogenInfo[i] |= isHydrogen(actualatom) ? ISHYDROGEN : 0;
                isLP[i] = actualatom.getAtno() == 130;
                // no wedge flag for atoms that are not chiral centers
                if (!chirderror) {
                    stereoInfo[i] &= ~HASWEDGE;
                }
                int c3i = i + i + i;
                xyz[c3i] = actualatom.getX();
                xyz[c3i + 1] = actualatom.getY();
                xyz[c3i + 2] = actualatom.getZ();
            }
        }
        if (dim != 0) {
            boolean is3D = dim == 3 ? true : false;
            for (int i = 0; i < atomCount; i++) {
                int paritytype = stereoInfo[i] & PARITY_TYPEMASK;
                boolean chiralcenter = (stereoInfo[i] & CHIRALCENTER) > 0;
                // Tetrahedral chiral centers: in 3D always from coordinates with 0 stored as 3; in
                // 2D from wedges only when the atom has one, else 3, and a 2D result of 0 is kept.
                // Allenic atoms are always computed, 0 stored as 3.
                if (paritytype == 1 && chiralcenter) {
                    if (is3D) {
                        int ret = calculateParityFromCoordinates(i);
                        parity3D[i] = ret == 0 ? 3 : ret;
                    } else {
                        parity3D[i] = (stereoInfo[i] & HASWEDGE) > 0 ?
                            calculateParityFromCoordinates(i) :
                            3;
                    }
                } else if (paritytype == 2) {
                    int ret = calculateParityFromCoordinates(i);
                    parity3D[i] = (ret == 0) ? 3 : ret;
                }
            }
        }
        lastGrinvCC = this.origmol.getGrinvCC();
    }

    /**
     * Classifies each atom. An atom of atomic number 6 with exactly two neighbours and two type-2
     * bonds to atomic number 6 gets chiralityinfluence 1 and no tetrahedral test. Otherwise it is
     * a candidate when it has fewer than two hydrogens, neighbours plus implicit hydrogens plus
     * one for atomic number 15 or 16 with three neighbours make four, and isParityConform holds;
     * atomic number 7 may also pass through isRigidN.
     */
    private void testParityCondition(
            int[] chiralityinfluence, int[] grinv) {
        final int dim = mol.getDim();
        for (int ai = 0; ai < mol.getAtomCount(); ai++) {
            MolAtom actualatom = mol.getAtom(ai);
            int atno = actualatom.getAtno();
            int[] ctab = this.ctab[ai];
            int cclength = ctab.length;
            int hs = 0;
            int doublebonds = 0;
            for (int j = 0; j < cclength; j++) {
                MolAtom neighbour = mol.getAtom(ctab[j]);
                // Explicit hydrogen neighbours are atomic number 1 with mass number 0.
                if (neighbour.getAtno() == 1 && neighbour.getMassno() == 0) {
                    hs++;
                }
                MolBond bnd = actualatom.getBond(j);
                if (atno == 6 && bnd.getType() == 2) {
                    if (neighbour.getAtno() == 6) {
                        doublebonds++;
                    }
                }
            }
            // cumulated double bonds: possible allene center
            if (doublebonds == 2 && cclength == 2) {
                chiralityinfluence[ai] = 1;
                continue;
            }
            int atoms = actualatom.getImplicitHcount();
            int lone = atno == 16 || atno == 15 ?
                (ctab.length == 3 ? 1 : 0) : 0;
            boolean coc = atoms + hs < 2 && cclength + atoms + lone == 4 &&
                     TopologyUtil.isParityConform(actualatom);
            
            if ( atno == 7 ) {
                coc |= TopologyUtil.isRigidN(actualatom, ai, btab, this.ctab, ringCount, isRingBond, atomInSmallestRing);
            }
            
            if ( coc ) {
                stereoInfo[ai] |= (CHIRALCENTER | 1);
                if (ringCount[ai] != 0) {
                    stereoInfo[ai] |= RINGATOM;
                }
                // Four distinct ligand invariants, an absent fourth counting as its own, set
                // ASYMMETRIC; otherwise EQGRINV is set and the center flag is dropped when a
                // ligand reached by a non-ring bond shares its invariant with a later ligand.
                int onediff = differentGrinvs(ctab, grinv);
                if (onediff > 3) {
                    stereoInfo[ai] |= ASYMMETRIC;
                } else {
                    boolean chainequal = equalChainGrinv(ai, ctab, btab, grinv, isRingBond);
                    if (chainequal) {
                        stereoInfo[ai] &= ~(CHIRALCENTER);
                    }
                    stereoInfo[ai] |= EQGRINV;
                }

                // HASPARITYVALUE: 0D needs flag bits other than 0 and 7; 2D needs a wedge, only an
                // up or down bond starting at the atom in only-first-atom mode; 3D always has one.
                if (dim == 0) {
                    int currentparity = actualatom.getFlags() & 7;
                    if (currentparity != 0 && currentparity != 7) {
                        stereoInfo[ai] |= HASPARITYVALUE;
                    }
                } else if (dim == 2) {
                    if (mol.isOnlyFirstAtomInStereoCalculation()) {
                        if (hasWedge(actualatom)) {
                            stereoInfo[ai] |= (HASWEDGE | HASPARITYVALUE);
                        }
                    } else {
                        if (actualatom.hasWedgedBond()) {
                            stereoInfo[ai] |= (HASWEDGE | HASPARITYVALUE);
                        }
                    }
                } else {
                    stereoInfo[ai] |= HASPARITYVALUE;
                }
            }
        }
    }

    private static boolean equalChainGrinv(
            int actual, int[] ctab, BondTable btab, int[] grinv,
            boolean[] isRingBond) {
        // Only pairs whose earlier member is reached through a non-ring bond count; the later
        // member may sit on a ring bond.
        for (int j = 0, len = ctab.length; j < len; j++) {
            int ctabj = ctab[j];
            if (isRingBond[btab.getBondIndex(actual, ctabj)]) {
                continue;
            }
            for (int k = j + 1; k < len; k++) {
                if (grinv[ctabj] == grinv[ctab[k]]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void removeSuperfluousChiralCenterFlag(
            int[] stereoInfo, int[] grinv, int[][] ctab, int[][] rings,
            MoleculeGraph mol) {
        // Chain check first: afterwards only ring atoms or asymmetric centers still carry
        // CHIRALCENTER, and the ring checks work on those.
        checkChainAtoms(stereoInfo);
        checkRingAtoms(stereoInfo, grinv, ctab, rings, mol);
    }

    private static void checkChainAtoms(int[] stereoInfo) {
        int len = stereoInfo.length;
        for (int i = 0; i < len; i++) {
            int flags = stereoInfo[i];
            // Non-ring, non-asymmetric centers lose CHIRALCENTER whatever their parity value.
            if (((flags & CHIRALCENTER) > 0) &&
                    ((flags & RINGATOM) == 0) &&
                    ((flags & ASYMMETRIC) == 0)) {
                stereoInfo[i] &= ~(CHIRALCENTER);
            }
        }
    }

    private static void checkRingAtoms(
            int[] stereoInfo,
            int[] grinv,
            int[][] ctab,
            int[][] rings,
            MoleculeGraph mol) {
        // For each ring, symmetric centers without a parity value are handled first; if any of
        // them kept its flag, centers with a parity value in that ring are left alone.
        for (int[] ring : rings) {
            boolean foundnode = false;
            foundnode = checkRingAtomsWithoutParityValue(stereoInfo, grinv, ctab, rings, mol, ring);
            if (foundnode) {
                continue;
            }
            checkRingAtomsWithParityValue(stereoInfo, grinv, ctab, rings, mol, ring);
        }
    }

    private static void checkRingAtomsWithParityValue(
            int[] stereoInfo,
            int[] grinv,
            int[][] ctab, int[][] rings, MoleculeGraph mol, int[] ring) {
        // Drops CHIRALCENTER from at most one atom per ring: the first symmetric center with a
        // parity value whose ring branches show no difference in CHIRALCENTER flags.
        for (int centralatom : ring) {
            int flags = stereoInfo[centralatom];
            if ((flags & CHIRALCENTER) != 0 &&
                    (flags & ASYMMETRIC) == 0 &&
                    ((flags & HASPARITYVALUE) != 0 &&
                    !hasNonEqualLigandinRingBranch(
                    centralatom, rings, mol, ctab, grinv, stereoInfo, CHIRALCENTER))) {
                stereoInfo[centralatom] &= ~(CHIRALCENTER);
                break;
            }
        }
    }

    private static boolean checkRingAtomsWithoutParityValue(
            int[] stereoInfo, int[] grinv, int[][] ctab, int[][] rings, MoleculeGraph mol, int[] ring) {
        // Symmetric ring centers without a parity value lose CHIRALCENTER unless their ring
        // branches differ in HASPARITYVALUE; the result tells whether any of them kept the flag.
        boolean foundnode = false;
        for (int centralatom : ring) {
            int flags = stereoInfo[centralatom];
            if ((flags & CHIRALCENTER) != 0 &&
                    (flags & ASYMMETRIC) == 0 &&
                    (flags & HASPARITYVALUE) == 0) {
                if (!hasNonEqualLigandinRingBranch(
                        centralatom,
                        rings,
                        mol,
                        ctab,
                        grinv,
                        stereoInfo, HASPARITYVALUE)) {
                    stereoInfo[centralatom] &= ~CHIRALCENTER;
                } else {
                    foundnode = true;
                }
            }
        }
        return foundnode;
    }

    private static boolean hasNonEqualLigandinRingBranch(
            int centralatom, int[][] rings, MoleculeGraph mol, int[][] ctab,
            int[] grinv, int[] stereoInfo, int checkflag) {
        // Walks outward from the center over the atoms of its smallest rings, one frontier at a
        // time. Frontier neighbours are grouped by invariant, singleton groups dropped at the
        // first step, and each group must look alike under isEqualParity; any difference gives
        // true. smallsmal turns true once exactly two ring atoms remain unvisited, and then paired
        // atoms with values must be bonded.
        BitSet smallestringatom = getRingBitSetForAtom(rings, mol.getSSSRIdxesForAtoms()[centralatom]);
        BitSet branchbits = new BitSet();
        BitSet branchedge = new BitSet();
        branchbits.set(centralatom);
        boolean smallsmal = false;
        boolean firstbranch = true;
        do {
            smallestringatom.andNot(branchbits);
            if (smallestringatom.cardinality() == 2) {
                smallsmal = true;
            }
            BitSet[] identicalbranch = getAtomIndexesWithSameGrinv(branchbits, smallestringatom, ctab, grinv);
            if (firstbranch) {
                identicalbranch
                    = clearSingularGraphInvariant(identicalbranch);
                firstbranch = false;
            }
            branchedge.clear();
            branchedge.or(branchbits);
            branchbits.clear();
            for (BitSet branch : identicalbranch) {
                if (!isEqualParity(branch,
                        stereoInfo,
                        ctab,
                        grinv, mol,
                        checkflag,
                        branchedge, smallsmal)) {
                    return true;
                }
                branchbits.or(branch);
            }
        } while (branchbits.cardinality() == 0 ?
                false
                : (smallestringatom.cardinality() == 0 ? false : true));
        return false;
    }

    private static BitSet[] clearSingularGraphInvariant(
            BitSet[] identicalbranch) {
        // Keeps only groups with at least two atoms; used for the first frontier, where a lone
        // ligand cannot break symmetry.
        List<BitSet> bits = new ArrayList<>();
        for (BitSet bs : identicalbranch) {
            if (bs.cardinality() > 1) {
                bits.add(bs);
            }
        }
        identicalbranch = new BitSet[bits.size()];
        identicalbranch = bits.toArray(identicalbranch);
        return identicalbranch;
    }

    private static boolean isBondBetween(MolAtom edge, MolAtom secondedge) {
        // True when any bond of edge has secondedge at either end.
        int n = edge.getBondCount();
        for (int i = 0; i < n; i++) {
            if (edge.getBond(i).getAtom2() == secondedge ||
                    edge.getBond(i).getAtom1() == secondedge) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEqualParity(
            BitSet preentry,
            int[] stereoInfo,
            int[][] ctab, int[] grinvs, MoleculeGraph mol, int checkflag, BitSet branchedge, boolean cycle) {
        // Empty group: alike. One atom: alike when it lacks checkflag. Several: all must agree on
        // HASPARITYVALUE; with values, more than two atoms are not alike, in cycle mode the two
        // must be bonded, and their normalized parities must match.
        int numbits = preentry.cardinality();
        if (numbits < 2) {
            return numbits == 1 ? (stereoInfo[preentry.nextSetBit(0)] & checkflag) == 0 : true;
        }
        int pre0 = preentry.nextSetBit(0);
        int hasttravalue = stereoInfo[pre0] & HASPARITYVALUE;
        for (int t = preentry.nextSetBit(pre0 + 1);
                t >= 0; t = preentry.nextSetBit(t + 1)) {
            if (hasttravalue != (stereoInfo[t] & HASPARITYVALUE)) {
                return false;
            }
        }
        if (hasttravalue != 0) {
            if (numbits > 2) {
                return false;
            }
            if (cycle) {
                int nb1 = preentry.nextSetBit(0);
                int nb2 = preentry.nextSetBit(nb1 + 1);
                MolAtom first = mol.getAtom(nb1);
                MolAtom second = mol.getAtom(nb2);
                if (!isBondBetween(first, second)) {
                    return false;
                }
            }
            int nb1 = preentry.nextSetBit(0);
            int nb2 = preentry.nextSetBit(nb1 + 1);
            int parity3 = normalizedParity(
                    nb1, ctab[nb1], grinvs, mol, branchedge);
            int parity4 = normalizedParity(
                    nb2, ctab[nb2], grinvs, mol, branchedge);
            if (parity3 != parity4) {
                return false;
            }
        }
        return true;
    }

    private static int normalizedParity(
            int nbidx, int[] ctabnb, int[] grinvs, MoleculeGraph mol,
            BitSet dontgouphere) {
        // Ranks the ligands by invariant; on a tie, ligands in dontgouphere, the previous
        // frontier, are pushed to Integer.MAX_VALUE and the sign is taken again. That sign times
        // the sign of the index order decides: 1 keeps the local parity, -1 swaps 1 and 2, 0 gives
        // 0.
        int[] ordercip =
                new int[]{grinvs[ctabnb[0]], grinvs[ctabnb[1]], grinvs[ctabnb[2]], ctabnb.length < 4 ? -1 :
            grinvs[ctabnb[3]]};
        int properness = MolAtom.paritySign(ordercip[0], ordercip[1], ordercip[2], ordercip[3]);
        if (properness == 0) {
            for (int j = 0; j < ctabnb.length; j++) {
                if (dontgouphere.get(ctabnb[j])) ordercip[j] = Integer.MAX_VALUE;
            }
            properness = MolAtom.paritySign(ordercip[0], ordercip[1], ordercip[2], ordercip[3]);
        }
        properness *= MolAtom.paritySign(ctabnb[0], ctabnb[1], ctabnb[2], ctabnb.length < 4 ? -1 : ctabnb[3]);
        int locparity = mol.getLocalParity(nbidx);
        int parity = properness == 1 ? locparity : (properness == 0 ? 0 : (locparity == 1 ? 2 : (locparity == 2 ? 1 : locparity)));
        return parity;
    }

    private static BitSet[] getAtomIndexesWithSameGrinv(
            BitSet center,
            BitSet neighbour,
            int[][] ctab,
            int[] grinvs) {
        // Groups, by invariant, neighbours of the center set that lie in the neighbour set. Group
        // order follows HashMap values and is unspecified, which is harmless because the caller
        // only asks whether some group differs.
        HashMap<Integer, BitSet> map = new HashMap<>();
        int capacity = ctab.length;
        int grinv;
        for (int i = center.nextSetBit(0); i >= 0; i = center.nextSetBit(i + 1)) {
            int n = ctab[i].length;
            for (int j = 0; j < n; j++) {
                int ligandidx = ctab[i][j];
                if (neighbour.get(ligandidx)) {
                    grinv = grinvs[ligandidx];
                    if (!map.containsKey(grinv)) {
                        BitSet identicalatoms = new BitSet(capacity);
                        identicalatoms.set(ligandidx);
                        map.put(grinv, identicalatoms);
                    } else {
                        BitSet identicalatoms = map.get(grinv);
                        identicalatoms.set(ligandidx);
                    }
                }
            }
        }
        BitSet[] identicalbranch = new BitSet[map.keySet().size()];
        identicalbranch = map.values().toArray(identicalbranch);
        return identicalbranch;
    }

    private static BitSet getRingBitSetForAtom(int[][] rings, int[] actualringidxes) {
        // Union of all ring atom sets named by actualringidxes, indexes into rings.
        BitSet ret = new BitSet();
        for (int i : actualringidxes) {
            int[] actualing = rings[i];
            for (int j = 0; j < actualing.length; j++) {
                ret.set(actualing[j]);
            }
        }
        return ret;
    }

    private static void replaceDoubleBondsForTH(MoleculeGraph arommol) {
        // On the aromatized clone, each atom with four bonds gets valence property 4 unless it is
        // -1, and every bond of type above 1 on it becomes single; the change is also seen from
        // the neighbour's side.
        int atomCount = arommol.getAtomCount();
        for (int k = 0; k < atomCount; k++) {
            MolAtom atom = arommol.getAtom(k);
            int bondCount = atom.getBondCount();
            if (bondCount == 4) {
                if (atom.getValenceProp() != -1) {
                    atom.setValenceProp(4);
                }
                for (int l = bondCount - 1; l >= 0; --l) {
                    MolBond bnd = atom.getBond(l);
                    if (bnd.getType() > 1) {
                        bnd.setType(1);
                    }
                }
            }
        }
    }

    /**
     * Ranks cumulated centers: each round, an atom whose rank reached the current round and that
     * has at least two neighbours with such rank is promoted; rounds end when nothing is promoted
     * or the promoted set repeats. Example: in a three-atom cumulated unit only the middle has
     * rank 1 and it has no such neighbours, so nothing is promoted.
     */
    private static void assignAlleneParity(
            int[][] ctab, int[] stereoInfo, int[] chiralityinfluence, int[] grinv) {
        int molsize = ctab.length;
        boolean contin = false;
        BitSet dontgo = null;
        int prevparitypointer = 1;
        do {
            contin = false;
            BitSet actualdontgo = new BitSet();
            for (int i = 0; i < molsize; i++) {
                if (chiralityinfluence[i] < prevparitypointer) {
                    continue;
                }
                int[] ctabi = ctab[i];
                int ctren = 0;
                for (int j = 0; j < ctabi.length; j++) {
                    if (ctren == 2) {
                        break;
                    }
                    if (chiralityinfluence[ctabi[j]] >= prevparitypointer ? true : false) {
                        ++ctren;
                    }
                }
                if (ctren == 2) {
                    ++chiralityinfluence[i];
                    contin = true;
                    actualdontgo.set(i);
                }
            }
            ++prevparitypointer;
            if (contin) {
                if (dontgo != null) {
                    if (actualdontgo.equals(dontgo)) {
                        break;
                    }
                }
                dontgo = actualdontgo;
            }
        } while (contin);
        for (int i = 0; i < molsize; i++) {
            int parityrank = chiralityinfluence[i];
            // A two-neighbour atom ranked above all its neighbours is the middle of its chain and
            // gets parity type 2; in the example above the middle (rank 1) beats both ends (rank
            // 0).
            if (ctab[i].length == 2 && parityrank > 0) {
                boolean clearPureParity = true;
                int[] ctabi = ctab[i];
                for (int chid : ctabi) {
                    if (chiralityinfluence[chid] >= parityrank) {
                        clearPureParity = false;
                        break;
                    }
                }
                if (clearPureParity) {
                    // middle of the cumulated chain: allenic parity type
                    stereoInfo[i] |= 2;
                }
            }
        }

        // The allenic type is then checked toward each side: it is cleared when the walk meets a
        // neighbour count other than two, or when the neighbours reached at the end do not all
        // have distinct invariants. Example: an end atom with neighbours middle, X and Y keeps the
        // type only when those three invariants differ.
        for (int i = 0; i < molsize; i++) {
            if ((stereoInfo[i] & 2) > 0) {
                int highestrank = chiralityinfluence[i];
                int[] ctabi = ctab[i];
                for (int j = 0; j < 2; j++) {
                    int centralprevious[] = new int[]{i, ctabi[j]};
                    int[] neighbour = ctab[centralprevious[1]];
                    int nblength = neighbour.length;
                    for (int k = 0; k < highestrank - 1; k++) {
                        neighbour = ctab[centralprevious[1]];
                        if (nblength != 2) {
                            stereoInfo[i] &= ~2;
                            break;
                        } else {
                            int nextatom = neighbour[0] == centralprevious[0] ?
                                neighbour[1] : neighbour[0];
                            centralprevious[0] = centralprevious[1];
                            centralprevious[1] = nextatom;
                        }
                    }
                    int[] grinvs = new int[nblength];
                    for (int k = 0; k < nblength; k++) {
                        grinvs[k] = grinv[neighbour[k]];
                    }
                    boolean erasebit = !allDifferentIn(grinvs);
                    if (erasebit) {
                        stereoInfo[i] &= ~2;
                        break;
                    }
                    // Once the type bits are gone the second side need not be checked.
                    if ((stereoInfo[i] & PARITY_TYPEMASK) == 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the superatom S-groups of a clone of the molecule.<br>
     * Keeps conversion indexes for updating changes in the expanded molecule.
     * 
     * @param mol the original Molecule.
     * @param bondindexforconversion the empty array to initialize
     * @param atomindexforconversion the empty array to initialize
     * @return the new Molecule with expanded Superatoms, or the original one
     */
    private MoleculeGraph expandSgroup(
            MoleculeGraph mol, int[] bondindexforconversion,
            int[] atomindexforconversion) {
        // Expands only non-0D Molecules with expandable groups. The selection copy taken before
        // expandSgroups records the atoms and bonds by their pre-expansion positions, and
        // createConversionIndexes then finds each of them in the expanded clone.
        MoleculeGraph ret = null;
        if (mol.getDim() != 0 && mol instanceof Molecule && ((Molecule) mol).isExpandable(0)) {
            Molecule molecule = (Molecule) mol;
            Molecule clonemol = molecule.clone();
            atomAtomMap = createAtomAtomMap(molecule, clonemol);
            SelectionMolecule seli = new SelectionMolecule();
            clonemol.clonelesscopy(seli);
            clonemol.expandSgroups();
            createConversionIndexes(seli, clonemol,
                    bondindexforconversion, atomindexforconversion);
            ret = clonemol;
        } else {
            ret = mol;
            atomAtomMap = null;
        }
        return ret;
    }

    private static Map<MolAtom, MolAtom> createAtomAtomMap(
            MoleculeGraph originalGraph, MoleculeGraph cloneGraph) {
        
        // Pairs atoms at equal positions of the two graphs; for superatom atoms it recurses into
        // the group's inner graphs, so inner atoms are keys while the superatom atom itself is
        // not, and lookups of it yield null.
        Map<MolAtom, MolAtom> atomAtomMap = new HashMap<MolAtom, MolAtom>();
        for ( int i = 0; i < originalGraph.getAtomCount(); i++ ) {
            MolAtom originalAtom = originalGraph.getAtom(i);
            MolAtom cloneAtom = cloneGraph.getAtom(i);
            if ( originalAtom instanceof SgroupAtom ) {
                SuperatomSgroup internalSgroup = ((SgroupAtom) originalAtom).getSgroup();
                SuperatomSgroup clonedInternalSgroup = ((SgroupAtom) cloneAtom).getSgroup();
                atomAtomMap.putAll(
                        createAtomAtomMap(internalSgroup.getSgroupGraph(), clonedInternalSgroup.getSgroupGraph()));
            } else {
                atomAtomMap.put(originalAtom, cloneAtom);
            }
        }
        return atomAtomMap;
    }
    
    private static void createConversionIndexes(SelectionMolecule seli, 
            final Molecule clonemol,
            int[] bondindexforconversion,
            int[] atomindexforconversion) {
        // copyInfoToOriginal only uses bond entries that are not negative.
        int atomCount = seli.getAtomCount();
        for (int l = 0; l < atomCount; l++) {
            MolAtom atom = seli.getAtom(l);
            atomindexforconversion[l] = clonemol.indexOf(atom);
        }
        int bondCount = seli.getBondCount();
        for (int l = 0; l < bondCount; l++) {
            MolBond bnd = seli.getBond(l);
            bondindexforconversion[l] = clonemol.indexOf(bnd);
        }
    }

    private static void copyInfoToOriginal(
            MoleculeGraph mol, MoleculeGraph origmol, int[] atomindexforconversion,
            int[] bondindexforconversion, boolean[] swapbtab) {
        // Does nothing without a clone. 0D copies the low three flag bits to each caller atom and
        // calls incGrinvCCOnly; 2D copies the wedge bits to each caller bond found in the clone,
        // reversing the caller's bond first when swapbtab marks its clone counterpart; other
        // dimensions copy nothing.
        if ( mol == origmol ) {
            return;
        }
        
        final int dim = mol.getDim();
        if (dim == 0) {
            for (int j = origmol.getAtomCount() - 1; j >= 0; --j) {
                origmol.getAtom(j).setFlags(mol.getAtom(atomindexforconversion[j]).getFlags(), 7);
            }
            origmol.incGrinvCCOnly();
        } else if (dim == 2) {
            for (int k = origmol.getBondCount() - 1; k >= 0; --k) {
                if (bondindexforconversion[k] >= 0) {
                    MolBond bnd = origmol.getBond(k);
                    MolBond bnd1 = mol.getBond(bondindexforconversion[k]);
                    if (swapbtab != null && swapbtab[bondindexforconversion[k]]) {
                        bnd.swap();
                    }
                    bnd.setFlags(bnd1.getFlags(), BOND_EITHER);
                }
            }
        }
    }

    /**
     * Termination criteria for idx parities
     *
     * @return true in case of conformity of previously calculated and
     * original parities, false otherwise.
     */
    static boolean parityCheck(
            int lastest,
            int[] idxes,
            int[] grouppar, MoleculeGraph mol) {
        // Compares requested and current local parities of idxes[0] to idxes[lastest] inclusive,
        // with 3 counted as 0 on both sides; in 0D the values must match fully, otherwise the
        // ASYMMETRIC bit is ignored.
        for (int i = 0; i <= lastest; i++) {
            int pari1 = grouppar[idxes[i]];
            pari1 = pari1 == 3 ? 0 : pari1;
            int locparity = mol.getLocalParity(idxes[i]);
            locparity = locparity == 3 ?
                0 : locparity;
            if (mol.getDim() == 0 && (pari1 != locparity) || (pari1 & ~ASYMMETRIC) != (locparity & ~ASYMMETRIC)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Ranks the given ligands of an atom by building its digraph level by level.
     *
     * @param ligandidcs the ligand atom indexes to rank
     * @param centr The actual atom's index in the molecule
     * @param mol moleculeGraph
     * @return the CIP rank of the ligands, null if the digraph could not be built
     */
    private static int[]
        orderCIPConstitutional(
                int[] ligandidcs, int centr, MoleculeGraph mol,
                int[] hydrogenInfo) {
        // Builds the digraph one sphere per round, ranking by element weight. Branches already
        // ranked uniquely, or reaching identical atom sets, are no longer expanded. When no sphere
        // can be added, mass numbers break remaining ties and null is returned if ties remain;
        // rank 1 goes to the largest key.
        int[][] ctab = mol.getCtab();
        int level = 1;
        boolean finished = false;
        boolean checkineachlevel = true;
        BitSet dontgoidx = new BitSet(mol.getAtomCount());
        DiGraphElement digraphref = new DiGraphElement(
                mol.getAtom(centr), centr);
        do {
            checkineachlevel = generateDigraph(digraphref,
                    level,
                    centr,
                    -1,
                    mol,
                    ctab,
                    dontgoidx, null, null, centr,
                    hydrogenInfo, 0);
            if (!checkineachlevel) {
                // digraph could not be extended: the mass numbers rank the ligands left tied
                if (!compareMass(digraphref, level - 1)) {
                    return null;
                }
                break;
            }
            // After the first sphere, branches of neighbours outside ligandidcs are dropped, so
            // only the requested ligands compete.
            if (level == 1) {
                // keep only the branches of the given ligands
                removeBranch(digraphref, ligandidcs);
            }
            finished = compareLevel(digraphref, level, null, 2);
            if (!finished && level > 1) {
                resetAtomsAtAtoms(
                        digraphref, level, false, null, null);
            }
            ++level;
        } while (!finished);
        int[] ret = new int[ligandidcs.length];
        for (int i = 0; i < ligandidcs.length; i++) {
            ret[i] = digraphref.getBranch(
                    mol.getAtom(ligandidcs[i])).getOrder();
        }
        return ret;

    }

    private static void removeBranch(
            DiGraphElement digraphref, int[] ligandidcs) {
        // Keeps branches whose atom is in ligandidcs or that have no atom index, such as
        // duplicates and hydrogens, and removes nulls from the array.
        DiGraphElement[] branches = digraphref.getBranches();
        int branchCount = 0;
        if (branches != null) {
            int branchesLength = branches.length;
            for (int i = 0; i < branchesLength; i++) {
                if (branches[i] != null) {
                    int idx = branches[i].getIdx();
                    if (idx >= 0 && !ArrayTools.contains(ligandidcs, idx)) {
                        branches[i] = null;
                    } else {
                        branchCount++;
                    }
                }
            }
            int k = 0;
            DiGraphElement[] reducedbranches = new DiGraphElement[branchCount];
            for (DiGraphElement branch : branches) {
                if (branch != null) {
                    reducedbranches[k++] = branch;
                }
            }
            digraphref.setBranches(reducedbranches);
        }
    }


    /**
     * Creates Constitutional CIP numbers for the ligands of an allene-like
     * atom.
     *
     * @param ligandidcs ligand indexes to the molecule, negative for missing ligands
     * @param ligandidxes the chain end atoms of the ligands
     * @param mol the MoleculeGraph
     * @param centr the absolute index of the centrality atom.
     *
     */
    private static int[] orderCIPConstitutionalAL(
            int[] ligandidcs,
            int[] ligandidxes,
            MoleculeGraph mol, int centr,
            int[] hydrogenInfo) {
        // The four end ligands are installed directly as the first sphere, negative slots as
        // elements built from the integer 1; ligands and chain ends are marked visited so
        // expansion never walks back along the chain. Negative slots get rank 4, and the
        // mass-number result is not checked.
        int[][] ctab = mol.getCtab();
        int level = 1;
        boolean finished = false;
        boolean checkineachlevel = true;
        BitSet dontgoidx = new BitSet(mol.getAtomCount());
        DiGraphElement digraphref = new DiGraphElement(
                mol.getAtom(centr), centr);
        DiGraphElement[] sons = new DiGraphElement[ligandidcs.length];
        for (int i = 0; i < ligandidcs.length; i++) {
            //idxes are absolute, outside idx are -1
            int actidx = ligandidcs[i];
            if (actidx >= 0) {
                MolAtom atom = mol.getAtom(actidx);
                sons[i] = new DiGraphElement(atom, actidx, 0, 0, null);
                dontgoidx.set(actidx);
            } else {
                sons[i] = new DiGraphElement(1);
            }
            dontgoidx.set(ligandidxes[i]);
        }
        digraphref.setBranches(sons);

        finished = compareLevel(digraphref, level, ligandidxes, 2);
        ++level;
        if (!finished) {
            resetAtomsAtAtoms(
                    digraphref, level, false, null, null);
        }
        while (!finished) {
            checkineachlevel = recurseDigraphGeneration(digraphref,
                    level,
                    ligandidxes,
                    mol,
                    ctab,
                    dontgoidx, null, null, 0,
                    hydrogenInfo);
            if (!checkineachlevel) {
                compareMass(digraphref, level - 1);
                break;
            }
            finished = compareLevel(digraphref, level, null, 2);
            if (!finished && level > 1) {
                resetAtomsAtAtoms(
                        digraphref, level, false, null, null);
            }
            ++level;
        }
        int[] ret = new int[ligandidcs.length];
        for (int i = 0; i < ligandidcs.length; i++) {
            int actidx = ligandidcs[i];
            if (actidx >= 0) {
                ret[i] = digraphref.getBranch(mol.getAtom(actidx)).getOrder();
            } else {
                ret[i] = 4;
            }
        }
        return ret;
    }

    private static int[] orderCIPTopographical(
            int[] ligandidcs,
            int centr,
            MoleculeGraph mol,
            int[] ring,
            int[] orderinfo,
            boolean[] nonequal,
            int[] hydrogenInfo,
            int[] stereoInfo) {
        // maxlevel 3 sets SPHERIC and AUXINFO: every atom enters the digraph at most once, and
        // neighbouring parity-type-1 atoms without a usable descriptor get one from
        // generateAuxStereo. Here ring carries the chirality array and orderinfo the cis/trans
        // values.
        int maxlevel = 3;
        int[][] ctab = mol.getCtab();
        int level = 1;
        BitSet dontgoidx = new BitSet(mol.getAtomCount());
        BitSet dontgouphere = new BitSet(mol.getAtomCount());
        int[] ctabidx = ctab[centr];
        // Center neighbours outside ligandidcs are blocked in both sets so no branch grows through
        // them.
        for (int i = 0; i < ctabidx.length; i++) {
            if (!ArrayTools.contains(ligandidcs, ctabidx[i])) {
                dontgoidx.set(ctabidx[i]);
                dontgouphere.set(ctabidx[i]);
            }
        }
        DiGraphElement digraphref = new DiGraphElement(
                mol.getAtom(centr), centr);

        // Spheres are added until none can be added or an atom is reached twice; then mass numbers
        // and digraphTopoComparison break ties, and nonequal[0] reports whether rule 5 decided.
        for (; generateDigraph(
                    digraphref,
                    level,
                    centr,
                    -1,
                    mol,
                    ctab,
                    dontgoidx, dontgouphere, ring, orderinfo, centr,
                    hydrogenInfo, maxlevel,
                    stereoInfo); ++level) {
            compareLevel(digraphref, level, null, 2);
            if (level > 1) {
                resetAtomsAtAtoms(digraphref, level, true, dontgoidx, dontgouphere);
            }
            resetGraph(digraphref, level, mol);
        }
        compareMass(digraphref, level - 1);
        digraphTopoComparison(digraphref, level, nonequal);
        int[] ret = new int[ligandidcs.length];
        for (int i = 0; i < ligandidcs.length; i++) {
            ret[i] = digraphref.getBranch(mol.getAtom(ligandidcs[i])).getOrder();
        }
        return ret;
    }

    private static void resetGraph(
            DiGraphElement digraphref, int level, MoleculeGraph mol) {
        // Counts how often each atom index appears one sphere above the newest; for every element
        // reached along indexed paths whose atom appears more than once, the children's indexes
        // are cleared so they are not expanded.
        int[] idxcounter = new int[mol.getAtomCount()];
        setCountAtLevel(digraphref, idxcounter, level - 1);
        ArrayList<DiGraphElement> dgs = new ArrayList<>();
        addCommonElements(digraphref, idxcounter, dgs);
        for (DiGraphElement adg : dgs) {
            DiGraphElement[] branches = adg.getBranches();
            if (branches != null) {
                int x = branches.length;
                for (DiGraphElement branch : branches) {
                    if (branch != null) {
                        branch.setIdx(-1);
                    }
                }
            }
        }
    }

    private static void setCountAtLevel(
            DiGraphElement digraphref, int[] idxcounter, int level) {
        // Recursive count down the given depth; elements without an index do not count.
        DiGraphElement[] branches = digraphref.getBranches();
        if (branches != null) {
            for (DiGraphElement branche : branches) {
                if (branche != null) {
                    if (level == 1) {
                        int idx = branche.getIdx();
                        if (idx >= 0) {
                            idxcounter[idx]++;
                        }
                    } else {
                        setCountAtLevel(branche, idxcounter, level - 1);
                    }
                }
            }
        }
    }

    private static void addCommonElements(
            DiGraphElement digraphref, int[] idxcounter, ArrayList<DiGraphElement> dgs) {
        // Stops descending at the first element whose atom was counted more than once; elements
        // without an index are not followed.
        DiGraphElement[] branches = digraphref.getBranches();
        if (branches != null) {
            int d = branches.length;
            for (int i = 0; i < d; i++) {
                if (branches[i] != null) {
                    int idx = branches[i].getIdx();
                    if (idx >= 0) {
                        if (idxcounter[idx] > 1) {
                            dgs.add(branches[i]);
                        } else {
                            addCommonElements(branches[i], idxcounter, dgs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills data to the digraphelement instance
     *
     * @return true if the digraph was extended at the given level
     */
    private static boolean generateDigraph(
            DiGraphElement dge,
            int level,
            int currentidx,
            int parentidx,
            MoleculeGraph mol,
            int[][] ctab,
            BitSet dontgo,
            int[] ring,
            int[] rankring,
            int startidx,
            int[] hydrohs, int maxlevel) {
        // Forwards without a reached-atoms set and without stereoInfo, so no descriptors reach
        // children and revisits are not detected.
        return generateDigraph(dge, level, currentidx, parentidx,
                               mol, ctab, dontgo, null, ring, rankring,
                    startidx, hydrohs, maxlevel, null);
    }

    /**
     * Fills data to the digraphelement instance
     *
     * @return true if the digraph was extended at the given level and no atom
     *     was reached twice
     * @param dge
     * @param level
     * @param currentidx
     * @param parentidx
     * @param mol
     * @param ctab
     * @param dontgo bitset of visited atoms
     * @param dontgouphere bitset of reached atoms, may be null
     * @param ring stereo values of the atoms or null
     * @param rankring cross references of the atoms or null
     * @param startidx
     * @param hydrohs
     * @param max4
     * @param stereoInfo
     */
    private static boolean generateDigraph(
            DiGraphElement dge,
            int level,
            int currentidx,
            int parentidx,
            MoleculeGraph mol,
            int[][] ctab,
            BitSet dontgo,
            BitSet dontgouphere,
            int[] ring,
            int[] rankring,
            int startidx,
            int[] hydrohs,
            int max4,
            int[] stereoInfo) {
        // cycle (SPHERIC) keeps atoms in dontgo after returning, so each atom is expanded once
        // overall; without it dontgo holds only the current path from the root and is cleared on
        // the way back, giving a tree of simple paths.
        boolean cycle = (max4 & Parity.SPHERIC) != 0;
        boolean recursive = false;
        boolean revisited = false;
        int dgpointer = 0;
        dontgo.set(currentidx);
        if (dontgouphere != null) {
            dontgouphere.set(currentidx);
        }
        MolAtom currentparent = mol.getAtom(currentidx);
        int bondcount = currentparent.getBondCount();
        // At the target sphere the children of dge are created. Their count is the bonds minus the
        // parent, plus implicit hydrogens (low byte of hydrohs), plus duplicates for multiple
        // bonds outside spheric mode; a count of 0 means no extension.
        if (level == 1) {
            int counter = bondcount;
            if (parentidx != -1) {
                counter--;
            }
            counter += hydrohs[currentidx] & HMASK; 

            // duplicated atoms of multiple bonds
            if (!cycle && currentidx != startidx) {
                counter += numberOfImplicitAtoms(currentparent, mol.getAtom(parentidx), mol.getAtom(startidx));
            }

            if (counter == 0) {
                if(!cycle){dontgo.clear(currentidx);}
                return false;
            }
            DiGraphElement[] sons = new DiGraphElement[counter];
            int[] ligconn = ctab[currentidx];
            for (int i = 0; i < bondcount; i++) {
                int ligandidx = ligconn[i];
                MolAtom atom = mol.getAtom(ligandidx);
                if (ligandidx != parentidx) {
                    int trustedcnesssc = 0;
                    if (ring != null) {
                        trustedcnesssc = ring[ligandidx];
                    }
                    int crossref = 0;
                    
                    if ( rankring != null ) {
                        crossref = rankring[ligandidx];
                    }
                    // A neighbour not yet on the path becomes a real child with descriptor and
                    // cross reference; one already on the path becomes a duplicate with index -1,
                    // closing a ring without expanding it. Descriptors keep only bits 0x18 and
                    // only for atoms without CHIRALCENTER, and are 0 when stereoInfo is null.
                    if (!dontgo.get(ligandidx)) {
                        trustedcnesssc = stereoInfo != null && (stereoInfo[ligandidx] & CHIRALCENTER) == 0 ? trustedcnesssc & 0x18 : 0;
                        if(trustedcnesssc == 0 && (max4 & AUXINFO) != 0 && mol.getParityType(ligandidx) == 1){
                            trustedcnesssc = generateAuxStereo(
                                    ligandidx,
                                    atom,dge,
                                    startidx,
                                    ring, rankring, mol, hydrohs);
                        }
                        DiGraphElement dg = new DiGraphElement(
                                atom, ligandidx, trustedcnesssc, crossref,
                                dge);
                        sons[dgpointer++] = dg;
                        if (dontgouphere != null) {
                            // Reaching an atom already reached elsewhere sets revisited, which
                            // makes the call return false and ends the topographical sphere loop.
                            if (dontgouphere.get(ligandidx)) {
                                revisited = true;
                            }
                            dontgouphere.set(ligandidx);
                        }
                    } else {
                        DiGraphElement dg = new DiGraphElement(
                                atom, -1, trustedcnesssc,
                                crossref, true);
                        sons[dgpointer++] = dg;
                    }
                }
            }
            // Duplicates for multiple bonds: type 3 adds two, type 2 one, and all type-4 bonds
            // together add one element valued at the averaged atomic number times 10000. Example:
            // type-4 neighbours of atomic numbers 6 and 7 give 13 * 10000 / 2 = 65000.
            if (currentidx != startidx && !cycle) {
                int atom0 = 0;
                int c = 0;
                for (int i = 0; i < bondcount; i++) {
                    int nbidx = ligconn[i];
                    if (nbidx != startidx || nbidx != parentidx) {
                        MolAtom atom = mol.getAtom(nbidx);
                        int typ = currentparent.getBond(i).getType();
                        if (typ == 3) {
                            DiGraphElement dg = new DiGraphElement(
                                    atom, -1, true);
                            sons[dgpointer++] = dg;
                            DiGraphElement dg2 = new DiGraphElement(
                                    atom, -1, true);
                            sons[dgpointer++] = dg2;
                        } else if (typ == 2) {
                            DiGraphElement dg = new DiGraphElement(
                                    atom, -1, true);
                            sons[dgpointer++] = dg;
                        } else if (typ == 4) {
                            atom0 += atom.getAtno();
                            ++c;
                        }
                    }
                }
                // averaged element for the aromatic bonds
                if (atom0 != 0) {
                    sons[dgpointer++] = new DiGraphElement(atom0 * 10000 / c);
                }
            }
            // Each implicit hydrogen becomes an element built from 10000.
            if (hydrohs[currentidx] != 0) {
                for (int i = 0, z = hydrohs[currentidx] & HMASK; i < z; i++) {
                    DiGraphElement digraphonhydrogen =
                            new DiGraphElement(10000);
                    sons[dgpointer++] = digraphonhydrogen;
                }
            }
            dge.setBranches(sons);
            recursive = true;
        } else {
            // Below the target sphere, every indexed child is extended with one level less; the
            // result is true if any child was extended.
            DiGraphElement[] branches = dge.getBranches();
            
            int parent = dge.getIdx();
            if (branches != null) {
                for (int i = 0; i < branches.length; i++) {
                    DiGraphElement branch = branches[i];
                    int nextcurrent = branch.getIdx();
                    if (nextcurrent >= 0) {
                        recursive |= generateDigraph(
                                branch,
                                level - 1,
                                nextcurrent,
                                parent,
                                mol,
                                ctab,
                                dontgo,
                                dontgouphere,
                                ring,
                                rankring,
                                startidx,
                                hydrohs, max4, stereoInfo);
                    }
                }
            }
        }
        // Outside spheric mode the atom leaves the path again so other branches may pass through
        // it.
        if(!cycle){dontgo.clear(currentidx);}
        return recursive && !revisited;
    }

    private static int generateAuxStereo(
            int ligandidx,
            MolAtom atom,
            DiGraphElement dge,
            int startidx,
            int[] ring, int[] rankring, MoleculeGraph mol, int[] hydrohs) {
        // For a ligand with local parity 1 or 2, ranks that ligand's own neighbours with a digraph
        // of up to nine spheres rooted at it. In each branch other than the one back to the
        // current element's atom, occurrences of startidx are turned into phantoms. The value of
        // calculateChiralirtyFromOrder, without ring counts, becomes the descriptor; parity 0 or 3
        // or a cleared index give 0.
        int actuplet = mol.getLocalParity(ligandidx);
        if (actuplet == 0 || actuplet == 3) {
            return 0;
        }
        int[][] ctab = mol.getCtab();
        BitSet dontgoidx = new BitSet(mol.getAtomCount());
        DiGraphElement digraphref = new DiGraphElement(atom, ligandidx);
        for (int level = 1; level < 10 && generateDigraph(
                    digraphref, level, ligandidx, -1,
                    mol, ctab, dontgoidx, ring, rankring, ligandidx,
                    hydrohs, 0); level++) {
            DiGraphElement[] branches = digraphref.getBranches();
            int idx = dge.getIdx();
            if (idx < 0) {
                return 0;
            }
            for (int i = branches.length - 1; i >= 0; i--) {
                DiGraphElement branch = branches[i];
                if (idx != branch.getIdx()) {
                    replaceIdxWithPhantom(branch, startidx);
                }
            }
            compareLevel(digraphref, level, null, 2);
            if (level > 1) {
                resetAtomsAtAtoms(
                        digraphref, level, false, null, null);
            }
        }
        compareMass(digraphref, Integer.MAX_VALUE);
        int[] ligandidcs = ctab[ligandidx];
        int[] ret = new int[ligandidcs.length];
        for (int i = 0; i < ligandidcs.length; i++) {
            ret[i] = digraphref.getBranch(mol.getAtom(ligandidcs[i])).getOrder();
        }
        return calculateChiralirtyFromOrder(
                ret, mol.getDim(), mol, ligandidx, ligandidcs, null, false);
    }

    /**
     * Turns the elements of the given atom index into phantom elements.
     */
    private static void replaceIdxWithPhantom(
            DiGraphElement branch, int startidx) {
        // Walks the subtree and turns each element whose index is startidx into a phantom, not
        // descending below it.
        if (branch == null) {
            return;
        }
        if (branch.getIdx() == startidx) {
            branch.setToPhantom();
        } else {
            DiGraphElement[] branches1 = branch.getBranches();
            if (branches1 == null) {
                return;
            }
            int len = branches1.length;
            for (int c = len - 1; c >= 0; c--) {
                replaceIdxWithPhantom(branches1[c], startidx);
            }
        }
    }

    /**
     * Generates digraphelement on its base caller <code>DiGraphElement</code>
     * object.
     */
    private static boolean recurseDigraphGeneration(
            DiGraphElement digraphref,
            int level,
            int[] equalligandidx,
            MoleculeGraph mol,
            int[][] ctab,
            BitSet dontgo,
            int[] ring, int[] rankring, int maxlevel, int[] hydrohs) {
        // Extends each indexed first-sphere branch by one sphere, passing that branch's chain end
        // from equalligandidx as parent so the walk does not return into the chain, and the root
        // index as startidx.
        boolean recursive = false;
        DiGraphElement[] branches = digraphref.getBranches();
        int nextcurrent = -1;
        if (branches != null) {
            int q = branches.length;
            for (int i = 0; i < q; i++) {
                DiGraphElement branch = branches[i];
                nextcurrent = branch.getIdx();
                if (nextcurrent >= 0) {
                    recursive |= generateDigraph(
                            branch,
                            level - 1,
                            nextcurrent,
                            equalligandidx[i],
                            mol,
                            ctab,
                            dontgo, ring, rankring,
                            digraphref.getIdx(),
                            hydrohs, maxlevel);
                }
            }
        }
        return recursive;
    }



    private static boolean digraphTopoComparison(
            DiGraphElement digraphref,
            int level,
            boolean[] nonequal) {
        // Tries three rules in turn and stops at the first that tells the ligands apart: spheres
        // ranked with EZINFO bits (rule 3), like/unlike descriptor pairs (rule 4), then descriptor
        // values in RS mode (rule 5), which also sets nonequal[0].
        for (int i = 3; i < 6; i++) {
            boolean decided = false;
            if (i == 3) {
                int j = 1;
                while (!decided && j < level) {
                    decided = compareLevel(
                            digraphref, j, null, 1);
                    ++j;
                }
                if (decided) {
                    return true;
                }
            } else {
                boolean bInitable = compareDigraphBranches(i,
                        digraphref,
                        level, nonequal);
                if (bInitable) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean compareDigraphBranches(
            int jumplevels,
            DiGraphElement digraphref,
            int level,
            boolean[] nonequal) {
        // decided means not yet distinguished here: spheres 1 up to level - 1 are tried, sphere 1
        // always, and true is returned as soon as one tells the ligands apart.
        boolean decided = false;
        int i = 1;
        do {
            decided = !compareUntilLevel(
                     jumplevels, digraphref, i, nonequal);
            ++i;
        } while (decided && i < level);
        return !decided;
    }

    /**
     * @return true if the ligands are distinguished by the given rule
     *         up to the given level
     */
    private static boolean compareUntilLevel(
            int jumplevels, DiGraphElement digraphref, int level,
            boolean[] nonequal) {
        // Values other than 4 and 5 distinguish nothing.
        if (jumplevels == 4) {
            return compareRule4(digraphref, level);
        } else if (jumplevels == 5) {
            boolean cncentrality = compareRule5(digraphref, level);
            if (cncentrality) {
                nonequal[0] = true;
            }
            return cncentrality;
        }
        return false;
    }

    /**
     * Ranks the branches by comparing like and unlike stereo descriptor pairs.
     * @return true if allDifferentIn(grouppar)
     */
    private static boolean compareRule4(
            DiGraphElement digraphref, int level) {
        // Each branch starts at 1000 * (4 - order), so order 1 gives 3000 and order 4 gives 0 and
        // is skipped. For each shallower sphere i, an index odometer over descendants compares the
        // descriptor at full depth with the one at sphere i along the same path and adds 2 for
        // like, 1 for unlike; branches are then re-sorted and re-ranked, true once all ranks
        // differ.
        int[] idxes = new int[level];
        DiGraphElement[] branches = digraphref.getBranches();
        int x = branches.length;
        int[] grouppar = new int[x];
        for (int i = 0; i < x; i++) {
            grouppar[i] = 10 * (100 * (4 - branches[i].getOrder()));
        }
        int[] counters = new int[4];
        for (int i = 1; i < level; i++) {
            int deepest;
            do {
                counters[2] = Integer.MIN_VALUE;
                for (int j = 0; j < x; j++) {
                    idxes[0] = j;
                    if (grouppar[j] > 0) {
                        counters[0] = level;
                        counters[1] = i;
                        int like = isLike(digraphref, idxes, counters);
                        if (like >= 0) {
                            grouppar[j] += like;
                        }
                    }
                }
                // counters[2] is the deepest sphere where a path ran out; advancing the index at
                // that depth and zeroing deeper positions moves the odometer, which stops when
                // only the top position is left.
                deepest = counters[2];
                if (deepest > 1) {
                    ++idxes[deepest - 1];
                }
                for (int k = deepest; k < level; k++) {
                    idxes[k] = 0;
                }
            } while (deepest > 1);
            ArrayTools.sortDescending(grouppar, branches);
            replaceNumbers(grouppar);
            for (int k = 0; k < branches.length; k++) {
                branches[k].setOrder(grouppar[k]);
                grouppar[k] = 10 * (100 * (4 - branches[k].getOrder()));
            }
            digraphref.setBranches(branches);
            boolean disctinct = allDifferentIn(grouppar);
            if (disctinct) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ranks the branches using the stereo descriptors.
     *
     * @return true if allDifferentIn(grouppar)
     */
    private static boolean compareRule5(
            DiGraphElement digraphref, int level) {
        // RS mode adds descriptor bits 0x18 to each key.
        boolean strongparity =
                compareLevel(digraphref, level, null, 3);
        return strongparity;
    }

    /**
     *
     * @param digraphref the actual digraphelement
     * @param idxes for gettopologyatlevel() access
     * @param counter level, compared level and deepest reached level
     * @return -1 in case of illegal comparation<br>
     *         0 if one of them has no descriptor<br>
     *         1 in case of nonlike<br>
     *         2 in case of like
     */
    private static int isLike(
            DiGraphElement digraphref, int[] idxes, int[] counter) {
        // counter[2] records the deepest sphere where the path ended, from a negative result, or
        // level when the path exists.
        int level = counter[0];
        int idx = counter[1];
        int atomi = getTopologyAtLevel(digraphref, idxes, level, 0);
        int atomj = getTopologyAtLevel(digraphref, idxes, idx, 0);
        if (atomi < 0) {
            counter[2] = -atomi > counter[2] ? -atomi : counter[2];
        } else {
            counter[2] = level;
        }
        return atomi < 0 || atomj < 0 ? -1 //illegal idx
                : atomi > 0 && atomj > 0 ? (atomi == atomj ? LIKE : UNLIKE) : 0;
    }

    private static int getTopologyAtLevel(
            DiGraphElement digraphref, int[] idxes, int level, int currentlevel) {
        // Follows idxes from the root; returns descriptor bits 0x18 at the target sphere, or minus
        // the depth where the path leaves the tree.
        DiGraphElement[] branches = digraphref.getBranches();
        if (branches == null) {
            return -currentlevel;
        } else if (idxes[currentlevel] > branches.length - 1) {
            return -currentlevel;
        } else {
            if (level == 1) {
                return branches[idxes[currentlevel]].getTopology() & 0x18;
            } else {
                int ret = getTopologyAtLevel(
                        branches[idxes[currentlevel]], idxes, level - 1,
                        currentlevel + 1);
                if (ret < 0 && idxes[currentlevel] > branches.length - 1) {
                    return -currentlevel;
                } else {
                    return ret;
                }
            }
        }
    }

    private static boolean compareLevel(
            DiGraphElement digraphref, int level, int[] atomidxes, int jumplevels) {
        DiGraphElement[] branches = digraphref.getBranches();
        int x = 0;
        if (branches == null) {
            return true;
        } else {
            x = branches.length;
        }
        // Sphere 1: each branch gets a key (weight in WEIGHT mode, else (4 - order) * 256, plus
        // topology bits for EZINFO or RS); branches are sorted by descending key, atomidxes
        // carried along when given, and keys become ranks, 1 for the largest.
        if (level == 1) {
            int[] grouppar = new int[x];
            for (int i = 0; i < x; i++) {
                if (jumplevels != WEIGHT) {
                    grouppar[i] = (4 - branches[i].getOrder()) * 256;
                } else {
                    grouppar[i] = branches[i].getWeight();
                }
                if (jumplevels == EZINFO) {
                    grouppar[i] += branches[i].getTopology() & 0x1c0;
                } else if (jumplevels == RS) {
                    grouppar[i] += branches[i].getTopology() & 0x18;
                }
            }
            if (atomidxes == null) {
                ArrayTools.sortDescending(grouppar, branches);
            } else {
                ArrayTools.sortDescending(grouppar, atomidxes, branches);
            }
            replaceNumbers(grouppar);
            for (int i = 0; i < x; i++) {
                branches[i].setOrder(grouppar[i]);
            }
            return allDifferentIn(grouppar);
        }
        // Deeper spheres: every subtree is ranked at level - 1 first, then branches are compared
        // element by element along their ranked descendants. multiples[i] is the position path of
        // branch i, and getWeight gives the key there or minus the depth where the path ran out.
        for (DiGraphElement branche : branches) {
            compareLevel(branche, level - 1, null, jumplevels);
        }
        boolean proceed = true;
        boolean decided = false;
        int[] actualidxes = new int[x];
        int[][] multiples = new int[actualidxes.length][];
        for (int i = 0; i < multiples.length; i++) {
            multiples[i] = new int[level - 1];
        }
        do {
            for (int i = 0; i < x; i++) {
                actualidxes[i] = getWeight(branches[i], multiples[i], level - 1,
                        jumplevels);
            }
            // All paths exhausted at full depth end the loop; paths exhausted at a shallower depth
            // advance that position and reset deeper ones; otherwise position 0 advances. order
            // folds each round into the ranks until they differ.
            if (allEqual(-(level - 1), actualidxes)) {
                proceed = false;
            } else if (allNegative(actualidxes)) {
                int negmax = getNegMax(actualidxes);
                int trim = -negmax;
                if (trim < level - 1) {
                    for (int i = 0; i < multiples.length; i++) {
                        if (actualidxes[i] == negmax) {
                            multiples[i][trim]++;
                            for (int k = 0; k < trim; k++) {
                                multiples[i][k] = 0;
                            }
                        }
                    }
                } else {
                    proceed = false;
                }
            } else {
                for (int i = 0; i < multiples.length; i++) {
                    if (actualidxes[i] >= 0) {
                        multiples[i][0]++;
                    }
                }
            }
            decided = order(actualidxes, branches, multiples);
        } while (proceed && !decided);
        return decided;
    }

    /**
     * Ranks the branches again through the given levels with the mass numbers, which order only
     * the branches that the atomic numbers leave tied in all spheres (rule 2 after rule 1).
     *
     * @param levels the levels ranked by atomic number; no more than the spheres built are ranked
     * @return true if allDifferentIn the ranks
     */
    private static boolean compareMass(DiGraphElement digraphref, int levels) {
        boolean finished = false;
        // addMassNumbers' result caps the spheres ranked; ranking stops at the first sphere where
        // all ranks differ.
        levels = Math.min(levels, digraphref.addMassNumbers());
        for (int level = 1; level <= levels && !finished; level++) {
            finished = compareLevel(digraphref, level, null, WEIGHT);
        }
        return finished;
    }

    private static int getWeight(
            DiGraphElement digraphref,
            int[] dpathidx,
            int level,
            int jumplevels) {
        // Mirrors getTopologyAtLevel for keys: follows dpathidx and returns the key at the target
        // depth, or minus the depth where the path leaves the tree.
        DiGraphElement[] branches = digraphref.getBranches();
        if (branches == null) {
            return -level;
        } else if (dpathidx[level - 1] > branches.length - 1) {
            return -level;
        } else {
            if (level == 1) {
                int grouppar = 0;
                if (jumplevels != WEIGHT) {
                    grouppar = (4 - branches[dpathidx[level - 1]].getOrder()) * 256;
                } else {
                    grouppar = branches[dpathidx[level - 1]].getWeight();
                }
                if (jumplevels == EZINFO) {
                    grouppar += branches[dpathidx[level - 1]].getTopology() & 0x1c0;
                } else if (jumplevels == RS) {
                    grouppar += branches[dpathidx[level - 1]].getTopology() & 0x18;
                }
                return grouppar;
            } else {
                int ret = getWeight(branches[dpathidx[level - 1]], dpathidx,
                        level - 1, jumplevels);
                if (ret < 0 && dpathidx[level - 1] > branches.length - 1) {
                    return -level;
                } else {
                    return ret;
                }
            }
        }
    }

    /**
     * end step of the compare
     *
     * @return true if compare is totally finished false otherwise
     */
    private static boolean order(
            int[] grouppar,
            DiGraphElement[] branches,
            int[][] multiples) {
        int len = grouppar.length;
        // Existing ranks dominate: key = max(value, 0) + (5 - order) * (max + 5). Example: values
        // [300, 200] with orders [1, 1] give 1520 and 1420, ranks 1 and 2; values [200, 300] with
        // orders [1, 2] give 1420 and 1215, so a larger value cannot overtake a better rank. An
        // all-negative round changes nothing.
        if (allNegative(grouppar)) {
            return false;
        }
        int diff = 5;
        int overflow3bits = getMax(grouppar) + diff;
        for (int i = 0; i < len; i++) {
            if (grouppar[i] < 0) {
                grouppar[i] = 0;
            }
            grouppar[i] += (diff - branches[i].getOrder()) * overflow3bits;
        }
        ArrayTools.sortDescending(grouppar, branches, multiples);
        replaceNumbers(grouppar);
        for (int i = 0; i < len; i++) {
            branches[i].setOrder(grouppar[i]);
        }
        return allDifferentIn(grouppar);
    }

    /**
     * Clears the indexes of the branches that have a unique order, and, if
     * reachback is false, of the branch pairs that reach the same atoms at the
     * given level.
     * @param dontgo visited atoms to update, may be null
     * @param dontgouphere reached atoms to update together with dontgo
     */
    private static void resetAtomsAtAtoms(
            DiGraphElement digraphref,
            int level, boolean reachback,
            BitSet dontgo, BitSet dontgouphere) {
        // Branches are in rank order, so equal ranks are adjacent; a branch with a rank of its own
        // has its subtree's indexes cleared, with dontgo and dontgouphere updated, so it is not
        // expanded again. Without reachback, two branches whose atom sets at the deepest sphere
        // are equal and nonempty also lose their indexes.
        DiGraphElement[] branches = digraphref.getBranches();
        int x = branches == null ? 0 : branches.length;
        if (x == 0) {
            return;
        }
        for (int i = 0; i < x; i++) {
            DiGraphElement act = branches[i];
            int thisorder = act.getOrder();
            boolean localminima = true;
            int mindist = 0;
            for (int j = i + 1; j < x && branches[j].getOrder() == thisorder; j++) {
                mindist++;
                localminima = false;
            }
            if (localminima) {
                removeIdxes(act, dontgo, dontgouphere);
            } else {
                i += mindist;
            }
        }
        if (!reachback) {
            BitSet[] bottoms = new BitSet[x];
            for (int i = 0; i < x; i++) {
                bottoms[i] = getBottomIdxSet(branches[i], level);
            }
            for (int i = 0; i < bottoms.length; i++) {
                BitSet bs = bottoms[i];
                if (bs != null && bs.cardinality() > 0) {
                    for (int b = i + 1; b < bottoms.length; b++) {
                        if (bs.equals(bottoms[b])) {
                            removeIdxes(branches[i], null, null);
                            removeIdxes(branches[b], null, null);
                        }
                    }
                }
            }
        }
    }

    private static void removeIdxes(
            DiGraphElement act, BitSet dontgo, BitSet dontgouphere) {
        // Clears indexes bottom-up; dontgouphere must be given whenever dontgo is, since both are
        // cleared together.
        DiGraphElement[] branches = act.getBranches();
        int length = branches == null ? -1 : branches.length;
        for (int i = 0; i < length; i++) {
            DiGraphElement branche = branches[i];
            removeIdxes(branche, dontgo, dontgouphere);
        }
        if (dontgo != null) {
            int idx = act.getIdx();
            if (idx >= 0) {
                dontgo.clear(idx);
                dontgouphere.clear(idx);
            }
        }
        act.setIdx(-1);
    }

    private static BitSet getBottomIdxSet(DiGraphElement act, int level) {
        // Collects the atom indexes at the sphere just above level below act, ignoring elements
        // without an index.
        BitSet bs = new BitSet();
        setAtomIdxAtLevel(bs, act, level - 1);
        return bs;
    }

    private static void setAtomIdxAtLevel(
            BitSet bs, DiGraphElement act, int level) {
        DiGraphElement[] branches = act.getBranches();
        if (branches == null) {
            return;
        }
        int len = branches.length;
        int idx;
        if (level == 1) {
            for (int i = 0; i < len; i++) {
                DiGraphElement branch = branches[i];
                if (branch != null && (idx = branch.getIdx()) >= 0) {
                    bs.set(idx);
                }
            }
        } else {
            for (int i = 0; i < len; i++) {
                DiGraphElement branch = branches[i];
                if (branch != null) {
                    setAtomIdxAtLevel(bs, branch, level - 1);
                }
            }
        }
    }

    private static int numberOfImplicitAtoms(
            MolAtom centr, MolAtom parent, MolAtom origin) {
        // Adds type - 1 for bond types 1 to 3 and one for the first type-4 bond; a neighbour is
        // skipped only when it is both parent and origin. Example: one type-2 and one type-3 bond
        // give 1 + 2 = 3.
        int implicits = 0;
        boolean firsttime = true;
        for (int i = 0; i < centr.getBondCount(); i++) {
            MolAtom neighbour = centr.getLigand(i);
            MolBond bond = centr.getBond(i);
            int btype = 0;
            if (neighbour == parent && neighbour == origin) {
                continue;
            }
            btype = bond.getType();
            implicits += btype > 0 && btype < 4 ? btype - 1 : 0;
            if (btype == 4 && firsttime) {
                ++implicits;
                firsttime = false;
            }
        }
        return implicits;
    }

    /**
     * The replaced integers increase in value and does not skip numbers.
     *
     * @param grouppar
     */
    private static void replaceNumbers(int[] grouppar) {
        // Tied values share the rank of their first sorted position. Example: [5, 9, 5, 2] becomes
        // [2, 1, 2, 4]. Adding the length first keeps non-negative inputs above every rank already
        // written, so a rewritten entry is never matched again.
        int max = grouppar.length;
        int[] possiblebranches = new int[max];
        for (int i = 0; i < possiblebranches.length; i++) {
            int a = grouppar[i] + max;
            grouppar[i] = a;
            possiblebranches[i] = a;
        }
        ArrayTools.sortDescending(possiblebranches);
        int temp = -1;
        for (int k = 0; k < possiblebranches.length; k++) {
            int poss = possiblebranches[k];
            if (temp != poss) {
                for (int i = 0; i < grouppar.length; i++) {
                    if (grouppar[i] == poss) {
                        grouppar[i] = k + 1;
                    }
                }
            }
            temp = poss;
        }
    }

    /**
     * Checks whether all values of the array are different.
     * A null array gives false.
     */
    private static boolean allDifferentIn(int[] grouppar) {
        // Arrays with zero or one entry count as all different.
        if (grouppar == null) {
            return false;
        }
        if (grouppar.length <= 1) {
            return true;
        }
        Set<Integer> unique = new HashSet<>();
        for (int i = 0; i < grouppar.length; i++) {
            unique.add(grouppar[i]);
        }
        boolean allDifferent = grouppar.length == unique.size() ? true : false;
        return allDifferent;
    }

    private static int getNegMax(int[] idx) {
        // The largest negative value, the one closest to zero, or Integer.MIN_VALUE when none is
        // negative.
        int ret = Integer.MIN_VALUE;
        for (int i = 0; i < idx.length; i++) {
            if (idx[i] < 0) {
                ret = idx[i] > ret ? idx[i] : ret;
            }
        }
        return ret;
    }

    private static int getMax(int[] idx) {
        int ret = Integer.MIN_VALUE;
        for (int i = 0; i < idx.length; i++) {
            ret = idx[i] > ret ? idx[i] : ret;
        }
        return ret;
    }

    private static boolean allNegative(int[] idx) {
        // An empty array counts as all negative.
        for (int i = 0; i < idx.length; i++) {
            if (idx[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean allEqual(int id, int[] idxes) {
        for (int i = 0; i < idxes.length; i++) {
            if (idxes[i] != id) {
                return false;
            }
        }
        return true;
    }

    private static int minimumOf(int[] values) {
        // Index of the smallest value, or -3 when some value equals the minimum seen so far.
        int min = Integer.MAX_VALUE;
        int ret = -1;
        boolean identicalmin = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == min) {
                identicalmin = true;
            } else if (values[i] < min) {
                ret = i;
                min = values[i];
            }
        }
        return identicalmin ? -3 : ret;
    }

    private static void change(int[] idx, int a, int b) {
        // Swaps two entries; an index beyond the end leaves the array unchanged.
        int len = idx.length;
        if (a > len - 1 || b > len - 1) {
            return;
        }
        int t1 = idx[a];
        int t2 = idx[b];
        idx[a] = t2;
        idx[b] = t1;
    }

    private static void putToTheBottom(int[] idx, int number) {
        // Moves one entry to the end and shifts the later ones forward. Example: [a, b, c, d] with
        // number 1 becomes [a, c, d, b].
        int len = idx.length;
        int[] temp = new int[len];
        temp[len - 1] = idx[number];
        System.arraycopy(idx, 0, temp, 0, number);
        System.arraycopy(idx, number + 1, temp, number, len - number - 1);
        System.arraycopy(temp, 0, idx, 0, len);
    }


    /**
     * Hydrogen and explicit hydrogen info for all atoms.
     * @param hydrogenInfo array-size must be at least <code>mol.getAtomCount()</code>
     * @param molGraph
     */
    private static void fillHydrogenInfo(int[] hydrogenInfo, MoleculeGraph molGraph) {
        // Hydrogen entries are overwritten, other entries are ORed, so the array must start from
        // zeros or from the same counts.
        int atomCount = molGraph.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom actualatom = molGraph.getAtom(i);
            if (isHydrogen(actualatom)) {
                hydrogenInfo[i] = ISHYDROGEN;
            } else {
                hydrogenInfo[i] |= getExplicitHcount(actualatom) << EXPLICITHOFFSET;
                hydrogenInfo[i] |= actualatom.getImplicitHcount();
            }
        }
    }

    private static int getExplicitHcount(MolAtom actualatom) {
        int ret = 0;
        int ctabLength = actualatom.getBondCount();
        for (int i = 0; i < ctabLength; i++) {
            MolAtom ligand = actualatom.getLigand(i);
            ret += isHydrogen(ligand) ? 1 : 0;
        }
        return ret;
    }

    private static boolean isHydrogen(MolAtom actualatom) {
        // A hydrogen with a mass number set counts as an ordinary ligand.
        return actualatom.getAtno() == 1 && actualatom.getMassno() == 0;
    }

    private static boolean isSulfoxideType(MolAtom atom) {
        // Any parity-conform atom other than atomic number 7; decides whether an absent fourth
        // ligand is ordered LP_ORDER.
        return atom.getAtno() != 7 && TopologyUtil.isParityConform(atom);
    }

    private static boolean allValueEquals(int[] values, int b) {
        int len = values.length;
        for (int i = 0; i < len; i++) {
            if (values[i] != b) {
                return false;
            }
        }
        return true;
    }

    private static boolean allEquals(int[] array, int howmuchSigni) {
        // Compares only the first howmuchSigni entries with array[0]; for 0 or 1 it returns true,
        // but array[0] is read in every case.
        int first = array[0];
        for (int i = 1; i < howmuchSigni; i++) {
            if (first != array[i]) {
                return false;
            }
        }
        return true;
    }

    private static void correctCanhaveparity(int[] stereoInfo, int[] parities) {
        // Sets the tetrahedral type bit for every atom with a nonzero requested parity; mismatched
        // lengths or a null stereoInfo leave it unchanged.
        if (stereoInfo == null || stereoInfo.length != parities.length) {
            return;
        }
        for (int i = parities.length - 1; i >= 0; i--) {
            if (parities[i] != 0) {
                stereoInfo[i] |= 1;
            }
        }
    }

    private static int[] getBondFlags(MoleculeGraph mol) {
        // Only the wedge bits are saved, which is all restoreWedges writes back.
        int[] ret = new int[mol.getBondCount()];
        int nrOfBonds = mol.getBondCount();
        for (int i = 0; i < nrOfBonds; i++) {
            ret[i] = mol.getBond(i).getFlags() & BOND_EITHER;
        }
        return ret;
    }

    private static void restoreWedges(
            MoleculeGraph mol, int[] bondflagsorg, boolean[] swapbtab) {
        // Undoes the reversals recorded in swapbtab first, then writes back the saved wedge bits;
        // other bond flags stay as they are.
        int arrayl = bondflagsorg.length;
        for (int i = 0; i < arrayl; i++) {
            MolBond bond = mol.getBond(i);
            if (swapbtab[i]) {
                bond.swap();
            }
            bond.setFlags(bondflagsorg[i], BOND_EITHER);
        }
    }

    public static boolean convertFischerProjection(MoleculeGraph mol) {
        // Only 2D. For each atom of atomic number 6 that is a chiral center without wedges and has
        // four ligands, looks for a cross: one ligand pair at equal y and the other at equal x,
        // within 0.077. The bond to the lower-numbered ligand of the equal-y pair becomes an up
        // wedge starting at the center.
        if (mol.getDim() != 2) {
            return false;
        }
        double eps = 0.077;
        boolean changed = false;
        Parity parity = new Parity();
        parity.setMolecule(mol);
        // Works on parity.mol, the possibly expanded graph, whose stereoInfo and ctab share its
        // indexes.
        mol = parity.mol;
        int[] stereoInfo = parity.stereoInfo;
        int[][] ctab = parity.ctab;
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            int[] atomctab = ctab[i];
            if (atom.getAtno() != 6) {
                continue;
            }
            if ((stereoInfo[i] & CHIRALCENTER) > 0 && (stereoInfo[i] & HASWEDGE) == 0) {
                if (atomctab.length != 4) {
                    continue;
                }
                MolAtom ligand0 = atom.getLigand(0);
                MolAtom ligand1 = atom.getLigand(1);
                MolAtom ligand2 = atom.getLigand(2);
                MolAtom ligand3 = atom.getLigand(3);
                double ligand0x = ligand0.getX();
                double ligand0y = ligand0.getY();
                double ligand1x = ligand1.getX();
                double ligand1y = ligand1.getY();
                double ligand2x = ligand2.getX();
                double ligand2y = ligand2.getY();
                double ligand3x = ligand3.getX();
                double ligand3y = ligand3.getY();
                MolBond bond = null;
                if (Math.abs(ligand0y - ligand1y) < eps && Math.abs(ligand2x - ligand3x) < eps) {
                    bond = atom.getBond(0);
                } else if (Math.abs(ligand0y - ligand2y) < eps && Math.abs(ligand1x - ligand3x) < eps) {
                    bond = atom.getBond(0);
                } else if (Math.abs(ligand0y - ligand3y) < eps && Math.abs(ligand1x - ligand2x) < eps) {
                    bond = atom.getBond(0);
                } else if (Math.abs(ligand1y - ligand2y) < eps && Math.abs(ligand0x - ligand3x) < eps) {
                    bond = atom.getBond(1);
                } else if (Math.abs(ligand1y - ligand3y) < eps && Math.abs(ligand0x - ligand2x) < eps) {
                    bond = atom.getBond(1);
                } else if (Math.abs(ligand2y - ligand3y) < eps && Math.abs(ligand0x - ligand1x) < eps) {
                    bond = atom.getBond(2);
                }
                if (bond != null) {
                    if (atom != bond.getAtom1()) {
                        bond.swap();
                    }
                    bond.setFlags(BOND_UP, BOND_EITHER);
                    changed = true;
                }
            }
        }
        return changed;
    }

    static private boolean hasWedge(MolAtom atom) {
        // Only up or down bonds starting at the atom count; wavy bonds do not.
        int n = atom.getBondCount();
        for (int i = 0; i < n; i++) {
            MolBond b = atom.getBond(i);
            int flag = b.getFlags() & BOND_EITHER;
            if ((flag == BOND_UP || flag == BOND_DOWN) && b.getAtom1() == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a wavy bond on the given atom if it is a 2D atom with parity.
     * @param chiralAtom the atom to put the wavy bond on
     * @return true if a wavy bond was set
     */
    public static boolean setWigglyBondOnChiralCenter(final MolAtom chiralAtom) {
        // Needs a 2D parent and a nonzero parity for the atom. In only-first-atom mode existing
        // wedges starting at the atom are removed first. A bond is chosen by the same priority as
        // wedge placement, set to wavy and reversed if needed so the atom is its first atom; false
        // when no bond qualifies.
        MoleculeGraph dummy = chiralAtom.getParent();
        boolean operated = false;
        if (dummy.getDim() == 2 && dummy.getParity(dummy.indexOf(chiralAtom)) != 0) {
            if (dummy.isOnlyFirstAtomInStereoCalculation()) {
                deleteWedgesFromAtom(chiralAtom);
            }
            int atomCount = dummy.getAtomCount();
            boolean[] isRingBond = TopologyUtil.calculateRingMembershipsForBonds(dummy);
            int[] atomInSmallestRing = TopologyUtil.calculateSmallestRingSizesForAtoms(dummy);
            int[] ringCount = TopologyUtil.calculateRingCountsForAtoms(dummy);
            int[] ptype = new int[atomCount];
            int[] plocal = new int[atomCount];
            for (int i = 0; i < plocal.length; i++) {
                ptype[i] = dummy.getParityType(i);
                plocal[i] = dummy.getLocalParity(i);
            }
            boolean[] bridgeatoms = setBridgeAtoms(plocal, dummy);
            int firstidx = dummy.indexOf(chiralAtom);
            MolBond stereoBond = WedgeCleaner.locateBondAccordingToPriority(chiralAtom.getParent(), null, chiralAtom,
                ptype,
                isRingBond, bridgeatoms, atomInSmallestRing);
            if (stereoBond != null) {
                stereoBond.setFlags(BOND_EITHER, BOND_EITHER);
                if (stereoBond.getAtom1() != chiralAtom) {
                    stereoBond.swap();
                }
            }
            operated = stereoBond != null;
        }
        return operated;
    }

}
