/*
 * Finds aromatic rings in a molecule graph and rewrites their bond types, using one of several
 * electron-counting models chosen by an integer mode. setMol must be called first to supply the
 * graph. aromatize then dispatches on the mode. The general and ambiguous modes score each SSSR
 * ring with isDaylightAromatic, sharing a per-atom donor cache, and then test unions of fused
 * candidate rings in generateRingSets. The substructure, basic and loose modes enumerate rings
 * with FindAllRings and test each ring's 4n+2 electron count, repeating until no further ring
 * turns aromatic. Coordinate bonds are dropped on a clone, and aromatic bond types are copied back
 * afterwards. The ring lists of the last run stay in fields for getRings.
 */
package beldetia.core.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Aromata
{
    /**
     * Returned by doubleBondNumberInRing when either ring bond of an atom carries the NONAROMATIC
     * property. It equals neither of the accepted counts 0 and 1, so each per-ring test that reads
     * it rejects the ring.
     */
    private static final int NONAROMATIC_MARKER = 10;
    
    /**
     * Bond property key. Any value under it makes sp2new classify the atom as aliphatic when the
     * bond joins two atoms of the tested ring set. doubleBondNumberInRing checks it on both ring
     * bonds of an atom.
     */
    public static final String NONAROMATIC = "NONAROMATIC";
    
    /**
     * Log messages are only built when both the level is enabled and the matching debug flag below
     * is set.
     */
    private static final Logger logger = Logger.getLogger(Aromata.class.getName());
    
    /**
     * Gates the fine and finer messages of the general (SSSR based) aromatization path.
     */
    private static boolean DEBUG_DAYLIGHT = true; 
    
    /**
     * Gates the messages of the basic, loose and substructure paths, including the per-atom
     * donation log in isCxnAromatic.
     */
    private static boolean DEBUG_CXN = false;
    
    /**
     * Gates the messages of the aromatic/aliphatic ring split.
     */
    private static boolean DEBUG_RINGDET = false;
    
    /**
     * Lone-pair donation indexed by atomic number, filled in the static block. Callers check the
     * index against 139 before each lookup, so query and special atom codes never read past the
     * end.
     */
    private static final int[] ELECTRONS = new int[139];
    
    /**
     * Bond type value of a plain aromatic bond, held in the low four bits of the bond flags. The &
     * 0xf masks throughout compare against it.
     */
    private static final int AROMBOND = 4;
        
    /**
     * Keeps the graph passed to setMol. It remains the target of transferInfo even after molGraph
     * has been swapped for a clone without coordinate bonds.
     */
    private MoleculeGraph originalMolGraph = null;
    
    /**
     * Working graph. When coordinate bonds are present, aromatize replaces it with the cleaned
     * clone. Later calls on the same instance then work on that clone until setMol is called
     * again.
     */
    private MoleculeGraph molGraph = null;    
    
    /**
     * Ring-count cap used by the named modes. A negative value disables the cap in
     * generateRingSets; a zero cap there stops the fused search before it starts.
     */
    private static int RINGNUMBERLIMIT = 10000;
    
    /**
     * When set, the basic and loose modes first turn any, double-or-aromatic and
     * single-or-aromatic ring bonds into aromatic bonds with replaceBonds, so that the ring tests
     * see them as aromatic.
     */
    private boolean replaceANYandOR_AROMATICbonds = true;
    
    /**
     * When set, bonds of rings judged ambiguous become query aromatic types. In the basic and
     * loose modes it also restores query types on aromatic rings whose query bonds were replaced.
     */
    private boolean setQueryAromaticBonds = true;
    
    /**
     * Working list reused across calls. The ring-enumerating modes clear it and
     * searchAromaticAliphaticRings replaces it with a new list.
     */
    private ArrayList<int[]> aromRing;
        
    private ArrayList<int[]> nonAromRing;
    
    /**
     * Published through getRings together with nonAromRingIdx. They are reset to null by setMol,
     * and the general mode assigns them only when aliphaticRings is requested.
     */
    private int[][] aromRingIdx = null;
    
    private int[][] nonAromRingIdx = null;
    
    /**
     * Type of every bond of the working graph, recorded at the start of aromatize and indexed by
     * bond index. resetToOriginal, setQueryAromaticBonds and resetChangedBonds read it to undo or
     * requery bonds.
     */
    private int[] originalBondType = null;
    
    /**
     * Holds the graph's getGrinvCC value after basicAromatize. setMol sets it and the general
     * counter to -1, while the MDL counter keeps its last value.
     */
    private long basicGrinvCC = 0;
    
    private long generalGrinvCC = 0;
    
    private long mdlGrinvCC = 0;
    
    public static final String DO_NOT_AROMATIZE = "DO_NOT_AROMATIZE";
    
    // CxN electrons dontesei tipusok
    public static final int DL_ALIPHATIC = -1;

    /**
     * The DL_ codes share one int with real electron counts (0 to 2), so they are negative.
     * setAromRing turns DL_AROMATIC and DL_AMBIGUOUS rings into aromatic or query aromatic bonds.
     */
    public static final int DL_AROMATIC = -2;

    /**
     * Ring whose electrons were countable but did not reach 4n+2. daylightAromatizationWithBitSet
     * keeps it as a candidate, because a fused union containing it may still be aromatic.
     */
    public static final int DL_UNKNOWN = -3;

    /**
     * Ring whose result depends on query features such as query atoms, query bonds or differing
     * repeating units. Its bonds become query aromatic when query bonds are enabled.
     */
    public static final int DL_AMBIGUOUS = -4;

    /**
     * Zero marks both an empty donor-cache slot and the "no decision" result of checkSpecialCases.
     * A cached donation of 0 is therefore recomputed on each later lookup.
     */
    private static final int NOT_CALCULATED = 0;

    /**
     * Equals 2, so the default branch of isDaylightAromatic adds it directly as two electrons.
     * electronsWithoutDoubleBond also compares it with lone-pair table values.
     */
    private static final int ATOM_ADDING_2_ELECTRONS = 2;

    /**
     * Negative so that it cannot be mistaken for a count; isDaylightAromatic skips it and adds no
     * electrons.
     */
    private static final int ATOM_ADDING_0_ELECTRON = -4;
    
    /**
     * Query atom with aromaticity set to 1. It counts as one open slot (eDontofogyasztas), which
     * can make the ring ambiguous instead of non-aromatic.
     */
    private static final int QUERYAROMATOM = -5; 
    
    private static final int MARKUSH_AMBIGUOUS = -6;
    
    private static final int AMBIGUOUS_FIVEM_RA = -7;
    
    /**
     * Atom with two or more aromatic bonds that twoAromBondConnection found to give two electrons.
     * checkSpecialCases also writes it over an ambiguous nitrogen it resolves.
     */
    private static final int AROMATOM_ADDING_2_ELECTRONS = -8;
    
    private static final int AROMATOM_ADDING_0_ELECTRON = -9;
    
    /**
     * Nitrogen whose bonds leave its donation open. It adds one electron and one open slot.
     */
    private static final int AMBIGUOUS_N = -10;
    
    /**
     * Nitrogen with an aromatic bond and no double bond. It adds one electron, and
     * checkSpecialCases may promote it to two electrons when that completes the 4n+2 count.
     */
    private static final int AMBIGUOUS_N_WITH_AROMBOND = -11;
    
    /**
     * Atom-with-bond codes from sp2new. Aromatic bond gives one electron; single-or-aromatic gives
     * one open slot; double-or-aromatic gives one electron; single-or-double gives an open slot
     * and forces ambiguity; any-bond gives an open slot and blocks a definite aromatic result.
     */
    private static final int ATOM_W_AROMBOND = -12;
    
    private static final int ATOM_W_S_A_BOND = -13; 
    
    private static final int ATOM_W_D_A_BOND = -14;
    
    private static final int ATOM_W_S_D_BOND = -15;
    
    private static final int ATOM_W_ANYBOND = -16;
    
    /**
     * Written into slot 2 by hasDoubleBond when a double-or-aromatic bond is met while a Markush
     * property key is given. twoAromBondConnection passes it on unchanged.
     */
    private static final int AMBIGUOUS_BOND = -17;
    
    
    /**
     * Mode values for the dl argument of aromatize. Any other value skips aromatization and, when
     * aliphaticRings is set, only splits rings by the bonds that are already aromatic.
     */
    private static final int AROM_BASIC = 1;

    private static final int AROM_GENERAL = 2;

    private static final int AROM_LOOSE = 3; // MDL type
    
    private static final int AROM_SUBSTRUCTURE = 4;
    
    private static final int AROM_AMBIGUOUS = 5;        
    
    /**
     * Query bond type codes, stored in the same low four flag bits as the plain orders 1, 2 and 3.
     */
    private static final int DOUBLE_OR_AROMATIC = 7;
    
    private static final int SINGLE_OR_AROMATIC = 6;
    
    private static final int SINGLE_OR_DOUBLE = 5;
    
    private static final int ANYBOND = 0;
    
    /**
     * Value stored under a Markush property key on atoms whose aromaticity depends on query
     * features.
     */
    private static final Integer MARKER = 1;
    
    static
    {
        for (int i = 0; i < ELECTRONS.length; i++)
        {
        	ELECTRONS[i] = 0;
        }
        
        // N, O, P, S, Se and Te donate a lone pair
        ELECTRONS[7] = 2;
        ELECTRONS[8] = 2;
        ELECTRONS[15] = 2;
        ELECTRONS[16] = 2;
        ELECTRONS[34] = 2;
        ELECTRONS[52] = 2;
    }

    public Aromata(){ 
    	init(); 
    }
    
    /**
     * Despite the setter's name, only the basic and loose modes read this flag. It decides whether
     * query ring bonds are replaced by aromatic bonds before the ring tests.
     */
    public final void setAmbiguousGeneralAromatization(boolean ambiguous){
      replaceANYandOR_AROMATICbonds = ambiguous;
    }

    /**
     * Read by the general and ambiguous modes when marking ambiguous rings. In the basic and loose
     * modes it is used only after replaceBonds has changed some bond.
     */
    public final void setQueryAromatization(boolean query){
      setQueryAromaticBonds = query;
    }

    public final long getBasicGrinvCC(){ 
    	return basicGrinvCC; 
    }
    
    public final void setBasicGrinvCC(long cc){ 
    	basicGrinvCC = cc;  
    }
    
    public final long getGeneralGrinvCC(){ 
    	return generalGrinvCC; 
    }
    
    public final void setGeneralGrinvCC(long cc){ 
    	generalGrinvCC = cc; 
    }

    public final long getMDLGrinvCC(){ 
    	return mdlGrinvCC; 
    }
    
    public final void setMDLGrinvCC(long cc){ 
    	mdlGrinvCC = cc; 
    }
    
    /**
     * Clears only the published ring arrays and the saved bond types. The working lists and the
     * counters keep their values.
     */
    private final void init()
    {
        aromRingIdx = null; 
        nonAromRingIdx = null;
        originalBondType = null;        
    }
    
    /**
     * Must precede any aromatize call, because every mode reads molGraph. Resets the basic and
     * general counters to -1 and clears the previous ring results.
     */
    public final void setMol(MoleculeGraph mg){
        molGraph = mg;
        originalMolGraph = molGraph;
        basicGrinvCC = -1;
        generalGrinvCC = basicGrinvCC;
        init();
    }

    /**
     * Slot 0 holds the aromatic rings and slot 1 the non-aromatic rings as atom index arrays. The
     * field arrays themselves are returned, not copies, and either slot may be null.
     */
    public final int[][][] getRings()
    {
        int[][][] rings = new int[2][][];
        rings[0] = aromRingIdx;
        rings[1] = nonAromRingIdx;
        return rings;
    }

    /**
     * No ring size limit (-1) and the default ring cap. The counter is read from molGraph
     * afterwards, which is the coordinate-free clone if one was made.
     */
    public final void generalAromatize()
    {
        aromatize(true, true, -1, RINGNUMBERLIMIT, AROM_GENERAL, false);
        generalGrinvCC = molGraph.getGrinvCC();
    }

    /**
     * Rings up to 18 atoms from the SSSR only, tested with isCxnAromatic, then repeated with
     * isAromatic until stable.
     */
    public final void basicAromatize()
    {
        aromatize(true, true, 18, RINGNUMBERLIMIT, AROM_BASIC, false);
        basicGrinvCC = molGraph.getGrinvCC();
    }

    /**
     * Same ring search as the basic mode, but each ring is judged by isMDLAromatic.
     */
    public final void mdlAromatize()
    {
        aromatize(true, true, 18, RINGNUMBERLIMIT, AROM_LOOSE, false);
        mdlGrinvCC = molGraph.getGrinvCC();
    }

    /**
     * The substructure branch ignores the size 18 and the limit -1 passed here; it always searches
     * SSSR rings of at most nine atoms.
     */
    public final void substrAromatize()
    {
        aromatize(true, true, 18, -1, AROM_SUBSTRUCTURE, false);
    }
    
    /**
     * Runs the general path with isDaylightAromatic in ambiguous mode, where five-membered ring
     * donors and special atoms are reported as ambiguous. No counter is recorded.
     */
    public final void ambigAromatize()
    {
        aromatize(true, true, -1, RINGNUMBERLIMIT, AROM_AMBIGUOUS, false);
    }
    
    /**
     * General mode with no ring cap, so generateRingSets may try every union. No counter is
     * recorded.
     */
    public final void aromatize(){
    	aromatize(true, true, -1, -1, AROM_GENERAL, false);
    }
    
    /**
     * makearom false keeps the rings found but restores or withholds the bond changes. onlysssr
     * limits the basic/loose ring search and empties the reported non-aromatic list.
     * aliphaticRings asks the general and fallback paths for a full aromatic/aliphatic split of
     * all rings.
     */
    public final void aromatize(boolean makearom, boolean onlysssr, int maxringsize, int ringnumberlimit, int dl, boolean aliphaticRings)
    {
        boolean hasCoordinativeBond = false;
        // Stops at the first coordinate bond found. A clone is made only when at least one exists.
        for (int i = molGraph.getBondCount() - 1; i >= 0; i--)
        {
            if (molGraph.getBond(i).isCoordinate())
            {
                hasCoordinativeBond = true;
                break;
            }
        }

        MoleculeGraph clearGraph = molGraph; 
        if (hasCoordinativeBond)
        {
            // Coordinate bonds are removed on a clone so they cannot count as ring bonds.
            // transferInfo later maps the clone's aromatic bonds back by walking both bond lists
            // in step.
            clearGraph = removeCoordinativeBonds(molGraph);
            // The working field now points at the clone, so later calls reuse it instead of the
            // caller's graph.
            molGraph = clearGraph;
        }
        BondTable bondTable = clearGraph.getBondTable();
        int bondCount = clearGraph.getBondCount();
        // Sized for the working graph, so its indexes match the bond indexes used by the bond
        // table of the same graph.
        originalBondType = new int[bondCount];        
        
        for (int i = 0; i < bondCount; i++)
        {
            int flag = clearGraph.getBond(i).getType();                
            originalBondType[i] = flag;            	
        }	
        
        if (dl == AROM_GENERAL || dl == AROM_AMBIGUOUS)
        {
            if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT)
            {
                logger.fine("General aromatization");
            }

            // sssrBonds is passed as the bond set that separates ring double bonds from exocyclic
            // ones. sp2new treats a double bond missing from the set as exocyclic.
            int[][] sssr = clearGraph.getSSSR();
            BitSet sssrBonds = molGraph.getSSSRBondSet();
            // The returned set holds bonds of aromatic or ambiguous rings only when aliphaticRings
            // is set. It is null when there are no rings, or when neither makearom nor
            // aliphaticRings is requested.
            BitSet aramtizedBond = daylightAromatizationWithBitSet(
                    clearGraph, makearom, ringnumberlimit, sssr, aliphaticRings, bondTable, dl == AROM_AMBIGUOUS, setQueryAromaticBonds, sssrBonds);

            // A second, unrestricted ring search is needed because the SSSR misses larger envelope
            // rings that should also be classified.
            if (aliphaticRings)
            {
                FindAllRings rings = new FindAllRings(clearGraph);
                searchAromaticAliphaticRings(rings, aramtizedBond, maxringsize, ringnumberlimit, bondTable);
            }
        } else if(dl == AROM_SUBSTRUCTURE)
        {
            if (logger.isLoggable(Level.FINE) && DEBUG_CXN)
            {
                logger.fine("Substructure aromatization");
            }

            if (aromRing == null)
            {
                aromRing = new ArrayList<int[]>();
            } else
            {
                aromRing.clear();
            }
            if (nonAromRing == null)
            {
                nonAromRing = new ArrayList<int[]>();
            } else
            {
                nonAromRing.clear();
            }
            FindAllRings rings = new FindAllRings(clearGraph);
            // Fixed maximum size 9 with SSSR rings only. Combined with isSubstrAromatic, this
            // means only six-membered rings can pass: sizes 5, 7, 8 and 9 give 1, 3, 0 and 1
            // modulo 4.
            rings.startRingSearch(9, true, -1);
            int[][] ringArray = rings.getRings();
            for (int i = ringArray.length - 1; i >= 0; i--)
            {
                if (isSubstrAromatic(ringArray[i], clearGraph, bondTable))
                {
                    aromRing.add(ringArray[i]);
                    // Bonds are set aromatic right away, and doubleBondNumberInRing counts an
                    // aromatic bond like a double bond. A ring tested later in this loop can
                    // therefore pass because of a neighbour already converted.
                    setAromRing(clearGraph, ringArray[i], bondTable);

                } else
                {
                    nonAromRing.add(ringArray[i]);
                }
            }

        } else if(dl == AROM_BASIC || dl == AROM_LOOSE)
        {
            if (logger.isLoggable(Level.FINE) && DEBUG_CXN)
            {
                logger.fine("Beldetia or Loose aromatization");
            }
            boolean detectedChange = false;
            if (aromRing == null)
            {
                aromRing = new ArrayList<int[]>();
            } else
            {
                aromRing.clear();
            }
            if (nonAromRing == null)
            {
                nonAromRing = new ArrayList<int[]>();
            } else
            {
                nonAromRing.clear();
            }
            FindAllRings rings = new FindAllRings(clearGraph);
            
            // maxringsize and ringnumberlimit come from the caller; onlysssr restricts the search
            // to SSSR rings.
            rings.startRingSearch(maxringsize, onlysssr, ringnumberlimit);
            int[][] ringArray = rings.getRings();
            // Replacement happens before any ring is tested, so query bonds count as aromatic.
            // detectedChange records that at least one bond was rewritten, so the query types can
            // be restored later.
            if (replaceANYandOR_AROMATICbonds)
            {
                for (int i = ringArray.length - 1; i >= 0; i--)
                {
                    detectedChange |= replaceBonds(ringArray[i], clearGraph, bondTable);
                }
            }
            // First pass. Every ring is tested once, and aromatic ones get aromatic bonds at once,
            // which can help the rings tested after them.
            for (int i = ringArray.length - 1; i >= 0; i--)
            {
                boolean aromatic = false;
                if (dl == AROM_LOOSE)
                {
                    aromatic = isMDLAromatic(ringArray[i], clearGraph, bondTable);
                } else
                {
                    aromatic = isCxnAromatic(ringArray[i], clearGraph, bondTable);
                }
                if (aromatic)
                {
                    aromRing.add(ringArray[i]);
                    setAromRing(clearGraph, ringArray[i], bondTable);
                } else
                {
                    nonAromRing.add(ringArray[i]);
                }
            }
            
            int nrNonAromRings;
            // Passes repeat over the remaining non-aromatic rings until one pass converts nothing.
            // Each conversion adds aromatic bonds, so a fused neighbour may now pass
            // hasOnlyAromBonds or isAzuleneRing. The loop ends because the list can only shrink.
            do
            {
                nrNonAromRings = nonAromRing.size();
                for (int i = nrNonAromRings-1; i >= 0; i--)
                {
                    int[] actRing = nonAromRing.get(i);
                    if (isAromatic(dl, actRing, clearGraph, bondTable))
                    {
                        setAromRing(clearGraph, actRing, bondTable);
                        aromRing.add(actRing);
                        nonAromRing.remove(i);
                    }
                }
            } while (nrNonAromRings > nonAromRing.size());
           
            // Only the ring lists are wanted. Every bond of the working graph gets its saved type
            // back, undoing both replaceBonds and setAromRing.
            if (!makearom)
            {
                resetToOriginal(originalBondType, clearGraph);
            } else
            {
                int nrRings = aromRing.size();
                for (int i = 0; i < nrRings; i++)
                {
                    // Atoms of aromatic rings lose their query aromaticity mark, so it no longer
                    // affects later tests.
                    setAromAtoms(clearGraph, aromRing.get(i));
                }
                // After replaceBonds, aromatic rings can regain query aromatic types from their
                // original query bonds. Non-aromatic rings get their original any and or-aromatic
                // bonds back, so replaced bonds do not stay aromatic outside aromatic rings.
                if (detectedChange)
                {
                    if (setQueryAromaticBonds)
                    {
                        setQueryAromaticBonds(clearGraph, aromRing, originalBondType);
                    }
                    int size = nonAromRing.size();
                    for (int i = 0; i < size; i++)
                    {
                        resetChangedBonds(clearGraph, nonAromRing.get(i), originalBondType, bondTable);
                    }
                }
            }

            // With onlysssr set, the non-aromatic rings are reported as an empty array even though
            // the list holds them.
            if (!onlysssr)
            {
                nonAromRingIdx = new int[nonAromRing.size()][];
                nonAromRing.toArray(nonAromRingIdx);
            } else
            {
                nonAromRingIdx = new int[0][];
            }
            aromRingIdx = new int[aromRing.size()][];            
            aromRing.toArray(aromRingIdx);
        } else
        {
            if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET)
            {
                logger.fine("No aromatization just aromatic and aliphatic ring detection.");
            }
            // Fallback mode. Nothing is aromatized; bonds already typed aromatic decide which of
            // all rings are aromatic.
            if (aliphaticRings)
            {
                BitSet aromBonds = new BitSet(bondCount);
                for (int i = 0; i < bondCount; i++)
                {
                    if (clearGraph.getBond(i).getType() == AROMBOND)
                    {
                        aromBonds.set(i);
                    }
                }
                searchAromaticAliphaticRings(new FindAllRings(clearGraph), aromBonds, maxringsize, ringnumberlimit, bondTable);
            }
        }
        
        // True only when coordinate bonds were removed. Aromatic types found on the clone must
        // then be written onto the caller's graph.
        if (clearGraph != originalMolGraph)
        {
            transferInfo(clearGraph, originalMolGraph);
        }
    }

    /**
     * Searches every ring, not only the SSSR, and puts a ring in the aromatic list when all its
     * bonds are in the given set. New lists replace the working fields.
     */
    void searchAromaticAliphaticRings(FindAllRings rings, BitSet aramtizedBond, int maxringsize, int ringnumberlimit, BondTable bondTable)
    {
        rings.startRingSearch(maxringsize, false, ringnumberlimit);
        int[][] ringArray = rings.getRings();
        // A null or empty set means nothing was aromatized, so every ring found is reported as
        // non-aromatic.
        if(isEmpty(aramtizedBond))
        {
            aromRingIdx = new int[0][0];
            nonAromRingIdx = ringArray;
        }
        else
        {
            aromRing = new ArrayList<int[]>();
            nonAromRing = new ArrayList<int[]>();
            separateAromNonaromRings(ringArray, aromRing, nonAromRing, aramtizedBond, bondTable);

            aromRingIdx = new int[aromRing.size()][];
            aromRing.toArray(aromRingIdx);

            nonAromRingIdx = new int[nonAromRing.size()][];
            nonAromRing.toArray(nonAromRingIdx);
        }
    }

    /**
     * Scores each SSSR ring, then tries fused unions, then applies bond changes. electronCounts is
     * shared by all rings and unions. An atom's donation is computed for the first ring that
     * reaches it and reused afterwards, even though sp2new reads that ring's atoms.
     */
    static final BitSet daylightAromatizationWithBitSet(MoleculeGraph molGraph, boolean makearom, int ringnumberlimit, int[][] sssr, boolean aliphaticRings, BondTable bondTable, boolean markush, boolean setQueryAromaticBonds, BitSet sssrBonds)
    {
        if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT)
        {
            logger.fine("General aromatization with bitset");
        }
        int ringCount = sssr.length;
        // No SSSR rings means no aromaticity. Callers treat the null like an empty set through
        // isEmpty.
        if (ringCount == 0) return null;
        int atomCount = molGraph.getAtomCount();
        int[] ringInfo = new int[ringCount];
        int[] electronCounts = new int[atomCount];
        BitSet[] ringBitSet = new BitSet[ringCount];
        int[] ringIdxes = new int[ringCount];
        int ringBitSetCount = 0;
        for (int ringIdx = 0; ringIdx < ringCount; ringIdx++)
        {
            int[] ringAtoms = sssr[ringIdx];
            int ringAtomCount = ringAtoms.length;
            BitSet actRingBitSet = new BitSet(atomCount);
            for (int i = 0; i < ringAtomCount; i++)
            {
                actRingBitSet.set(ringAtoms[i]);
            }
            // No Markush property key is passed, so no atom properties are written here. The
            // markush argument becomes isDaylightAromatic's aromAmbig switch.
            int result = isDaylightAromatic(
                    actRingBitSet, molGraph,
                    sssrBonds, electronCounts, null, markush);
            ringInfo[ringIdx] = result;
            // Rings that are already aromatic and rings still unknown both become candidates.
            // ringIdxes maps each candidate position back to its SSSR index so that unions can
            // mark the right rings.
            if (result == DL_AROMATIC)
            {
                ringIdxes[ringBitSetCount] = ringIdx;
                ringBitSet[ringBitSetCount++] = actRingBitSet;
            } else if (result == DL_UNKNOWN)
            {
                ringIdxes[ringBitSetCount] = ringIdx;
                ringBitSet[ringBitSetCount++] = actRingBitSet;
            }

            if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT)
            {
                logger.finer("Ring " + toString(ringAtoms) + " " +
                        (result == Aromata.DL_AROMATIC ? "aromatic" : result == Aromata.DL_ALIPHATIC ? "aliphatic" : " other"));
            }
        }
        // May upgrade unknown rings to aromatic in ringInfo when a union of candidates containing
        // them passes the 4n+2 test.
        generateRingSets(molGraph, ringBitSetCount, ringBitSet, ringIdxes, ringInfo, sssrBonds, electronCounts, ringnumberlimit, markush);
        // Nothing to apply or collect. The scores computed above are discarded.
        if (!makearom && !aliphaticRings)
        {
            return null;
        }
        BitSet aromBond = new BitSet(molGraph.getBondCount());
        // aliphaticRings doubles as the collect flag, so the returned set stays empty unless the
        // caller asked for the aromatic/aliphatic split.
        setAromRing(ringInfo, molGraph, sssr, bondTable, makearom, aliphaticRings, aromBond, setQueryAromaticBonds);
        // Bond types have changed, so atom valences are rechecked on the whole graph.
        molGraph.valenceCheck();
        return aromBond;
    }

    /**
     * Generates all ring systems among candidate rings of ringBitSet
     * 
     */
    static final void generateRingSets(MoleculeGraph molGraph, int ringBitSetCount, BitSet[] ringBitSet, int[] ringIdxes, int[] ringInfo, BitSet sssrBonds, int[] electronCounts, int ringnumberlimit, boolean markush)
    {

        // Returns without searching when the candidate count already reaches a non-negative ring
        // limit, or when fewer than two candidates exist and no union is possible.
        boolean canBeMultiple = ringBitSetCount > 1;
        int aromringCount = ringBitSetCount;
        if ((ringnumberlimit >= 0) && (aromringCount >= ringnumberlimit))
        {
            return;
        }
        if (!canBeMultiple)
        {
            return;
        }
        
        boolean[] processedCompletely = new boolean[ringBitSetCount];
        int generated = ringBitSetCount;
        // Each list holds flattened pairs: the atom set of a ring system followed by the set of
        // candidate positions it contains. Every list starts with its own single candidate.
        ArrayList<BitSet>[] ringBitSetList = new ArrayList[ringBitSetCount];
        for (int idx = 0; idx < ringBitSetCount; idx++) {
        	ArrayList<BitSet> list = new ArrayList<BitSet>();
        	list.add(ringBitSet[idx]);
        	BitSet newbset = new BitSet(ringBitSetCount);
        	newbset.set(idx);
        	list.add(newbset);
        	ringBitSetList[idx] = list;
        }
        boolean finished = false;
        while (!finished)
        {
            for (int idx = 0; idx < ringBitSetCount; idx++)
            {
                // Only candidates still DL_UNKNOWN are expanded. A root marked aromatic, before or
                // during the search, has its list cleared and counts as processed.
                if ((ringInfo[ringIdxes[idx]] == DL_UNKNOWN) && !processedCompletely[idx])
                {
                    ArrayList<BitSet> bitSetList = ringBitSetList[idx];
                    // Replaces the pairs in the list with the next generation, each union one
                    // candidate larger.
                    generateRingsBitSets(ringBitSetCount, ringBitSet, bitSetList);
                    // the list holds (atom set, ring index set) pairs
                    for (int bidx = bitSetList.size() - 1; bidx >= 0; bidx--)
                    {
                        // Pairs are read from the end. The pre-decrement moves to the atom set,
                        // and the element after it is the matching candidate set.
                        BitSet bset = bitSetList.get(--bidx);
                        BitSet result = bitSetList.get(bidx + 1);
                        // The union reuses cached donations. For a fused 5- and 7-ring system
                        // where every atom gives one electron, the rings score 5 and 7 (1 and 3
                        // modulo 4, unknown). Their 10-atom union scores 10, which is 2 modulo 4,
                        // so both rings are marked aromatic.
                        int arom = isDaylightAromatic(bset, molGraph, sssrBonds, electronCounts, null, markush);
                        if (arom == DL_AROMATIC)
                        {
                            setSSSRtoAromatic(result, ringInfo, ringIdxes);
                        }
                        // Counts every union tested. A positive ring limit stops the whole search
                        // once reached, leaving the remaining unknown rings unknown.
                        generated++;
                        if ((ringnumberlimit > 0) && (generated >= ringnumberlimit))
                        {
                            return;
                        }
                    }
                    // A root is finished once an expansion produces no new pair, that is, no
                    // candidate touching its system remains to be added.
                    processedCompletely[idx] = bitSetList.size() == 0;
                } else
                {
                    ringBitSetList[idx].clear();
                    processedCompletely[idx] = true;
                }
            }
            finished = true;
            for (int i = 0; i < ringBitSetCount; i++)
            {
                if (!processedCompletely[i]) {
                	finished = false;
                	break;
                }
            }
        }
    }
    
    /**
     * Pops every pair present at entry, working from the end. New pairs are appended behind the
     * index and never visited in the same call, so afterwards the list holds only the next
     * generation.
     */
    static void generateRingsBitSets(int ringcount, BitSet[] rings, ArrayList<BitSet> ringSetToExpand)
    {
        for (int i = ringSetToExpand.size() - 1; i >= 0;)
        {
            BitSet bset = ringSetToExpand.get(i);
            ringSetToExpand.remove(i--);
            BitSet newbset = ringSetToExpand.get(i);
            ringSetToExpand.remove(i--);

            // Inside the loop, bset is the candidate set and newbset the atom set, despite their
            // names.
            BitSet jointRingSet = (BitSet) newbset.clone();
            BitSet resultSet = (BitSet) newbset.clone();
            // resultSet is ANDed with candidate j to test overlap, then ORed with the atom set to
            // restore it for the next j. A candidate sharing at least one atom, fused or spiro,
            // extends the system.
            for (int j = 0; j < ringcount; j++)
            {
                resultSet.and(rings[j]);
                if (!isEmpty(resultSet))
                {
                    if (!bset.get(j))
                    {
                        jointRingSet.or(rings[j]);
                        BitSet newbset1 = (BitSet) bset.clone();
                        newbset1.set(j);
                        if (notYetGenerated(ringSetToExpand, newbset1))
                        {
                            ringSetToExpand.add(jointRingSet);
                            ringSetToExpand.add(newbset1);
                        }
                        jointRingSet = (BitSet) newbset.clone();
                    }
                }
                resultSet.or(newbset);
            }
        }
    }

    /**
     * Compares only candidate sets. These sit at the odd positions, so stepping two at a time from
     * the end visits size-1, size-3 and so on.
     */
    static final boolean notYetGenerated(ArrayList<BitSet> ringSetToExpand, BitSet bitSet)
    {
        for (int i = ringSetToExpand.size() - 1; i > 0; i--)
        {
            BitSet bset = ringSetToExpand.get(i--);
            if (bitSet.equals(bset))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The loose mode uses the MDL count alone. The other modes also accept rings whose bonds are
     * all aromatic, and the five-membered pattern of isAzuleneRing.
     */
    static final boolean isAromatic(int dl, int[] ring, MoleculeGraph molgraph, BondTable btab)
    {
        if (dl == AROM_LOOSE)
        {
            return isMDLAromatic(ring, molgraph, btab);
        } else
        {
            return isCxnAromatic(ring, molgraph, btab) || hasOnlyAromBonds(ring, molgraph, btab) || isAzuleneRing(ring, molgraph, btab);
        }
    }

    /**
     * Sums electrons per ring atom: one for an atom with one ring double or aromatic bond, and the
     * lone-pair table value for an atom with two single ring bonds. Pyrrole: four carbons give 4
     * and neutral N gives ELECTRONS[7] = 2. The total of 6 is 2 modulo 4, so the ring is aromatic,
     * provided FindAllRings.aromAtom accepts every atom.
     */
    static final boolean isCxnAromatic(int[] ring, MoleculeGraph molGraph, BondTable bondTable)
    {

        int eDontato = 0;
        int queryAromaticCnt = 0;
        int len = ring.length;
        // Rings of three or four atoms are never aromatic in this model.
        if (len < 5)
        {
            return false;
        }
        
        for (int i = 0; i < len; i++)
        {          
            MolAtom a = molGraph.getAtom(ring[i]);
            if (a.hasValenceError() || !sp2(a))
            {
                return false;
            }
            
            int ano = a.getAtno();
            // Phosphorus may carry an exocyclic double bond only to oxygen (8). It is also
            // rejected when it has three ligands plus an implicit hydrogen.
            if (ano == 15)
            {
                int closePAt = exocyclicDoubleBondedLigand(molGraph.getAtom(ring[(i + len - 1) % len]), a, molGraph.getAtom(ring[(i + 1) % len]));
                if (closePAt != -1 && closePAt != 8)
                {
                    return false;
                }
                if (a.getLigands().length == 3 && a.getImplicitHcount() > 0)
                {
                    return false;
                }

            } else if (ano == 16)
            {
                // Neutral sulfur with valence above 2 is rejected; charged sulfur may pass.
                if (a.getValence() > 2 && a.getCharge() == 0)
                {
                    return false;
                }

            }
            
            if (!FindAllRings.aromAtom(a))
            {
                return false;
            }

            // 1 when one ring bond is double or aromatic and the other single or aromatic. 0 when
            // both are single. 2, or the NONAROMATIC marker, rejects the ring.
            int doubleBondNumber = doubleBondNumberInRing(i, ring, molGraph, bondTable);

            if (doubleBondNumber == 1)
            {
                // Atom list (the code reads its members): one electron if any member passes
                // FindAllRings.aromElements.
                if (ano == 128)
                {
                    int[] listAtoms = a.getList();
                    int listAtomCount = listAtoms.length;
                    for (int j = 0; j < listAtomCount; j++)
                    {
                        if (FindAllRings.aromElements(listAtoms[j]))
                        {
                            eDontato++;
                            break;
                        }
                    }
                } else
                {
                    eDontato++;
                }
            } else if (doubleBondNumber == NOT_CALCULATED)
            {
                // Both ring bonds are single. More than one double or double-or-aromatic bond in
                // the whole atom rejects it, while one exocyclic double bond is tolerated.
                int doubleBond = doubleBond(a, molGraph);
                if (doubleBond > 1)
                {
                    return false;
                }
                // Query aromatic atoms are counted so that the final test can accept totals they
                // might complete.
                if (a.getQueryAromaticity() == 1)
                {
                    queryAromaticCnt++;
                }
                
                if (ano == 129)
                {
                    return false;
                }
                
                int atomCount = 1;
                int[] listAtoms = null;
                if (ano == 128)
                {
                    listAtoms = a.getList();
                    atomCount = listAtoms.length;
                }
                // every member of an atom list has to donate the same number of electrons
                int p = 0;
                // For an atom list, the first member's table value is added, and every later
                // member must give the same value or the ring is rejected. Every member is checked
                // with the list atom's own charge and valence.
                for (int j = 0; j < atomCount; j++)
                {
                    ano = (listAtoms != null) ? listAtoms[j] : ano;
                    int elekDoNat = NOT_CALCULATED;
                    int charge = a.getCharge();
                    // The table is used only for neutral atoms of valence below 4; other cases
                    // fall to the element rules below.
                    if (charge == 0 && a.getValence() < 4)
                    {
                        if (ano < 139)
                        {
                            elekDoNat = ELECTRONS[ano];
                        }
                    }
                    if (j != 0)
                    {
                        if (elekDoNat != p)
                        {
                            return false;
                        }
                    }
                    if (elekDoNat != NOT_CALCULATED)
                    {
                        if (j == 0)
                        {
                            eDontato += elekDoNat;
                        }
                    } else
                    {
                        // Neutral boron gives nothing. A carbanion or nitrogen anion gives 2
                        // (first member only). A carbocation gives 0. Any other unmatched case
                        // rejects the ring.
                        if (ano == 5)
                        {
                            if (charge != 0)
                            {
                                return false;
                            }
                        } else if (ano == 6)
                        {
                            if (charge == -1 && j == 0)
                            {
                                eDontato += 2;
                                
                            } else if (charge != 1)
                            {
                                return false;
                            }
                        } else if (ano == 7)
                        {
                            if (charge == -1 && j == 0)
                            {
                                eDontato += 2;
                            } else
                            {
                                return false;
                            }
                        } else
                        {
                            return false;
                        }
                    }
                    p = elekDoNat;
                }
            } else
            {
                return false;
            }
            
            if (logger.isLoggable(Level.FINEST) && DEBUG_CXN)
            {
                logEDonation(ring[i], doubleBondNumber);
            }
        }
        
        // Example: 5 electrons give 1; with two query aromatic atoms, 1 < 2 accepts the ring.
        int huckelNo = eDontato % 4;
        if (logger.isLoggable(Level.FINE) && DEBUG_CXN)
        {
            logger.fine("Ossz e- " + eDontato + " huckelNo " + huckelNo);
        }
        // 4n+2 rule; query aromatic atoms may make up the difference
        return huckelNo == 2 || huckelNo < queryAromaticCnt;
    }

    /**
     * Returns the atomic number of the partner of the first type-2 bond that does not lead to
     * either ring neighbour, or -1 if there is none. It relies on getLigand(i) belonging to
     * getBond(i).
     */
    private static int exocyclicDoubleBondedLigand(MolAtom prevAtom, MolAtom a, MolAtom nextAtom)
    {
        for (int i = 0; i < a.getBondCount(); i++)
        {
            if (a.getBond(i).getType() == 2)
            {
                MolAtom ligand = a.getLigand(i);
                if (ligand != prevAtom && ligand != nextAtom)
                {
                    return ligand.getAtno();
                }
            }
        }
        return -1;
    }

    /**
     * Stricter than the CxN test. Every atom must have exactly one double or aromatic ring bond,
     * so the count equals the ring size. Hydrogen atoms reject the ring.
     */
    static final boolean isSubstrAromatic(int[] ring, MoleculeGraph molGraph, BondTable bondTable)
    {

        int electronDonations = 0;
        int ringlen = ring.length;
        if (ringlen < 5)
        {
            return false;
        }

        for (int i = 0; i < ringlen; i++)
        {
            if (molGraph.getAtom(ring[i]).getAtno() == 1)
            {
                return false;
            }
            int doubleBondNumber = doubleBondNumberInRing(i, ring, molGraph, bondTable);
            if (doubleBondNumber == 1)
            {
                electronDonations++;
            } else
            {
                return false;
            }
        }
        return electronDonations % 4 == 2;
    }

    /**
     * Atoms with one ring double or aromatic bond give 1, and atoms between two single ring bonds
     * give 2. Furan: 4 plus 2 is 6, so aromatic. A neutral sp3 ring carbon rejects the ring, while
     * any non-carbon between single bonds is accepted.
     */
    static final boolean isMDLAromatic(int[] ring, MoleculeGraph molGraph, BondTable bondTable)
    {

        int electronDonations = 0;
        int ringlen = ring.length;
        if (ringlen < 5)
        {
            return false;
        }

        for (int i = 0; i < ringlen; i++)
        {
            MolAtom a = molGraph.getAtom(ring[i]);
            if (a.hasValenceError())
            {
                return false;
            }
            int ano = a.getAtno();
            if (ano == 1 || getSmallestRepeatingUnitSgroupForAtom(a) != null)
            {
                return false;
            }
            int doubleBondNumber = doubleBondNumberInRing(i, ring, molGraph, bondTable);
            if (doubleBondNumber == 1)
            {
                electronDonations++;
            } else if (doubleBondNumber == NOT_CALCULATED)
            {
                // Only a negatively charged carbon may sit between two single ring bonds; it then
                // gives two electrons like a heteroatom.
                if(ano == 6 && a.getCharge() != -1) {
                    return false;
                }
                electronDonations += 2;
            } else
            {
                return false;
            }
        }
        return electronDonations % 4 == 2;
    }
       
    /**
     * Public entry point; always runs without the five-membered ring ambiguity mode.
     */
    public static int isDaylightAromatic(BitSet ringbitset, MoleculeGraph molGraph, BitSet aromaticBonds, int[] eDonorCache, String markushAromAtomProp)
    {
        return isDaylightAromatic(ringbitset, molGraph, aromaticBonds, eDonorCache, markushAromAtomProp, false);
    }
    
    /**
     * Sums atom codes for the atoms of the set. eDontato collects definite electrons and
     * eDontofogyasztas counts open slots. The first aliphatic atom ends the scan with
     * DL_ALIPHATIC; otherwise the special cases decide first, then the open slots.
     */
    private static final int isDaylightAromatic(BitSet ringbitset, MoleculeGraph molGraph, BitSet aromaticBonds, int[] eDonorCache, String markushAromAtomProp, boolean aromAmbig)
    {
        if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT)
        {
            logger.finer("START new ring, size " + ringbitset.cardinality());
        }        
        int eDontato = 0;
        int eDontofogyasztas = 0;
        int ambigNWithAromBondCount = 0;
        int singleOrAromaticAtomCount = 0;
        boolean unknown = false;
        boolean fiveMemberedRingAmbiguity = false;
        boolean valenceError = false;
        int atomCount = molGraph.getAtomCount();
        Sgroup sg = null;
        boolean isFirstAtom = true;
        boolean hasRU = true;
        // The bound by atomCount keeps the scan within the graph even if the set holds larger
        // indexes.
        for (int i = ringbitset.nextSetBit(0); i < atomCount && i >= 0;
                 i = ringbitset.nextSetBit(i + 1))
        {
        	// Every ring atom must share the first atom's smallest repeating-unit Sgroup (or all
        	// have none); otherwise the ring is reported ambiguous.
        	if (isFirstAtom) {
        		sg = getSmallestRepeatingUnitSgroupForAtom(molGraph.getAtom(i));
        		isFirstAtom = false;
        	}
        	else if (hasRU && sg != getSmallestRepeatingUnitSgroupForAtom(molGraph.getAtom(i))) {
        		hasRU = false;
        	}
            // Cached donations are reused across rings and unions. Zero means not yet computed.
            int elekDonForOneAtom = eDonorCache[i];
            if (elekDonForOneAtom == NOT_CALCULATED)
            {
                elekDonForOneAtom = calculateElectronDonation(ringbitset, molGraph, aromaticBonds,
                        eDonorCache, markushAromAtomProp, aromAmbig, i);
                if (elekDonForOneAtom == DL_ALIPHATIC) return DL_ALIPHATIC;
            }
            if (elekDonForOneAtom == DL_ALIPHATIC)
            {
                return DL_ALIPHATIC;
            } else if (elekDonForOneAtom == DL_UNKNOWN)
            {
                unknown = true;
            } else if (elekDonForOneAtom == QUERYAROMATOM)
            {
                eDontofogyasztas++;
            } else if (elekDonForOneAtom == AMBIGUOUS_N)
            {
                eDontofogyasztas++;
                eDontato++;
            } else if (elekDonForOneAtom == AMBIGUOUS_N_WITH_AROMBOND)
            {
                eDontato++;
                ambigNWithAromBondCount++;
            } else if (elekDonForOneAtom == MARKUSH_AMBIGUOUS)
            {
                unknown = true;
            } else if (elekDonForOneAtom == ATOM_W_AROMBOND)
            {
                eDontato++;
            } else if (elekDonForOneAtom == ATOM_W_S_A_BOND)
            {
                eDontofogyasztas++;
                singleOrAromaticAtomCount++;
            } else if (elekDonForOneAtom == ATOM_W_D_A_BOND)
            {
                eDontato++;
            } else if (elekDonForOneAtom == ATOM_W_S_D_BOND)
            {
                eDontofogyasztas++;
                unknown = true;
            } else if (elekDonForOneAtom == ATOM_W_ANYBOND)
            {
                valenceError = true;
                eDontofogyasztas++;
            } else if (elekDonForOneAtom != ATOM_ADDING_0_ELECTRON && elekDonForOneAtom != AROMATOM_ADDING_0_ELECTRON)
            {
                if (elekDonForOneAtom == AROMATOM_ADDING_2_ELECTRONS)
                {
                    eDontato += 2;
                } else if (elekDonForOneAtom == AMBIGUOUS_FIVEM_RA)
                {
                    eDontato += 2;
                    fiveMemberedRingAmbiguity = true;
                } else
                {
                    eDontato += elekDonForOneAtom;
                }
            }
            
            if(!hasRU)
            {
                unknown = true;
            }
        }

        // Any undecidable atom, or mixed repeating units, makes the ring ambiguous before any
        // counting.
        if (unknown)
        {
            return DL_AMBIGUOUS;
        }
        // Only residues modulo 4 matter. A ring is aromatic when the definite electrons leave 2.
        int eFmt = eDontato % 4;
        int eDt = eDontofogyasztas % 4;

        // Returns early with DL_AROMATIC or DL_AMBIGUOUS when the count, alone or completed by
        // ambiguous nitrogens, reaches 2 modulo 4.
        int specresult = checkSpecialCases(ringbitset, eDonorCache, eDontato, ambigNWithAromBondCount, singleOrAromaticAtomCount, fiveMemberedRingAmbiguity, valenceError, atomCount, eFmt);
        if (specresult != NOT_CALCULATED)
        {
            return specresult;
        }

        // Open slots that could lift the residue to 2 or beyond make the ring ambiguous. For
        // example, residue 1 with one open slot gives 1+1 = 2. Otherwise the ring stays unknown
        // for the fused search.
        if ((eDt > 0) && (eFmt + eDt >= 2))
        {
            return DL_AMBIGUOUS;
        }
        return DL_UNKNOWN;
    }

    /**
     * Elements in the aromatic set go through electronsAddednew, and the result is cached. Other
     * atoms survive only as Markush extension atoms, which are marked and reported ambiguous
     * without caching.
     */
    private static int calculateElectronDonation(BitSet ringbitset, MoleculeGraph molGraph, BitSet aromaticBonds, int[] eDonorCache, String markushAromAtomProp, boolean aromAmbig, int atomIdx)
    {
        MolAtom a = molGraph.getAtom(atomIdx);
        if (a.hasValenceError()) return DL_ALIPHATIC;
        int elekDonForOneAtom;
        if (isDaylightAromaticAtom(a.getAtno()))
        {
            elekDonForOneAtom = electronsAddednew(molGraph, atomIdx, aromaticBonds, ringbitset, markushAromAtomProp, aromAmbig);
            eDonorCache[atomIdx] = elekDonForOneAtom;
        } else
        {
            if (!aromElementsMarkushExt(a))
            {
                return DL_ALIPHATIC;
            }
            if(markushAromAtomProp != null) {
                a.putProperty(markushAromAtomProp, MARKER);
            }
            elekDonForOneAtom = MARKUSH_AMBIGUOUS;
        }
        return elekDonForOneAtom;
    }

    /**
     * Applies only when no single-or-aromatic atom is present. A residue of 2 is aromatic unless a
     * five-membered ambiguity or an any-bond atom forces ambiguity. Otherwise ambiguous
     * aromatic-bond nitrogens may supply the missing electrons, within a window around the ring
     * size.
     */
    private static int checkSpecialCases(BitSet ringbitset, int[] eDonorCache, int eDontato, int ambigNWithAromBondCount, int singleOrAromaticAtomCount, boolean fiveMemberedRingAmbiguity, boolean valenceError, int atomCount, int eFmt)
    {
        if (singleOrAromaticAtomCount == 0)    
	    {
            int bitCardinality = ringbitset.cardinality();
            // Tolerance grows by 3 for every 8 atoms. A 5-atom ring gets 3, so totals from 2 to 8
            // qualify; an 8-atom ring gets 6.
            int szint = 3 * (bitCardinality / 8 + 1);
            if (eFmt == 2)
            {
                setAromN(ringbitset, eDonorCache, 1);
                return !fiveMemberedRingAmbiguity && !valenceError ? DL_AROMATIC : DL_AMBIGUOUS;
            } else if (((eFmt + ambigNWithAromBondCount) == 2) && (eDontato <= (bitCardinality + szint)) && (eDontato >= (bitCardinality - szint)))
            {
                // Example: a 5-atom ring counting 5 electrons (residue 1) with one such nitrogen
                // gives 1+1 = 2. The nitrogen's cache entry becomes two electrons so that later
                // unions count it that way.
                if (ambigNWithAromBondCount == 1)
                {
                    // the ambiguous nitrogen has to donate two electrons
                    for (int anyAtomIdx = ringbitset.nextSetBit(0); anyAtomIdx < atomCount && anyAtomIdx >= 0;
                             anyAtomIdx = ringbitset.nextSetBit(anyAtomIdx + 1))
                    {
                        if (eDonorCache[anyAtomIdx] == AMBIGUOUS_N_WITH_AROMBOND)
                        {
                            eDonorCache[anyAtomIdx] = AROMATOM_ADDING_2_ELECTRONS;
                            break;
                        }
                    }
                    return DL_AROMATIC;
                } else
                {
                    return DL_AROMATIC;
                }
            }
        }
        return NOT_CALCULATED;
    }

    /**
     * Used when the ring already reaches 2 modulo 4. Its ambiguous aromatic-bond nitrogens are
     * pinned to the given donation (1 from the caller), so unions read a definite value.
     */
    static final void setAromN(BitSet ringbitset, int[] eDonorCache, int elekdonoresets)
    {
        int end = ringbitset.length();
        for (int nitrogenatomidx = ringbitset.nextSetBit(0); nitrogenatomidx < end && nitrogenatomidx >= 0;
                nitrogenatomidx = ringbitset.nextSetBit(nitrogenatomidx + 1))
        {

            if (eDonorCache[nitrogenatomidx] == AMBIGUOUS_N_WITH_AROMBOND)
            {
                eDonorCache[nitrogenatomidx] = elekdonoresets;
            }
        }
    }

    /**
     * Atoms with more than three bonds are aliphatic. Every classification code from sp2new is
     * passed through. A plain 1 is checked per element. A neutral atom with no ring double bond
     * falls back to lone-pair counting, where a donation of 0 means aliphatic.
     */
    static final int electronsAddednew(MoleculeGraph molGraph, int indexAtom, BitSet aromBonds, BitSet ringbitset, String markushAromAttProp, boolean aromAmbig)
    {
        MolAtom a = molGraph.getAtom(indexAtom);
        if (a.getBondCount() > 3)
        {
            return DL_ALIPHATIC;
        }
        int electrons = 0;
        int charge = a.getCharge();
        int atno = a.getAtno();
        int[] finalStatus = new int[]{indexAtom, -1};
        // Slot 1 receives the index of the partner across a double bond outside the bond set, or
        // stays -1.
        int res = sp2new(finalStatus, aromBonds, molGraph, ringbitset, markushAromAttProp);
        int npIdx = finalStatus[1];        
        if(res == ATOM_W_AROMBOND)
        {
            return ATOM_W_AROMBOND;
        }
        else if(res == ATOM_W_ANYBOND)
        {
            return  ATOM_W_ANYBOND;
        }
        else if(res == ATOM_W_S_D_BOND)
        {
            return  ATOM_W_S_D_BOND;
        }
        else if(res == ATOM_W_S_A_BOND)
        {
            return  ATOM_W_S_A_BOND;
        }
        else if(res == ATOM_W_D_A_BOND)
        {
            return  ATOM_W_D_A_BOND;            
        }
        else if(res == AROMATOM_ADDING_0_ELECTRON)
        {
            return  AROMATOM_ADDING_0_ELECTRON;
        }
        else if(res == AROMATOM_ADDING_2_ELECTRONS)
        {
            return AROMATOM_ADDING_2_ELECTRONS;
        }
        else if(res == AMBIGUOUS_N)
        {
            return AMBIGUOUS_N;
        }
        else if (res == AMBIGUOUS_N_WITH_AROMBOND)
        {
            return AMBIGUOUS_N_WITH_AROMBOND;
        }
        else if (res == ATOM_ADDING_0_ELECTRON)
	    {
	        return ATOM_ADDING_0_ELECTRON;
	    }
        else if (res == ATOM_ADDING_2_ELECTRONS)
        {
            return ATOM_ADDING_2_ELECTRONS;
        }
        else if (res == DL_ALIPHATIC)
        {
            return DL_ALIPHATIC;
        }
        else if(res == MARKUSH_AMBIGUOUS)
        {
            return MARKUSH_AMBIGUOUS;
        }
        
        // One electron from a double bond. S and Se keep it only as a cation of valence 3. N and P
        // need a suitable charge and valence. An atom list needs a member in the aromatic SMILES
        // subset. Other elements keep it.
        if (res == 1)
        {
            if (atno == 16 || atno == 34)
            {
                if (charge == 1 && a.getValence() == 3)
                {
                    return 1;
                }
                return DL_ALIPHATIC;
            } else if ((atno == 7) || (atno == 15))
            {
                // A neutral N or P of valence 5 counts only when its recorded double-bond partner
                // is oxygen (8). A rejected one survives only with at most two bonds, and then
                // contributes no electron.
                if ((charge == 1 && a.getValence() <= 5)
                        || (charge == 0 && (a.getValence() <= 3 || (a.getValence() == 5 && (npIdx != -1 && molGraph.getAtom(npIdx).getAtno() == 8)))))
                {
                    electrons++;
                } else
                {
                    if (a.getBondCount() > 2)
                    {
                        return DL_ALIPHATIC;
                    }
                }
            } else if (atno == 128)
            {
                int[] al = a.getList();
                int vegeig = al.length;
                for (int i = 0; i < vegeig; i++)
                {
                    if (MolAtom.isAromaticSMILESSubset(al[i]))
                    {
                        electrons++;
                        return electrons;
                    }
                }
                return DL_ALIPHATIC;
            } else
            {
                electrons++;
            }
        } else
        {
            // The atom has no qualifying double bond. Query aromatic atoms become open slots
            // before any element rule is applied.
            if (a.getQueryAromaticity() == 1)
            {
                return QUERYAROMATOM;
            }
            
            if (atno == 129)
            {
                return DL_UNKNOWN;
            }
            
            // Negative codes pass through unchanged. A donation of 0 makes the atom, and so the
            // ring, aliphatic.
            electrons = electronsWithoutDoubleBond(a, molGraph, markushAromAttProp, aromAmbig);
            if (electrons < NOT_CALCULATED)
            {
                return electrons;
            }
            if (electrons == 0)
            {
                return DL_ALIPHATIC;
            }
        }
        return electrons;
    }

    /**
     * Classifies one ring atom by its bond types. The result is 1 for a one-electron donor, a
     * negative code, or NOT_CALCULATED for an atom with only single bonds. atomidx is an in/out
     * pair: slot 0 is the atom, slot 1 receives the exocyclic double-bond partner.
     */
    private static final int sp2new(int[] atomidx, BitSet aromBonds, MoleculeGraph molGraph, BitSet ringbitset, String markushAromAttProp)
    {        
        int indexAtom = atomidx[0];
        MolAtom a = molGraph.getAtom(indexAtom);
        // An atom carrying the property key, whatever its value, is excluded from every ring.
        if(a.containsPropertyKey(Aromata.DO_NOT_AROMATIZE)) return DL_ALIPHATIC;
        // Markush extension atoms are ambiguous when a property key is given and aliphatic
        // otherwise.
        if (aromElementsMarkushExt(a))
        {
            if(markushAromAttProp != null) {
              a.putProperty(markushAromAttProp, MARKER);
              return MARKUSH_AMBIGUOUS;
            }
            return DL_ALIPHATIC;
        }
        
        if (a.getBondCount() > 3)
        {
            return DL_ALIPHATIC;
        }
        // Pseudo atoms whose alias begins with M or X are excluded.
        if (a.isPseudo())
        {
            String aliasStr = a.getAliasstr();
            if (aliasStr != null && (aliasStr.startsWith("M") || aliasStr.startsWith("X")))
            {
                return DL_ALIPHATIC;
            }
        }
        
        int atno = a.getAtno();
        
        // Hypervalent N or P (valence above 5) and S or Se with twice-summed bond orders above 8
        // are excluded.
        if ((atno != 15 && atno != 7) || a.getValence() <= 5)
        {
            if ((atno != 16 && atno != 34) || a.twicesumbonds(true, false) <= 8)
            {

                int nrofdoublebonds = 0;
                int nrOfAromBonds = 0;
                int nrofAmbiguousAndAromBonds = 0;
                int nrOfAbsAmbiguousBond = 0;
                int nrOfDBondsInRing = 0;
                int nrOfSingleBonds = 0;
                int nrOfSingQBonds = 0;
                int nrOfAmbigAmbigBonds = 0;
                int nrBonds = a.getBondCount();

                // Bonds outside the graph are skipped, which matters for selections. A triple bond
                // excludes the atom at once, and each query bond type marks the atom when a
                // property key is given.
                for (int i = nrBonds - 1; i >= 0; --i)
                {
                    MolBond b = a.getBond(i);
                    if (!molGraph.contains(b))
                    {
                        continue;
                    }
                    int flag = b.getType();
                    // A NONAROMATIC bond counts only when both its atoms lie in the tested set.
                    if (b.getProperty(NONAROMATIC) != null && isBondInRing(a, indexAtom, ringbitset, b, molGraph))
                    {
                        return DL_ALIPHATIC;
                    }

                    if (flag == 1)
                    {
                        nrOfSingleBonds++;
                    } else if (flag == AROMBOND)
                    {
                        nrOfAromBonds++;
                    } else if (flag == 2)
                    {
                        nrofdoublebonds++;
                        int ToIdx = molGraph.indexOf(b.getOtherAtom(a));
                        if (ToIdx >= 0 && !aromBonds.get(molGraph.indexOf(b)))
                        {
                            nrOfDBondsInRing++;
                            atomidx[1] = ToIdx;
                        }
                    } else if (flag == 3)
                    {
                        return DL_ALIPHATIC;
                    } else if (flag == 0)
                    {
                        if(markushAromAttProp != null) {
                          a.putProperty(markushAromAttProp, MARKER);
                        }
                        nrOfAbsAmbiguousBond++;
                    } else if (flag == SINGLE_OR_AROMATIC)
                    {
                        if(markushAromAttProp != null) a.putProperty(markushAromAttProp, MARKER);
                        nrofAmbiguousAndAromBonds++;
                    } else if (flag == DOUBLE_OR_AROMATIC)
                    {
                        if(markushAromAttProp != null) a.putProperty(markushAromAttProp, MARKER);
                        nrofdoublebonds++;
                        nrofAmbiguousAndAromBonds++;
                    } else if (flag == SINGLE_OR_DOUBLE)
                    {
                        if(markushAromAttProp != null) {
                          a.putProperty(markushAromAttProp, MARKER);
                        }
                        nrOfAmbigAmbigBonds++;
                    }
                }
                
                // Nitrogen with two aromatic bonds and no any or single-or-double bond gives 2
                // when it is neutral with one implicit H or one single bond, or anionic; otherwise
                // it gives 1.
                if (a.getAtno() == 7)
                {

                    if (nrOfAromBonds == 2)
                    {
                        if ((nrOfAbsAmbiguousBond == 0) && (nrOfAmbigAmbigBonds == 0))
                        {
                            if((nrofAmbiguousAndAromBonds == 0)
                                    && ((a.getCharge() == 0 && (a.getImplicitHcount() == 1 || nrOfSingleBonds == 1))
                                    || a.getCharge() == -1))
                            {
                                return ATOM_ADDING_2_ELECTRONS;
                            }
                            if (nrOfSingQBonds == 1)
                            {
                                return ATOM_ADDING_2_ELECTRONS;
                            } else
                            {
                                return 1;
                            }
                        }
                    } else if (nrOfAromBonds == 3)
                    {
                        // Three aromatic bonds: neutral N gives 2, a cation gives 1, and other
                        // charges are aliphatic.
                        int charge = a.getCharge();
                        if (charge == 0)
                        {
                            return ATOM_ADDING_2_ELECTRONS;
                        } else if (charge == 1)
                        {
                            return 1;
                        } else
                        {
                            return DL_ALIPHATIC;
                        }
                    } else
                    {
                        // Without double bonds, an odd-sized ring with or-aromatic bonds makes N a
                        // two-electron donor. A single aromatic bond with fewer than three bonds,
                        // or an any bond, leaves it ambiguous.
                        if (nrofdoublebonds == 0)
                        {
                            int ringCardinality = ringbitset.cardinality();
                            int paritasOfRC = ringCardinality % 2;
                            if (nrofAmbiguousAndAromBonds > 0 && (paritasOfRC == 1))
                            {
                                return ATOM_ADDING_2_ELECTRONS;
                            }
                            if (nrOfAromBonds > 0 && nrBonds < 3)
                            {
                                return AMBIGUOUS_N_WITH_AROMBOND;
                            }
                            if (nrOfAbsAmbiguousBond > 0 && nrBonds < 4)
                            {
                                return AMBIGUOUS_N;
                            }
                        } else if (nrofdoublebonds == 1)
                        {
                            if (nrofAmbiguousAndAromBonds > 0)
                                return AMBIGUOUS_N;
                        }
                    }
                }
                
                // If the only double bond is not the one outside the bond set, it is a ring double
                // bond and gives 1. Otherwise it is exocyclic, and the charge and partner decide.
                if (nrofdoublebonds == 1)
                {                    
                    if (nrOfDBondsInRing != 1) 
                    {
                        if (nrofAmbiguousAndAromBonds > 0)
                        {
                            return ATOM_W_D_A_BOND;
                        }
                        return 1;
                    } 
                    
                    // An exocyclic double bond on a radical atom is never aromatic.
                    if (a.getRadical() != 0)
                    {
                        return DL_ALIPHATIC;
                    }
                    
                    int charge = a.getCharge();
                    
                    // Neutral S gives 2 only with an oxygen partner. Neutral C gives 1 with a
                    // carbon partner and 0 otherwise, as in a ring carbonyl. Charged atoms other
                    // than N and P fall through to DL_UNKNOWN at the end.
                    if(atno != 7 && atno != 15)
                    {                           
                        if(charge == 0)
                        {
                            MolAtom atom = molGraph.getAtom(atomidx[1]);
                            int ai = atom.getAtno();
                                                    
                            if (atno == 16)
                            {
                                return ai == 8 ? ATOM_ADDING_2_ELECTRONS : DL_ALIPHATIC;
                            } else if (atno == 6)
                            {                            
                                if(markushAromAttProp != null && (aromElementsMarkushExt(atom) || ai == 128)) {
                                  atom.putProperty(markushAromAttProp, MARKER);
                                  return MARKUSH_AMBIGUOUS;
                                }
                                if (ai == 6)
                                {
                                    return 1;
                                }
                                return ATOM_ADDING_0_ELECTRON;
                            }  else 
                            {
                                return DL_ALIPHATIC;
                            }
                        }
                    }
                    else
                    {
                        if (charge != 1)
                        {
                            return DL_ALIPHATIC;
                        }
                        return 1;
                    }
                } else if (nrofdoublebonds == 0)
                {
                    // Two or more aromatic bonds: twoAromBondConnection decides, and its result is
                    // wrapped in the aromatic-atom codes. With fewer, the kind of query bond picks
                    // the code. Plain single bonds return NOT_CALCULATED for lone-pair counting.
                    if (nrOfAromBonds > 1)
                    {
                        int bondTypeNr = twoAromBondConnection(a, molGraph, aromBonds);
                        if (bondTypeNr == ATOM_ADDING_2_ELECTRONS)
                        {
                            return AROMATOM_ADDING_2_ELECTRONS;
                        } else if (bondTypeNr == ATOM_ADDING_0_ELECTRON)
                        {
                            return AROMATOM_ADDING_0_ELECTRON;
                        } else if (bondTypeNr == ATOM_ADDING_2_ELECTRONS)
                        {
                            return AROMATOM_ADDING_2_ELECTRONS;
                        } else 
                        {
                            return ATOM_W_AROMBOND;
                        }
                    } else
                    {
                        if (nrOfAromBonds > 0)
                        {
                            return ATOM_W_AROMBOND;
                        } else if (nrOfAmbigAmbigBonds > 0)
                        {
                            return ATOM_W_S_D_BOND;
                        } else if (nrofAmbiguousAndAromBonds > 0)
                        {
                            return ATOM_W_S_A_BOND;
                        } else if (nrOfAbsAmbiguousBond > 0)
                        {
                            return ATOM_W_ANYBOND;
                        } else {
                            return NOT_CALCULATED;
                        }
                    }
                } else if (nrofdoublebonds > 1)
                {
                    // More than one double bond is accepted only when exactly two exist and one of
                    // them lies outside the bond set: 2 - 1 = 1 gives one electron. Two inside the
                    // set give 2 - 0 and are aliphatic.
                    if (nrOfDBondsInRing > 1)
                    {
                        return DL_ALIPHATIC;
                    } else if (nrofdoublebonds - nrOfDBondsInRing <= 1)
                    {
                        return 1;
                    } else
                    {
                        return DL_ALIPHATIC;
                    }
                }
                return DL_UNKNOWN;
            } else
            {
                return DL_ALIPHATIC;
            }
        }
        return DL_ALIPHATIC;
    }
    
    /**
     * Checks that both ends of the bond are in the tested atom set.
     */
    private static boolean isBondInRing(MolAtom a, int indexAtom, BitSet ringbitset, MolBond b, MoleculeGraph molGraph)
    {
        int toAtnoAt = molGraph.indexOf(b.getOtherAtom(a));
        return ringbitset.get(indexAtom) && ringbitset.get(toAtnoAt);
    }
    
    /**
     * Exocyclic double-bond rule. N or P must be a cation and gives 1. Neutral S gives 2 only
     * toward oxygen. Other neutral atoms give 1 toward carbon and 0 otherwise; a radical is
     * aliphatic.
     */
    static final int exocyclicDoubleBondCheck(MolAtom a, MolAtom exoAtom, String markushAromAttProp)
    {
        int elekDonationOnExo = 0;
        int atno = a.getAtno();
        int charge = a.getCharge();
        if (a.getRadical() != 0)
        {
            return DL_ALIPHATIC;
        }                           
        
        if (atno == 7 || atno == 15)
        {
            if (charge != 1)
            {
                return DL_ALIPHATIC;
            }
            elekDonationOnExo++;
        } else
        {
            if (charge == 0)
            {
                int ai = exoAtom.getAtno();
                if (atno == 16)
                {
                    return ai == 8 ? ATOM_ADDING_2_ELECTRONS : DL_ALIPHATIC;
                } 
                
                if(markushAromAttProp != null && (aromElementsMarkushExt(exoAtom) || ai == 128)) {
                  exoAtom.putProperty(markushAromAttProp, MARKER);
                  return MARKUSH_AMBIGUOUS;
                }
                if (exoAtom.getAtno() == 6)
                {
                    elekDonationOnExo++;
                }
            }
        }
        return elekDonationOnExo;
    }

    /**
     * Donation of an atom between single ring bonds, from the lone-pair table. In ambiguous mode,
     * two-electron donors and the special atom codes are reported as five-membered ring
     * ambiguities. List members must agree, and lone carbons follow their charge.
     */
    static final int electronsWithoutDoubleBond(MolAtom a, MoleculeGraph molGraph, String markushAromAttProp, boolean aromAmbig)
    {

        int electronDonors = NOT_CALCULATED;
        int atno = a.getAtno();
        
        // These atom codes and the AH/QH pseudo atoms cannot be decided for a five-membered ring,
        // so the ring is reported ambiguous.
        if (aromAmbig && (atno == 131 || atno == 132 || atno == 129 || ambig5AdditionalAtom(a)))
        {
            return AMBIGUOUS_FIVEM_RA;
        }
        
        int charge = a.getCharge();
        boolean isList = atno == 128;
        int[] atoms = isList ? a.getList() : null;
        int cnt = (isList) ? atoms.length : 1;
        // Edge count and valence come from getRealEdgeCount and getRealValence, so that bonds
        // outside a selection do not count.
        for (int i = 0; i < cnt; i++)
        {
            atno = isList ? atoms[i] : atno;
            if (!aromAmbig && (atno == 16 || atno == 34) && getRealEdgeCount(a, molGraph) > 2)
            {
                return DL_ALIPHATIC;
            }

            if ((charge <= 0) && (getRealValence(a, molGraph) < 4) && (atno < 139))
            {
                if (i == 0)
                {
                    electronDonors = ELECTRONS[atno];
                    if (aromAmbig && electronDonors == ATOM_ADDING_2_ELECTRONS) return AMBIGUOUS_FIVEM_RA;
                } 
                else if(aromAmbig) {
                    electronDonors = ELECTRONS[atno];
                    if (electronDonors == 2) { 
                      return AMBIGUOUS_FIVEM_RA;
                    }
                }
                else if (electronDonors != ELECTRONS[atno])
                {
                    if (markushAromAttProp != null)
                    {
                        a.putProperty(markushAromAttProp, MARKER);
                        return MARKUSH_AMBIGUOUS;
                    } else
                    {
                        return DL_ALIPHATIC;
                    }
                }
            }
            // A lone carbon gives 2 as an anion and 0 as a cation. A neutral one is aliphatic,
            // because it has no double bond and no lone pair.
            if (cnt == 1)
            {
                if (atno == 6)
                {
                    if (charge == -1)
                    {
                        return ATOM_ADDING_2_ELECTRONS;
                    } else if (charge == 1)
                    {
                        return ATOM_ADDING_0_ELECTRON;
                    } else
                    {
                        return DL_ALIPHATIC;
                    }
                }
            }
        }
        return electronDonors;
    }
    
    /**
     * Donation of an atom with at least two aromatic bonds and no double bond. Pyridine-type N: 2
     * bonds + 0 H is not 3, so 1. Pyrrole-type NH: 2 + 1 = 3 keeps the lone-pair value 2, provided
     * the table lookup applied.
     */
    static final int twoAromBondConnection(MolAtom a, MoleculeGraph molGraph, BitSet aromBonds)
    {
        int eDon = 1;
        int atno = a.getAtno();
        int charge = a.getCharge();
        // The table lookup is skipped for S or Se with more than two real edges, for positive
        // charges and for real valence of 4 or more; eDon then stays 1.
        if ((!((atno == 16 || atno == 34) && (getRealEdgeCount(a, molGraph) > 2)))
            &&         
            ((charge <= 0) && (getRealValence(a, molGraph) < 4) && (atno < 139)))
        {
            eDon = ELECTRONS[atno];
        }

        int bondCount = a.getBondCount();
        // Carbon ions give 2 (anion) or 0 (cation) when they carry one implicit H or three bonds,
        // and 1 otherwise.
        if((atno == 7 || atno == 15) && charge >= 0 && (bondCount + a.getImplicitHcount()) != 3) 
        {
            eDon = 1;
        }
        else if (atno == 7 && charge == -1 && bondCount == 3)
        {
            eDon = ATOM_ADDING_2_ELECTRONS;
        }
        else
        {
            if (atno == 6)
            {
                if (charge == -1)
                {
                    return (a.getImplicitHcount() == 1 || bondCount == 3) ? ATOM_ADDING_2_ELECTRONS : 1;
                }

                if (charge == 1)
                {
                    return (a.getImplicitHcount() == 1 || bondCount == 3) ? ATOM_ADDING_0_ELECTRON : 1;
                }
            }
            // If a double bond outside the bond set exists, its partner decides through
            // exocyclicDoubleBondCheck, and a 0 from it becomes ATOM_ADDING_0_ELECTRON.
            int[] result = new int[3];            
            hasDoubleBond(result, a, molGraph, aromBonds, null);
            int doublebondAAtIdx = result[2];
            if(doublebondAAtIdx == AMBIGUOUS_BOND)
            {
                return AMBIGUOUS_BOND;
            }
            MolAtom aranyAtom = null;
            if (doublebondAAtIdx >= 0)
            {
                aranyAtom = molGraph.getAtom(doublebondAAtIdx);
            }
            if (doublebondAAtIdx >= 0 )
                {
                    int eDon1 = exocyclicDoubleBondCheck(a, aranyAtom, null);
                    eDon = (eDon1 != NOT_CALCULATED) ? eDon1 : ATOM_ADDING_0_ELECTRON;
                }
        }
        return eDon;

    }

    /**
     * Looks only at the bonds from ring[indx] to its two ring neighbours, wrapping at the ends, so
     * consecutive ring atoms must be bonded in the table.
     */
    static final int doubleBondNumberInRing(int indx, int[] ring, MoleculeGraph molGraph, BondTable btable)
    {
        int ringSize = ring.length;
        int ai = ring[indx];
        int otherai = ring[(indx + ringSize - 1) % ringSize];
        int e = ring[(indx + 1) % ringSize];
        MolBond ringBond1 = molGraph.getBond(btable.getBondIndex(ai, e));
        if(ringBond1.getProperty(NONAROMATIC) != null)
        {
            return NONAROMATIC_MARKER;
        }
        
        int flag = ringBond1.getType();
        MolBond ringBond2 = molGraph.getBond(btable.getBondIndex(ai, otherai));        
        if(ringBond2.getProperty(NONAROMATIC) != null)
        {
            return NONAROMATIC_MARKER;
        }
        int flag2 = ringBond2.getType();
        // Two aromatic bonds give 1. Double plus double, or any triple or query type, gives 2.
        if (flag == 1 && flag2 == 1)
        {
            return 0;
        } else if (((flag == 2) || (flag == AROMBOND))
                && ((flag2 == 1) || (flag2 == AROMBOND)))
        {
            return 1;
        } else if (((flag2 == 2) || (flag2 == AROMBOND))
                && ((flag == 1) || (flag == AROMBOND)))
        {
            return 1;
        } else
        {
            return 2;
        }
    }

    /**
     * Rejects atoms in repeating-unit Sgroups, with more than three bonds, or marked
     * DO_NOT_AROMATIZE. Also rejects N or P with valence 6 or more, S or Se with twice-summed
     * orders of 8 or more, carbon with four neighbours including implicit H, and M or X pseudo
     * atoms.
     */
    static final boolean sp2(MolAtom a)
    {
        if (getSmallestRepeatingUnitSgroupForAtom(a) != null)
        {
            return false;
        }

        if (a.getBondCount() > 3)
        {
            return false;
        }
        if(a.containsPropertyKey(Aromata.DO_NOT_AROMATIZE)) return false;
                
        int atno = a.getAtno();
        if (atno == 15 || atno == 7)
        {
            return a.getValence() < 6;
        } else if (atno == 16 || atno == 34)
        {
            return a.twicesumbonds(true, false) < 8;
        } else if (atno == 6)
        {
            return a.getBondCount() + a.getImplicitHcount() < 4;
        } else if(a.isPseudo()) {
            String aliasStr = a.getAliasstr();
            if(aliasStr != null && (aliasStr.startsWith("M") || aliasStr.startsWith("X"))) return false;
        }  
        
        return true;
    }
    
    /**
     * Yields the smallest containing Sgroup only if it is a repeating unit. For graphs that are
     * not Molecule instances it yields null.
     */
    private static Sgroup getSmallestRepeatingUnitSgroupForAtom(MolAtom atom) {
        Sgroup sg = null;
        MoleculeGraph mol = atom.getParent();
        if (mol instanceof Molecule)
        {
            sg = ((Molecule)mol).findSmallestSgroupContaining(atom);
            if (!(sg instanceof RepeatingUnitSgroup)) {
                sg = null;
            }
        }
        return sg;
        
    }

    /**
     * Fills ret with the double-bond count, the number of double bonds outside the bond set, and
     * the partner index of the last such bond. Without a property key, aromatic and
     * double-or-aromatic bonds raise a zero count to 1. With a key, a double-or-aromatic bond ends
     * the scan with AMBIGUOUS_BOND.
     */
    static final int hasDoubleBond(int ret[], MolAtom a, MoleculeGraph molGraph, BitSet aromBonds, String markushAromAttProp)
    {
    	int nrofdoublebonds = 0;
        boolean hasAmbiguousAndAromBond = false;
        int ToAt = -1;
        int nrOfDBondsInRing = 0;                        
        int nrBonds = a.getBondCount();
        for (int i = 0; i < nrBonds; i++)
        {
            MolBond b = a.getBond(i);
            if (!molGraph.contains(b))
            {
                continue;
            }
            int flag = b.getType();
            
            if (flag == 2)
            {
                nrofdoublebonds++;
                if (!aromBonds.get(molGraph.indexOf(b)))
                {
                    ToAt = molGraph.indexOf(a.getLigand(i));
                    nrOfDBondsInRing++;
                }
            } else if (flag != AROMBOND && (markushAromAttProp != null || flag != DOUBLE_OR_AROMATIC))
            { 
                if(markushAromAttProp != null && flag == DOUBLE_OR_AROMATIC) {
                    ret[0] = 1;
                    ret[1] = 0;
                    ret[2] = AMBIGUOUS_BOND;
                    a.putProperty(markushAromAttProp, MARKER);
                    a.getLigand(i).putProperty(markushAromAttProp, MARKER);
                    return 1;
                }
            } else
            {
                hasAmbiguousAndAromBond = true;
            }
        }
        if (nrofdoublebonds == 0 && hasAmbiguousAndAromBond)
        {
            nrofdoublebonds = 1;
        }        
        ret[0] = nrofdoublebonds;
        ret[1] = nrOfDBondsInRing;
        ret[2] = ToAt;
        return nrofdoublebonds;
    }

    /**
     * Counts double and double-or-aromatic bonds in the graph whether or not they lie in the ring,
     * so isCxnAromatic can reject atoms with two of them.
     */
    static final int doubleBond(MolAtom a, MoleculeGraph molGraph)
    {
        int doubleBondC = 0;
        int nrBonds = a.getBondCount();
        for (int i = 0; i < nrBonds; i++)
        {
            MolBond b = a.getBond(i);
            if (!molGraph.contains(b))
            {
                continue;
            }
            int flag = b.getType();
            
            if (flag == 2 || flag == DOUBLE_OR_AROMATIC)
            {
                doubleBondC++;
            }
        }
        return doubleBondC;
    }

    /**
     * Accepts a five-membered ring whose bonds are all aromatic except exactly one single bond.
     * Any other bond type rejects it.
     */
    static final boolean isAzuleneRing(int[] ring, MoleculeGraph molGraph, BondTable bondTable)
    {

        int singleBondCount = 0;
        int ringlen = ring.length;
        if (ringlen != 5)
        {
            return false;
        }
        
        for (int i = 0; i < ringlen; i++)
        {
            MolBond ringBond1 = molGraph.getBond(bondTable.getBondIndex(ring[i], ring[(i + 1) % ringlen]));
            int flag = ringBond1.getType();
            if (flag == 1)
            {
                singleBondCount++;
            } else if (flag != AROMBOND)
            {
                return false;
            }
        }
        return singleBondCount == 1;
    }

    static final boolean hasOnlyAromBonds(int[] ring, MoleculeGraph molGraph, BondTable bondTable)
    {
        int ringlen = ring.length;
        for (int i = 0; i < ringlen; i++)
        {
            MolBond ringBond1 = molGraph.getBond(bondTable.getBondIndex(ring[i], ring[(i + 1) % ringlen]));
            
            int flag = ringBond1.getType();
            if (flag != AROMBOND)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Aromatic SMILES elements plus the atom list code 128 and the codes 129, 132 and 136.
     */
    static final boolean isDaylightAromaticAtom(int an)
    {
        return MolAtom.isAromaticSMILESSubset(an)
                || an == 128
                || an == 129
                || an == 132
                || an == 136;
    }
                

    /**
     * For a selection, only bonds contained in it are counted; otherwise the atom's full bond
     * count is used.
     */
    static final int getRealEdgeCount(MolAtom a, MoleculeGraph molGraph)
    {
        if (molGraph instanceof SelectionMolecule)
        {
            int i = 0;
            int cnt = a.getBondCount();
            for (int j = 0; j < cnt; j++)
            {
                if (molGraph.contains(a.getBond(j)))
                {
                    i++;
                }
            }

            return i;
        } else
        {
            return a.getBondCount();
        }
    }

    /**
     * For a selection, bond orders are summed doubled: single 2, double 4, aromatic 3. Triple and
     * query types add 0. Example: two aromatic bonds and one single give 3+3+2 = 8, so the result
     * is 4.
     */
    static final int getRealValence(MolAtom a, MoleculeGraph molGraph)
    {
        if (molGraph instanceof SelectionMolecule)
        {
            int i = 0;
            int bondcnt = a.getBondCount();
            for (int j = 0; j < bondcnt; j++)
            {
                MolBond b = a.getBond(j);
                if (molGraph.contains(b))
                {
                    int k = b.getType();
                    i += ((k >= 3) ? ((k != AROMBOND) ? 0 : 3) : 2 * k);
                }
            }

            return i / 2;
        } else
        {
            return a.getValence();
        }
    }

    /**
     * Walks the ring bonds with wrap-around. Bonds already aromatic or or-aromatic keep their
     * type.
     */
    static final void setAromRing(MoleculeGraph molGraph, int[] ring, BondTable bondTable)
    {
        int ringlen = ring.length;
        for (int j = 0; j < ringlen; j++)
        {
            MolBond b = molGraph.getBond(bondTable.getBondIndex(ring[j], (j == ring.length - 1) ? ring[0] : ring[j + 1]));
            setToAromatic(b, false);
        }
    }
    
    /**
     * Single becomes single-or-aromatic and double becomes double-or-aromatic. Other types keep
     * their order, and the bits above the low four are preserved.
     */
    private static final void setToQueryAromatic(MolBond bond)
    {
        int bflags = bond.getFlags();
        int baord = bflags & 0xf;
        if (baord != AROMBOND && baord != SINGLE_OR_AROMATIC && baord != DOUBLE_OR_AROMATIC)
        {
            int other = bflags & ~0xf;
            switch (baord)
            {
                case 1:
                    baord = SINGLE_OR_AROMATIC;
                    break;
                case 2:
                    baord = DOUBLE_OR_AROMATIC;
                    break;
            }
            bond.setFlags(other | baord);
        }
    }

    /**
     * With aromatic false, bonds already aromatic or or-aromatic are left as they are. Otherwise
     * setToAromatic overwrites them with the plain aromatic type.
     */
    private static final void setToAromatic(MolBond bond, boolean aromatic)
    {
        int aord = bond.getFlags() & 0xf;
        if (!aromatic && (aord == AROMBOND || aord == SINGLE_OR_AROMATIC
                || aord == DOUBLE_OR_AROMATIC))
        {
            return;
        }
        setToAromatic(bond);        
    }

    private static final void setToAromatic(MolBond bond)
    {
        int actflag = bond.getFlags();
        int aord = actflag & 0xf;
        if (aord != AROMBOND)
        {
            // clears the bond type and query bond type bits
            bond.setFlags((actflag & ~0x1cf) | AROMBOND);
        }
    }

    /**
     * For each SSSR ring scored aromatic or ambiguous, collects its bond indexes if requested.
     * When aromatize is set, aromatic rings get plain aromatic bonds and ambiguous rings get query
     * aromatic bonds only when query bonds are enabled.
     */
    static final void setAromRing(int[] dlsting, MoleculeGraph molGraph, int[][] sssr, BondTable btable, boolean aromatize, boolean collectAromBonds, BitSet arombonds, boolean setQueryAromaticBonds)
    {
        final int sssrCount = sssr.length;
        for (int i = 0; i < sssrCount; i++)
        {
            int dl = dlsting[i];
            if (dl == DL_AROMATIC || dl == DL_AMBIGUOUS)
            {
                int[] aromRing = sssr[i];
                int cnt = aromRing.length;
                if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT)
                {
                    logger.finer("GENERAL aromatic " + toString(aromRing));
                }
                for (int j = 0; j < cnt; j++)
                {
                    int atIdx = aromRing[j];
                    int bIdx = btable.getBondIndex(atIdx, (j == aromRing.length - 1) ? aromRing[0] : aromRing[j + 1]);
                    if (collectAromBonds) {
                        arombonds.set(bIdx);
                    }
                    if (aromatize)
                    {
                        if (dl == DL_AMBIGUOUS)
                        {
                            if (setQueryAromaticBonds)
                            {
                                setToQueryAromatic(molGraph.getBond(bIdx));
                            }
                        } else
                        {
                            setToAromatic(molGraph.getBond(bIdx));
                        }
                        molGraph.getAtom(atIdx);
                    }
                }
            }
        }
    }

    /**
     * Clears the query aromaticity mark on every atom of the ring.
     */
    static final void setAromAtoms(MoleculeGraph molGraph, int[] aromRing)
    {
        for (int j = aromRing.length - 1; j >= 0; j--)
        {
            molGraph.getAtom(aromRing[j]).setQueryAromaticity(0);
        }
    }

    /**
     * Null counts as empty, matching the null returned by daylightAromatizationWithBitSet.
     */
    static final boolean isEmpty(BitSet bitset)
    {

        return bitset == null || bitset.isEmpty();
    }

    /**
     * A ring is aromatic only if every bond, including the closing bond from last to first atom,
     * is in the set; the first missing bond stops the check.
     */
    static final void separateAromNonaromRings(int[][] sssr, ArrayList<int[]> aromRing, ArrayList<int[]> nonAromRing, BitSet aromBonds, BondTable bondTable)
    {
        if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET)
        {
            logger.fine("separateAromNonaromRings");
        }
        for (int[] sssr1 : sssr)
        {
            boolean allBondIsAromatic = true;
            int ringAtomCount = sssr1.length;
            for (int i = 0; i < ringAtomCount; i++)
            {
                int tov = (i + 1) % ringAtomCount;
                if (!aromBonds.get(bondTable.getBondIndex(sssr1[i], sssr1[tov])))
                {
                    allBondIsAromatic = false;
                    break;
                }
            }
            
            if (logger.isLoggable(Level.FINER) && DEBUG_RINGDET)
            {
                logger.finer("ring " + toString(sssr1) + " aromatic " + allBondIsAromatic);
            }
            if (allBondIsAromatic)
            {
                aromRing.add(sssr1);
            } else
            {
                nonAromRing.add(sssr1);
            }
        }
    }

    /**
     * Sets selected rings to aromatic
     * 
     * ring indexes arrive in ringIdxes, according rings are set to aromatic in
     * dlstring.
     * 
     */
    static final void setSSSRtoAromatic(BitSet result, int[] dlstring, int[] ringIdxes)
    {
        // Bits are candidate positions, not SSSR indexes. ringIdxes translates them, so bit 1 with
        // ringIdxes[1] = 4 marks SSSR ring 4.
        for (int selectedRingIdx = result.nextSetBit(0); selectedRingIdx >= 0; selectedRingIdx = result.nextSetBit(selectedRingIdx + 1))
        {
            dlstring[ringIdxes[selectedRingIdx]] = DL_AROMATIC;
        }
    }

    /**
     * Link nodes and atom code 134 are treated as Markush extension atoms.
     */
    static final boolean aromElementsMarkushExt(MolAtom a)
    {
        if(a.isLinkNode())
        {
            return true;
        }
        int ano = a.getAtno();
        return ano == 134;
    }

    /**
     * Works on a clone so the caller's graph keeps its coordinate bonds.
     */
    static final MoleculeGraph removeCoordinativeBonds(MoleculeGraph molGraph)
    {
        MoleculeGraph clearMoleculeGraph = molGraph.clone();
        // Removing from the end keeps the indexes not yet visited valid.
        for (int i = clearMoleculeGraph.getBondCount() - 1; i >= 0; i--)
        {
            MolBond b = clearMoleculeGraph.getBond(i);
            if (b.isCoordinate())
            {
                clearMoleculeGraph.removeBond(b);
            }
        }
        return clearMoleculeGraph;
    }

    /**
     * Writes each saved type back under mask 15, the low four bits that hold the bond type. Bond i
     * of the graph must still be the bond recorded at index i.
     */
    static final void resetToOriginal(int[] originalBondType, MoleculeGraph molGraph)
    {
        
        int bondCount = originalBondType.length;
        for (int i = 0; i < bondCount; i++)
        {
            int flag = originalBondType[i];
            MolBond b = molGraph.getBond(i);
            b.setFlags(flag, 15);
        }
    }

    /**
     * Walks the original bonds and a separate clone index in step, skipping coordinate bonds, so
     * the clone must keep the remaining bonds in their original order. Only aromatic results are
     * copied; restored query types are not.
     */
    static final void transferInfo(MoleculeGraph clearMoleculeGraph, MoleculeGraph molGraph)
    {
        int clearIndex = 0;
        for (int i = 0; i < molGraph.getBondCount(); i++)
        {
            MolBond origBond = molGraph.getBond(i);
            if(!origBond.isCoordinate())
            {
                MolBond clearBond = clearMoleculeGraph.getBond(clearIndex);
                int nat = clearBond.getType();
                
                if (nat == AROMBOND)
                {
                    // Sets the low four bits to aromatic and clears the 0x1c0 bits, the same bits
                    // setToAromatic clears.
                    origBond.setFlags((origBond.getFlags() & ~0xf | (nat & 0xf)) & ~0x1c0);
                }
                clearIndex++;
            }
        }
    }

    /**
     * Any and double-or-aromatic ring bonds become aromatic. Single-or-aromatic bonds become
     * aromatic too, and if the bond's first ring atom is N or P with two bonds and no implicit H,
     * it gets one. Returns whether any bond changed.
     */
    static final boolean replaceBonds(int[] ring, MoleculeGraph molGraph, BondTable bondTable)
    {
        boolean detectedChange = false;
        int ringSize = ring.length;
        for (int j = 0; j < ringSize; j++)
        {
            int ai = ring[j];
            int bInd = bondTable.getBondIndex(ai, ring[(j + 1) % ringSize]);
            MolBond ringB = (MolBond) molGraph.getBond(bInd);
            int flag = ringB.getType();
            if (flag == ANYBOND || flag == DOUBLE_OR_AROMATIC)
            {
                ringB.setFlags(AROMBOND, 15);
                detectedChange = true;
            } else if (flag == SINGLE_OR_AROMATIC)
            {
                MolAtom a = molGraph.getAtom(ai);
                int atComplexNum = a.getAtno();
                boolean hasH = false;
                // Only the first atom of each bond in ring order is checked for the added
                // hydrogen.
                if (atComplexNum == 7 || atComplexNum == 15)
                {
                    if (a.getBondCount() == 2 && a.getImplicitHcount() == 0)
                    {
                        hasH = true;
                    }
                }
                ringB.setFlags(AROMBOND, 15);
                if (hasH)
                {
                    a.setImplicitHcount(1);
                }
                detectedChange = true;
            }
        }
        return detectedChange;
    }

    /**
     * Builds a fresh bond table from the graph and repairs each aromatic ring in turn.
     */
    static final void setQueryAromaticBonds(MoleculeGraph clearMoleculeGraph, ArrayList<int[]> aromRing, int[] originalBondType)
    {
        BondTable bondTable = clearMoleculeGraph.getBondTable();
        for (int j = 0; j < aromRing.size(); j++)
        {
            setQueryAromaticBonds(clearMoleculeGraph, aromRing.get(j), originalBondType, bondTable);
        }
    }

    /**
     * A ring is repaired only if some originally any or or-aromatic bond now has a different type.
     * Then single and double originals become or-aromatic, query originals get their type back,
     * and every touched atom's valence is rechecked.
     */
    static final void setQueryAromaticBonds(MoleculeGraph clearMoleculeGraph, int[] aromRing, int[] originalBondType, BondTable bondTable)
    {
        int aromRingSize = aromRing.length;
        boolean aromatProblem = false;
        for (int j = 0; j < aromRingSize; j++)
        {
            int nextIndex = (j + 1) % aromRingSize;
            int bInd = bondTable.getBondIndex(aromRing[j], aromRing[nextIndex]);
            MolBond origB = clearMoleculeGraph.getBond(bInd);
            int nat = origB.getType();
            int origType = originalBondType[bInd];
            
            if (origType == ANYBOND || origType == SINGLE_OR_AROMATIC || origType == DOUBLE_OR_AROMATIC)
            {
                if (nat != origType)
                {
                    aromatProblem = true;
                }
            }
        }
        
        // Originally aromatic bonds fall to the default case and stay plain aromatic.
        if (aromatProblem)
        {
            boolean[] atomIdxToValCheck = new boolean[clearMoleculeGraph.getAtomCount()];
            for (int j = 0; j < aromRingSize; j++)
            {
                int nextIndex = (j + 1) % aromRingSize;
                int bInd = bondTable.getBondIndex(aromRing[j], aromRing[nextIndex]);
                
                MolBond origB = clearMoleculeGraph.getBond(bInd);
                int origType = originalBondType[bInd];
                switch (origType)
                {
                    case ANYBOND:
                        origB.setFlags(ANYBOND, 15);
                        atomIdxToValCheck[aromRing[j]] = true;
                        atomIdxToValCheck[aromRing[nextIndex]] = true;
                        break;
                                                
                    case 1:
                        origB.setFlags(SINGLE_OR_AROMATIC, 15);
                        atomIdxToValCheck[aromRing[j]] = true;
                        atomIdxToValCheck[aromRing[nextIndex]] = true;
                        break;                        
                    case 2:
                        origB.setFlags(DOUBLE_OR_AROMATIC, 15);
                        atomIdxToValCheck[aromRing[j]] = true;
                        atomIdxToValCheck[aromRing[nextIndex]] = true;
                        break;                        

                    case SINGLE_OR_AROMATIC:
                        origB.setFlags(SINGLE_OR_AROMATIC, 15);
                        atomIdxToValCheck[aromRing[j]] = true;
                        atomIdxToValCheck[aromRing[nextIndex]] = true;
                        break;
                    case DOUBLE_OR_AROMATIC:
                        origB.setFlags(DOUBLE_OR_AROMATIC, 15);
                        atomIdxToValCheck[aromRing[j]] = true;
                        atomIdxToValCheck[aromRing[nextIndex]] = true;
                        break;

                    default:
                        break;
                }
            }
            for (int j = 0; j < atomIdxToValCheck.length; j++)
            {
                if (atomIdxToValCheck[j])
                {
                    clearMoleculeGraph.getAtom(j).valenceCheck();
                }
            }
        }        
    }

    /**
     * Runs on non-aromatic rings after replaceBonds. If an originally any or or-aromatic bond was
     * changed, the ring's query bonds get their original types back; single and double bonds keep
     * their current type.
     */
    static final void resetChangedBonds(MoleculeGraph clearMoleculeGraph, int[] nonAromRing, int[] originalBondType, BondTable bondTable)
    {
        int nonAromRingSize = nonAromRing.length;
        boolean aromatizedRing = false;
        for (int j = 0; j < nonAromRingSize; j++)
        {
            int nextIndex = (j + 1) % nonAromRingSize;
            int bInd = bondTable.getBondIndex(nonAromRing[j], nonAromRing[nextIndex]);
            MolBond origB = (MolBond) clearMoleculeGraph.getBond(bInd);
            int nat = origB.getType();
            int origType = originalBondType[bInd];
            if (origType == ANYBOND || origType == SINGLE_OR_AROMATIC || origType == DOUBLE_OR_AROMATIC)
            {
                if (nat != origType)
                {
                    aromatizedRing = true;
                }
            }
        }
        // Only the three query types are restored; the default case leaves every other bond
        // untouched.
        if (aromatizedRing)
        {
            for (int i = 0; i < nonAromRingSize; i++)
            {
                int nextIndex = (i + 1) % nonAromRingSize;
                int bInd = bondTable.getBondIndex(nonAromRing[i], nonAromRing[nextIndex]);                
                MolBond origB = (MolBond) clearMoleculeGraph.getBond(bInd);
                int origType = originalBondType[bInd];
                switch (origType)
                {
                   
                    case ANYBOND:
                        origB.setFlags(ANYBOND, 15);
                        break;
                    case SINGLE_OR_AROMATIC:
                        origB.setFlags(SINGLE_OR_AROMATIC, 15);
                        break;
                    case DOUBLE_OR_AROMATIC:
                        origB.setFlags(DOUBLE_OR_AROMATIC, 15);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Logging helper; atom indexes separated by spaces, with a trailing space.
     */
    static String toString(int[] aromRing)
    {
        StringBuilder sb = new StringBuilder();
        for (int v : aromRing)
        {
            sb.append(v).append(" ");
        }
        return sb.toString();
    }

    /**
     * Only pseudo atoms with alias AH or QH count here.
     */
    static boolean ambig5AdditionalAtom(MolAtom a) {
        if (a.isPseudo())
        {
            String s = a.getAliasstr();
            if (s.equals("AH") || s.equals("QH")) return true;
        }
        return false;
    }
    
    /**
     * Labels known codes by name and prints other values as an electron count. isCxnAromatic
     * passes its doubleBondNumber here.
     */
    private static void logEDonation(int i, int eDonation)
    {
        logger.finest(" atom " +
                i +
                " " +
                (
                        (eDonation == DL_ALIPHATIC) ? "DL_ALIPHATIC" :
                                (eDonation == DL_UNKNOWN) ? "DL+UNKNOWN" :
                                		(eDonation == QUERYAROMATOM) ? "QUERYAROMATOM" :
                                            (eDonation == MARKUSH_AMBIGUOUS) ? "AMBIGUOUS_ATOM" : 
                                            (eDonation == AMBIGUOUS_BOND) ? "AMBIGUOUS_BOND" :
                                                (eDonation == ATOM_ADDING_0_ELECTRON) ? "ATOM_ADDING_0_ELECTRONS" :
                                                        (eDonation == AROMATOM_ADDING_0_ELECTRON) ? "AROMATOM_ADDING_0_ELECTRONS" :
                                                            (eDonation == AROMATOM_ADDING_2_ELECTRONS) ? "AROMATOM_ADDING_2_ELECTRONS" :
                                                        "electrons " +
                                                                eDonation)
                );
    }
}
