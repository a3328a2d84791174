package beldetia.struc;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.Aromata;
import beldetia.core.calculations.DearomatizePlus;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.core.calculations.LonePairCounter;
import beldetia.core.calculations.ValenceCheck;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.calculations.valencecheck.ValenceCollection;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.core.spi.CleanerIface;
import beldetia.core.spi.HydrogenizeIface;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.graph.chemicalgraph.ChemicalGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.stereo.EZConfiguration;
import beldetia.util.LoggingUtil;
import beldetia.util.iterator.IteratorFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Molecule graph. Holds an array of {@link MolAtom atoms} and an array of
 * {@link MolBond bonds}. Atoms and bonds added with {@link #add(MolAtom)} and
 * {@link #add(MolBond)} are available with {@link #getAtom(int)} and
 * {@link #getBond(int)}; they are numbered from zero.
 */

public class MoleculeGraph implements MoleculeWithValence<MolAtom>, MoleculeForBuilder, Incomplecule, MTransformable, StereoConstants, Serializable {
    private static final Logger LOGGER = LoggingUtil.getLogger(MoleculeGraph.class);
    private static final long serialVersionUID = -2053719583816270190L;

    ////////////////////// static fields and inner classes ///////////////////

    protected static final int INITIAL_CAPACITY = 32;

    /**
     * Basic aromatization.
     * @see Aromata#basicAromatize()
     */
    public static final int AROM_BASIC = 1;

    /**
     * General aromatization.
     * @see Aromata#generalAromatize()
     */
    public static final int AROM_GENERAL = 2;

    /**
     * Loose aromatization.
     * @see Aromata#mdlAromatize()
     */
    public static final int AROM_LOOSE = 3;

    /**
     * Substructure aromatization.
     * @see Aromata#substrAromatize()
     */
    public static final int AROM_SUBSTRUCTURE = 4;

    /**
     * Ambiguous aromatization.
     * @see Aromata#ambigAromatize()
     */
    public static final int AROM_AMBIGUOUS = 5;

    /**
     * General dearomatization.
     * @see DearomatizePlus#dearomatize(MoleculeGraph)
     */
    public static final int DEAROM_GENERAL = 0;

    /**
     * Kekule structure check. Returns true to indicate the kekulization was
     * successful.
     * @see DearomatizePlus#huckelCheck(MoleculeGraph)
     */
    public static final int DEAROM_HUCKELCHECK = 1;

    /**
     * Kekule structure check. Returns true to indicate successful kekulization.
     * If not successful, a runtime exception is thrown.
     * @see DearomatizePlus#huckelCheck(MoleculeGraph)
     */
    public static final int DEAROM_HUCKELCHECK_EX = 2;

    public static final String INVALID_LINKNODE_MESSAGE = "Link node cannot be created from the specified configuration!";


    ///////////////////////////////////// attributes ////////////////////////////

    private transient MDocument theDocument = null;

    /**
     * MoleculeGraph dimension mask.
     */
    protected static final int DIM_MASK = 0x3;

    /**
     * Graph flag bits: 0x3 dimension, 0x4 absolute stereo, 0x8 multichiral, 0x10 auto ungroup,
     * 0x20 valence check, 0x40 the deprecated ambiguous flag.
     */
    private static final int ABS_STEREO_FLAG = 0x4;
    private static final int MULTICHIRAL_FLAG = 0x8;

    protected static final int AUTO_UNGROUP = 0x10;
    protected static final int VALENCE_CHECK = 0x20;

    /**
     * With this flag on, atom valences are considered AMBIGUOUS.
     *
     * @deprecated due the new valence check state the flag is obsolete
     */
    @Deprecated
    protected static final int VALENCE_CHECK_AMBIGUOUS = 0x40;

    /**
     * Remove bond or atom, clean nothing.
     * @see #removeBond(MolBond, int)
     * @see #removeAtom(MolAtom, int)
     */
    public static final int RMCLEANUP_NONE = 0x0;

    /**
     * Removal flags are a separate set from the graph flags, so sharing 0x20 with VALENCE_CHECK
     * does no harm. RMCLEANUP_ALL, masked with 0xFFFFFF5F, has 0x20 and 0x80 clear and so includes
     * EDGES, STEREO, MOBJECT and PARENTDOC.
     */
    protected static final int RMCLEANUP_FIXCOMPONENT = 0x20;

    /**
     * All cleanup options applied at the removal of atoms or bonds.
     * @see #removeBond(MolBond, int)
     * @see #removeAtom(MolAtom, int)
     */
    public static final int RMCLEANUP_ALL = 0xFFFFFF5F & ~RMCLEANUP_FIXCOMPONENT;

    /**
     * Clean (edges affected by the operation) corresponding to
     * to the removal of some atom/atoms/bond/bonds.
     * @see #removeBond(MolBond, int)
     * @see #removeAtom(MolAtom, int)
     */
    public static final int RMCLEANUP_EDGES = 0x1;

    /**
     * Clear all cached data. Used in {@link #clearCachedInfo(int)}.
     */
    public static final int CACHE_REMOVE_ALL = 0;

    /**
     * Cache removal flag for {@link #clearCachedInfo(int)}.
     */
    public static final int CACHE_REMOVE_CACHEMEMORY = 1;

    /**
     * Clean (bond stereo) corresponding to to the removal of some atom/atoms
     * /bond/bonds.
     * @see #removeBond(MolBond, int)
     * @see #removeAtom(MolAtom, int)
     */
    public static final int RMCLEANUP_STEREO = 0x2;

    /**
     * Clean (hydrogenized atom) corresponding to to the removal of some atom/atoms
     * /bond/bonds.
     * @see #removeBond(MolBond, int)
     * @see #removeAtom(MolAtom, int)
     */
    public static final int RMCLEANUP_MOBJECT = 0x4;

    /**
     * Clean (associated MolAtoms and MolBonds from MDocument) corresponding to to
     * the removal of some MolAtom/MolAtoms/MolBond/MolBonds.
     * @see #removeBond(MolBond, int)
     * @see #removeAtom(MolAtom, int)
     */
    public static final int RMCLEANUP_PARENTDOC = 0x40;


    public static final int GRINV_NOHYDROGEN = 0x01;
    public static final int GRINV_STEREO = 0x02;
    public static final int GRINV_OLDSTEREO = 0x04;
    public static final int GRINV_USEMAPS = 0x20;
    /**
     * Equals 0x27; GRINV_DONT_STORE (0x08) is not part of it.
     */
    public static final int GRINV_VALUE_OPTIONS = GRINV_NOHYDROGEN | GRINV_STEREO | GRINV_OLDSTEREO | GRINV_USEMAPS;
    /** The result is not stored. */
    public static final int GRINV_DONT_STORE = 0x08;

    /** Used in {@link #clearCachedInfo(int)}. */
    public static final int CACHE_REMOVE_GRINVMODULE = 2;

    /** Used in {@link #clearCachedInfo(int)}. */
    public static final int CACHE_REMOVE_PARITYMODULE = 4;

    /** Used in {@link #clearCachedInfo(int)}. */
    public static final int CACHE_REMOVE_AROMATAMODULE = 8;

    /**
     * @deprecated the ring set has no separate cache field
     */
    @Deprecated
    public static final int CACHE_REMOVE_SSSRMODULE = 16;

    /** Used in {@link #clearCachedInfo(int)}. */
    public static final int CACHE_REMOVE_TABS = 32;

    public static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * Equals 0x4000.
     */
    public static final int OMIT_POSTCLEAN = 1 << 14;

    /**
     * Basic fragmentation by simple bond cleavage, used by {@link #findBasicFrags(Class)}.
     */
    public static final int FRAG_BASIC = 0;

    /**
     * Fragmentation by simple bond cleavage, but keeps multicenter bonds.
     *
     */
    public static final int FRAG_KEEPING_MULTICENTERS = 1;

    /**
     * Fragmentation which keeps Sgroup units. This is similar to the
     * {@link #FRAG_KEEPING_MULTICENTERS} but it doesn't fragment the
     * polymer repeat units (super atoms).
     *
     */
    public static final int FRAG_KEEPING_SGROUPS = 2;

    /**
     * The number of supported kind fragmentations.
     * @see #FRAG_BASIC
     * @see #FRAG_KEEPING_MULTICENTERS
     * @see #FRAG_KEEPING_SGROUPS
     */
    public static final int FRAG_TYPE_COUNT = FRAG_KEEPING_SGROUPS + 1;


    /**
     * Forefather of this graph.
     */
    protected transient MoleculeGraph superGraph;

    /**
     * The direct parent; null for a root graph.
     */
    protected transient MoleculeGraph parentGraph;

    /**
     * Only the first atomCount slots hold atoms; the rest is spare capacity. An atom owned by this
     * graph has an index equal to its position.
     */
    protected transient MolAtom[] theAtoms;
    protected transient int atomCount;

    /**
     * Only the first bondCount slots hold bonds; an owned bond's index equals its position.
     */
    protected transient MolBond[] theBonds;
    protected transient int bondCount;

    /**
     * The origin is what an empty graph reports as its center, and it moves with transform().
     */
    protected transient double orix, oriy, oriz; // origin of structure

    /**
     * global MoleculeGraph flags. 0-1 bit is to specify 0D/2D/3D; keeps AUTO_UNGROUP and VALENCE_CHECK, too.
     * Initially 2D with valence check.
     */
    private transient int flags = VALENCE_CHECK | 2;

    /**
     * Cached results (aromatization, lone pairs, parity, saved caches) are valid only while this
     * still equals the value they were computed at.
     */
    protected transient long grinvCC = 0;  // graph invariant change count

    /**
     * A stack of saved cache states used by saveCache and restoreCache.
     */
    protected transient List<Object[]> cacheMemory;

    /**
     * Adjacency list. ctab[i] is a list of the neighbors of the i-th atom. Cache
     * table.
     *
     * @see #regenCtabs()
     */
    protected transient int[][] ctab = null;

    /**
     * Valid only while ctab is non-null.
     */
    protected transient BondTable btab = null;

    /** Graph search helper caching ring and fragment results. */
    public transient MoleculeGraphGearch gearch = null;

    /**
     * Parity calculation module.
     */
    private transient beldetia.core.calculations.Parity parityModule = null;

    /**
     * Module for aromatization.
      */
    private transient Aromata aromataModule = null;

    /**
     * Calculated lone pair counts of the atoms, see {@link #getLonePairCount(int)}.
     */
    private transient int[] lonePairCounts = null;

    /**
     * The change count at the time lonePairCounts was calculated.
     */
    private transient long lonePairCountsGrinvCC = 0;

    /**
     * Int array of the explicit number of lonepairs on each atoms.
     *
     * @see #getExplicitLonePairCount(int)
     */
    private transient int[] explicitLonePairCounts = null;

    /** MolProp container. */
    protected transient MPropertyContainer propertyContainer;

    /**
     * Default true. It is serialized, and changing it raises the change count.
     */
    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;

    /**
     * Whether any atom may have bicyclo stereo descriptors.
     */
    boolean hasBicycloStereo = false;


    /**
     * Helper class that provides all necessary services for
     * external modules for requesting various primitive data
     * about this MoleculeGraph.
     */
    private transient Smolecule theSmolecule = null;

    /**
     * Not transient, but written and read explicitly by writeObject and readObject.
     */
    private ValenceCheckOptions valenceCheckOptions = ValenceCheckOptions.DEFAULT;
    transient IteratorFactory factory;

    //////////////////////////////////// constructors ///////////////////////////

    /** Constructs a molecule-graph from a chemical graph. Atoms and bonds
     *   are added in the order of the indices specified in the graph.
     */
    MoleculeGraph(ChemicalGraph graph) {
        superGraph = this;
        // Checking is off while atoms and bonds are wired up directly. Switching it back on at the
        // end marks every atom as needing a valence check.
        setValenceCheckEnabled(false);

        // Clearing the dimension bits makes the graph 0D, so stereo is read from the atom and bond
        // flags set below.
        setFlags(getFlags() & ~DIM_MASK);
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;

        // The arrays are sized exactly, so the counts equal their lengths and the first later add
        // grows them.
        theAtoms = new MolAtom[graph.getNodeCount()];
        atomCount = theAtoms.length;
        theBonds = new MolBond[graph.getConnectionCount()];
        bondCount = theBonds.length;

        if (graph.isAbsoluteStereo()){
            setAbsStereo(true);
        }

        //copy atoms
        for (int i = 0; i < theAtoms.length; i++) {
            // Atoms are created and indexed in place; add() is bypassed, so no valence check or
            // cache reset runs for each atom.
            MolAtom atom = new MolAtom(graph.getAtomicNumber(i));
            atom.parentGraph = this;
            atom.index = i;
            atom.setImplicitHcount(graph.getImplicitHCount(i));

            atom.setCharge(graph.getCharge(i));
            atom.setRadicalValue(graph.getRadical(i));

            atom.setValenceProp(graph.getValenceProperty(i));
            atom.setStereoGroupType(graph.getEnhancedStereoGroupType(i).ordinal());

            // Only positive group numbers are stored.
            int grpId = graph.getEnhancedStereoGroupNumber(i);
            if (grpId > 0) {
                atom.setStereoGroupNumber(grpId);
            }

            Parity parity = graph.getLocalParity(i);
            if (parity.type() != ParityType.NONE) {
                // The parity goes into the low three flag bits, the bits getLocalParity reads in
                // 0D.
                atom.setFlags(parity.value().getInt(), 0x7);
            }

            atom.setMassno(graph.getIsotope(i));

            theAtoms[i] = atom;
        }

        //copy bonds
        for (int i = 0; i < theBonds.length; i++) {
            // The end atoms are taken from theAtoms, so all atoms must exist first. The bond type
            // is the enum ordinal.
            MolBond bond = new MolBond(theAtoms[graph.getEndPoint1(i)], theAtoms[graph.getEndPoint2(i)], graph.getBondType(i).ordinal());
            bond.setParent(this);
            bond.index = i;

            theBonds[i] = bond;
        }

        //copy MolAtom::theBonds array
        for (int i = 0; i < theAtoms.length; i++) {
            // Each atom's bond list follows the connection order given by the graph.
            final int[] connections = graph.getConnectionIndexes(i);
            theAtoms[i].bondCount = connections.length; //set bondCount
            theAtoms[i].theBonds = new MolBond[connections.length]; //MolAtom::theBonds initialization
            int j = 0;
            for (int connection : connections) {
                theAtoms[i].theBonds[j++] = theBonds[connection];
            }
        }

        //set stereo
        for (int i = 0; i < theBonds.length; i++) {
            // Single-bond stereo uses mask 48 (0x30), the bits transform() swaps.
            theBonds[i].setFlags(graph.getSingleBondStereo(i).getInt(), 48);
            // This runs after the bond lists are complete, so the end atoms know all their bonds
            // when the reference ligands are chosen.
            setDoubleBondStereo(graph, i);
        }

        setValenceCheckEnabled(true);
    }

    /**
     * Copies the cis/trans stereo of one bond. Nothing is set when either reference ligand is
     * missing. A non-zero local value is written after the global one, so it is the one that
     * remains.
     */
    private void setDoubleBondStereo(ChemicalGraph graph, int bondIdx) {
        MolBond bond = theBonds[bondIdx];
        MolAtom atom1 = bond.getCTAtom1();
        MolAtom atom4 = bond.getCTAtom4();
        if (atom1 != null && atom4 != null) {
            int atom1Idx = indexOf(atom1);
            int atom4Idx = indexOf(atom4);
            int stereoFlag = graph.getGlobalDoubleBondStereo(bondIdx, atom1Idx, atom4Idx).getInt();
            if (stereoFlag != 0) {
                bond.setStereo2Flags(bond.getCTAtom1(), bond.getCTAtom4(), stereoFlag);
            }
            stereoFlag = graph.getLocalDoubleBondStereo(bondIdx, atom1Idx, atom4Idx).getInt();
            if (stereoFlag != 0) {
                bond.setStereo2Flags(bond.getCTAtom1(), bond.getCTAtom4(), stereoFlag);
            }
        }
    }

    /**
     * A null parent makes this graph its own forefather. Otherwise it shares the parent's
     * forefather (the object getLock returns) and starts at the parent's location.
     */
    public MoleculeGraph(MoleculeGraph parentGraph, int atomCapacity, int bondCapacity) {
        theAtoms = new MolAtom[atomCapacity];
        theBonds = new MolBond[bondCapacity];
        atomCount = 0;
        bondCount = 0;

        if (parentGraph != null) {
            superGraph = parentGraph.superGraph;
            this.parentGraph = parentGraph;
        } else {
            superGraph = this;
            this.parentGraph = null;
        }

        if (parentGraph != null) {
            setLocation(parentGraph.getLocation());
        }
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;
    }

    public MoleculeGraph() {
        this(null, INITIAL_CAPACITY, INITIAL_CAPACITY);
    }


    ///////////////////////////////////// org-api ///////////////////////////////

    /**
     * Returns the parent of the MoleculeGraph.
     *
     * @return The parent of the MoleculeGraph, <code>null</code> if the molecule graph has no parent.
     */
    public final MoleculeGraph getParent() {
        return parentGraph;
    }


    /**
     * Returns the forefather of the MoleculeGraph.
     *
     * @return The forefather of the MoleculeGraph.
     */
    public final MoleculeGraph getForefather() {
        return superGraph;
    }

    /**
     * Returns the forefather, which can be used to synchronize on.
     *
     * @return The forefather.
     */
    public final Object getLock() {
        return superGraph;
    }

    public void add(MolAtom atom) {
        addAtom0(atom);
        resetCtab();
    }

    public void add(MolBond bond) {
        MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
        // The bond is registered on both end atoms first. Each add reports whether the bond was
        // new there, and only then is that atom checked.
        boolean add1 = a1.add(bond);
        boolean add2 = a2.add(bond);

        addBond0(bond);

        // Valence checks run only when both ends share the same non-null parent graph.
        boolean localBond = a1.getParent() == a2.getParent() && a1.getParent() != null;

        if (localBond && add1) {
            a1.valenceCheck();
        }

        if (localBond && add2) {
            a2.valenceCheck();
        }

        resetCtab();
    }

    /**
     * With checkParallel, a bond between two atoms already adjacent in the ctab is rejected; bonds
     * touching Sgroup atoms are exempt.
     */
    public void add(MolBond bond, boolean checkParallel) {
        final MolAtom atom1 = bond.getAtom1(), atom2 = bond.getAtom2();
        if (checkParallel && !(atom1 instanceof SgroupAtom) && !(atom2 instanceof SgroupAtom) && isBondParallelWith(bond)) {
            throw new IllegalArgumentException("Parallel bonds between MolAtoms aren't supported.");
        }
        add(bond);
    }

    protected void addAtom0(MolAtom atom) {
        int index = addAtomWithoutChangingIt(atom);
        atom.parentGraph = this;
        atom.index = index;
    }

    void addAtom0(MolAtom atom, boolean lock) {
        addAtom0(atom);
    }

    protected int addAtomWithoutChangingIt(MolAtom atom) {
        // An Sgroup atom takes the position of the leaving group atom of the last attachment point
        // whose leaving atom is in this graph; the atoms from there on shift up by one.
        if (atom instanceof SgroupAtom) {
            SgroupAtom sgatom = (SgroupAtom) atom;
            int index = atomCount;
            for (AttachmentPoint point : sgatom.getSgroup().getAttachmentPoints()) {

                if (point.getLeavingGroupAtom() != null) {
                    if (indexOf(point.getLeavingGroupAtom()) < atomCount && indexOf(point.getLeavingGroupAtom())!=-1) {
                        index = indexOf(point.getLeavingGroupAtom());
                    }
                }
            }
            // If no such position was found, index is still atomCount and the atom is appended
            // like any other.
            if (index < atomCount) {
                insertNullAtoms(index, 1);
                // On this path the atom's parent and index are set by replaceNullWithAtom.
                replaceNullWithAtom(index, atom);
                return index;
            }
        }

        return addSimpleAtomWithoutChangingIt(atom);
    }

    /**
     * Appends without touching the atom's parent or index. When the array is full it grows to
     * 2*(count+1), so 32 slots become 66.
     */
    protected int addSimpleAtomWithoutChangingIt(MolAtom atom) {
        int ai = atomCount;
        if (ai >= theAtoms.length) {
            MolAtom[] m = new MolAtom[2 * (ai + 1)];
            System.arraycopy(theAtoms, 0, m, 0, ai);
            theAtoms = m;
        }
        theAtoms[ai] = atom;
        atomCount++;

        return ai;
    }


    protected void addAtomToFragment(MolAtom atom) {
        add(atom);
    }

    protected void addBond0(MolBond bond) {
        int index = addBondWithoutChangingIt(bond);
        bond.setParent(this);
        bond.setIndex(index);
    }

    /**
     * Appends without touching the bond's parent or index, growing the same way as the atom array.
     */
    final protected int addBondWithoutChangingIt(MolBond bond) {
        int bi = bondCount;
        if (bi >= theBonds.length) {
            MolBond[] m = new MolBond[2 * (bi + 1)];
            System.arraycopy(theBonds, 0, m, 0, bi);
            theBonds = m;
        }
        theBonds[bi] = bond;
        bondCount++;
        return bi;
    }

    public void pack() {
        // The arrays are trimmed to the current counts, so the next add reallocates.
        int ai = atomCount;
        MolAtom[] atoms = new MolAtom[ai];
        System.arraycopy(theAtoms, 0, atoms, 0, ai);
        theAtoms = atoms;

        for (int i = 0; i < ai; i++) {
            theAtoms[i].pack();
        }

        int bi = bondCount;
        MolBond[] bonds = new MolBond[bi];
        System.arraycopy(theBonds, 0, bonds, 0, bi);
        theBonds = bonds;
    }

    public void removeAtom(MolAtom atom) {
        removeAtom(atom, RMCLEANUP_ALL);
    }

    public void removeAtom(int index) {
        removeAtom(index, RMCLEANUP_ALL);
    }

    public void removeBond(MolBond bond) {
        removeBond(bond, RMCLEANUP_ALL);
    }

    public void removeBond(int bond) {
        removeBond(bond, RMCLEANUP_ALL);
    }

    /**
     * Bonds are dropped without clearing their parent or index; each atom's bond list is emptied.
     */
    public void removeAllBonds() {
        theBonds = new MolBond[INITIAL_CAPACITY];
        bondCount = 0;
        for (int i = atomCount - 1; i >= 0; --i) {
            theAtoms[i].removeAllBonds();
        }
        resetCtab();
    }

    public void removeAll() {
        // make all removed atoms node-less
        for (int i = 0; i < atomCount; i++) {
            // Only atoms owned by this graph are detached.
            if (theAtoms[i].parentGraph == this) {
                theAtoms[i].parentGraph = null;
            }
        }
        atomCount = 0;
        bondCount = 0;
        theAtoms = new MolAtom[INITIAL_CAPACITY];
        theBonds = new MolBond[INITIAL_CAPACITY];
        resetCtab();
    }


    /**
     * Falls back to the document of the topmost ancestor; documents of intermediate ancestors are
     * not consulted here.
     */
    public MDocument getDocument() {
        MDocument md = this.theDocument;
        if (md == null) {
            MoleculeGraph mg = getParent();
            if (mg != null) {
                md = mg.getDocumentForChild(this);
            }
        }
        return md;
    }


    void setDocument(MDocument md) {
        this.theDocument = md;
    }


    /**
     * Returns the document of the nearest graph, this one included, that has one; null if none
     * does.
     */
    protected MDocument getParentDocument() {
        MDocument md = this.theDocument;
        MoleculeGraph mg = this;
        while (md == null) {
            mg = mg.getParent();
            if (mg == null) {
                return null;
            }
            md = mg.theDocument;
        }
        return md;
    }


    protected MDocument getDocumentForChild(MoleculeGraph child) {
        if (child == this) {
            return theDocument;
        }
        MoleculeGraph mg = getParent();
        return mg != null ? mg.getDocumentForChild(child) : theDocument;
    }


    /** Smolecule helper class. */
    public final Smolecule smol() {
        // Created on first use and kept until clearCachedInfo(CACHE_REMOVE_ALL).
        Smolecule res = this.theSmolecule;
        if (res == null) {
            res = this.theSmolecule = createSmolecule();
        }
        return res;
    }

    /** Gets a Smolecule implementation been able to serve
     *  external modules with the necessary data about this
     *  MoleculeGraph instance.
     */
    protected final Smolecule createSmolecule() {
        return new MySmolecule();
    }


    /** Sets structure dimension.
     *  @param dim 0, 2 or 3.
     */
    public void setDim(int dim) {
        if (dim != 0 && dim != 2 && dim != 3) {
            throw new IllegalArgumentException("Unknown molecule dimension in setDim: " + dim);
        }
        // switching to 0D: the stereo information is stored in the bond and atom flags
        if (getDim() != dim && dim == 0) {
            if ( getBondCount() > 0 && getAtomCount() >0){
                btab = getBondTable();
                ctab = getCtab();
                for (int i = 0; i < getBondCount(); i++) {
                    MolBond bond = getBond(i);
                    int stereo = 0;
                    // Only bond types listed in CAN_BE_CTDOUBLE are touched; every other bond
                    // keeps its flags unchanged.
                    if (MolBond.CAN_BE_CTDOUBLE[bond.getType()]) {
                        // The 0x1c0 bits hold the double-bond stereo. When both 0xc0 bits are
                        // already set, the stored value is kept as it is.
                        stereo = bond.getFlags() & 0x1c0;
                        if ((stereo & 0xc0) != 0xc0) {
                            int idx1 = indexOf(bond.getAtom1());
                            int idx2 = indexOf(bond.getAtom2());
                            if (canBeCTAtom(idx1, ctab[idx1], btab, idx2, false) && canBeCTAtom(idx2, ctab[idx2], btab, idx1, false)) {
                                if ( getDim() != 0) {
                                    // A wiggly neighbour or a degenerate geometry stores 0xc0.
                                    // Otherwise only the 0x100 bit is kept and the stereo
                                    // calculated from the coordinates is OR-ed in.
                                    if (MolBondUtil.hasBondWigglyNeighbour(bond) || MolBondUtil.isDegenerateCTBond(bond, this)) {
                                        stereo = 0xc0;
                                    } else {
                                        stereo &= 0x100;
                                        stereo |= bond.calcStereo2();
                                    }
                                }
                            } else if (getDim() == 0) {
                                stereo = 0;
                            }
                        }
                        // Only the 0x1c0 bits are written back; the bond type and wedge bits are
                        // left alone.
                        bond.setFlags(stereo, 0x1c0);
                    }
                }

                if (getDim() != 0) {
                    // Atom parities go into the low three flag bits. This applies to atoms with
                    // four or more bonds, to atoms with three bonds and one implicit hydrogen, and
                    // to two-bond atoms whose bonds are both double. All other atoms get zero.
                    for (int i = 0; i < getAtomCount(); i++) {
                        MolAtom atom = getAtom(i);
                        int valence = atom.getBondCount();
                        if ((valence == 3 && atom.getImplicitHcount() == 1) || valence >= 4) {
                            atom.setFlags(getLocalParity(i), 0x7);
                        } else if (valence == 2) {
                            boolean allDouble = true;
                            for (int j = 0; j < valence; j++) {
                                if (atom.getBond(j).getType() != 2) {
                                    allDouble = false;
                                    break;
                                }
                            }
                            if (allDouble) {
                                atom.setFlags(getLocalParity(i), 0x7);
                            } else {
                                atom.setFlags(0, 0x7);
                            }
                        } else {
                            atom.setFlags(0, 0x7);
                        }
                    }
                }
            }
        }

        // The dimension bits are changed only after the stereo has been stored, so the parity and
        // cis/trans calculations above still see the old dimension and use coordinates.
        setFlags((getFlags() & ~MoleculeGraph.DIM_MASK) | (dim & MoleculeGraph.DIM_MASK));
        // The change count is raised in this graph and every parent, because cached invariants and
        // parities may depend on the dimension.
        resetGrinvInParents();
    }

    public int getDim() {
        return getFlags() & DIM_MASK;
    }


    public int getFlags() {
        return flags;
    }


    protected void setFlags(int f) {
        flags = f;
    }


    public boolean isAbsStereo() {
        return (getFlags() & ABS_STEREO_FLAG) != 0;
    }


    public void setAbsStereo(boolean abs) {
        int f = getFlags();
        setFlags(abs ? f | ABS_STEREO_FLAG : f & ~ABS_STEREO_FLAG);
    }

    /**
     * Clears this molecule graph, removes all atoms and bonds. Doesn't detach the
     * atoms from this molecule graph.
     */
    public void clear() {
        // Atoms lose their attach parent Sgroup but keep their parent and index. The bonds,
        // caches, origin and dimension are reset by clearForImport.
        for (MolAtom atom : getAtomArray()) {
            atom.setAttachParentSgroup(null);
        }
        theAtoms = new MolAtom[INITIAL_CAPACITY];
        atomCount = 0;
        clearForImport(null);
    }


    public void clearForImport(String type) {
        theBonds = new MolBond[INITIAL_CAPACITY];
        bondCount = 0;
        ctab = null;
        btab = null;
        if (gearch != null) {
            gearch.clearResults();
        }
        incGrinvCC();
        orix = 0;
        oriy = 0;
        oriz = 0;
        // Only the dimension bits change, back to 2D; the other flags are kept.
        setFlags(2, DIM_MASK);

        aromataModule = null;

        lonePairCounts = null;
        lonePairCountsGrinvCC = 0;
        explicitLonePairCounts = null;
    }


    public void removeAtom(MolAtom atom, int flags) {
        int idx = indexOf(atom);
        if (idx >= 0) {
            removeAtom0(idx, flags);
        }
    }


    public void removeAtom(int atomIndex, int flags) {
        removeAtom0(atomIndex, flags);
    }


    private void removeAtom0(int atomIndex, int flags) {
        MolAtom atom_x = getAtom(atomIndex);

       /* If an outer atom of a link node is removed, change it to simple repeat unit*/
        if ((flags & RMCLEANUP_EDGES)!=0){
            for (int i=0; i<atom_x.getBondCount();i++){
                MolAtom ligand_y = atom_x.getLigand(i);
                if (ligand_y.getLinkNodeOuterAtom(0) != -1 && ligand_y.getLinkNodeOuterAtom(1) !=-1 && (ligand_y.getLigand(ligand_y.getLinkNodeOuterAtom(0)) == atom_x || ligand_y.getLigand(ligand_y.getLinkNodeOuterAtom(1)) == atom_x)) {
                    if (ligand_y.getMinRepetitions() != 1 || ligand_y.getMaxRepetitions() != 1) {
                        ligand_y.setMaxRepetitions(1);
                        ligand_y.setMinRepetitions(1);

                    }
                    ligand_y.setLinkNodeOuterAtom(0, -1);
                    ligand_y.setLinkNodeOuterAtom(1, -1);
                }
            }
        }

        // A plain hydrogen (atomic number 1, mass number 0) that has a bond gives one implicit
        // hydrogen back to its first neighbour, but only with RMCLEANUP_EDGES. For example, a
        // neighbour with 2 implicit H ends with 3.
        if (atom_x.getAtno() == 1 && atom_x.getMassno() == 0 &&
                atom_x.getBondCount() != 0) {
            MolAtom atom2 = atom_x.getLigand(0);
            // The neighbour's implicit count is read before the removal and incremented by one
            // afterwards.
            int implicitH = atom2.getImplicitHcount();
            // Below 3D the removal goes through removeH, which may carry the neighbour's stereo
            // over to the remaining ligands. In 3D the atom is simply removed.
            if (getDim() < 3) {
                removeH(atomIndex, flags);
            } else {
                removeAtom00(atomIndex, flags);
            }
            if ((flags & RMCLEANUP_EDGES) != 0) {
                atom2.setImplicitHcount(implicitH + 1);
            }
        } else {
            removeAtom00(atomIndex, flags);
        }

        // The document is updated only when RMCLEANUP_PARENTDOC is set. The nearest ancestor that
        // has a document is used.
        MDocument theDocument = getParentDocument();
        if (theDocument != null && (flags & RMCLEANUP_PARENTDOC) != 0) {
            theDocument.removeAtom(atom_x, flags);
        }
    }


    private void removeAtom00(int atomIndex, int flags) {
        MolAtom a = theAtoms[atomIndex];
        // The bond array is taken before the atom is detached, because the loop at the end removes
        // the bonds through this reference.
        MolBond[] b = a.theBonds;

        atomCount--;
        System.arraycopy(theAtoms, atomIndex + 1, theAtoms, atomIndex, atomCount - atomIndex);
        theAtoms[atomCount] = null;

        // The atom is detached only when this graph owns it. Its bicyclo stereo references in the
        // remaining atoms are dropped first.
        if (a.getParent() == this) {
            removeAtomFromAllBicycloStereo(a);
            a.parentGraph = null;
            a.index = 0;

        }

        // Every later atom owned by this graph moves down by one index; atoms owned by another
        // graph keep their stored index.
        for (int i = atomCount - 1; i >= atomIndex; --i) {
            MolAtom ao = getAtom(i);
            if (ao == null) {
                continue;
            }
            if (ao.getParent() == this) {
                ao.index--;
            }
        }

        // The bonds are removed from last to first. Under RMCLEANUP_EDGES each removal also takes
        // the bond out of this atom's own list, and going backwards keeps the unvisited entries in
        // place.
        for (int i = a.bondCount - 1; i >= 0; --i) {
            // eliminate the bonds of the removed atom from the molecule
            removeBond(b[i], flags);
        }

        resetCtab();
    }

    /**
     * When no atom is marked as having bicyclo stereo, the scan is skipped; otherwise the flag is
     * recalculated during the scan.
     */
    private void removeAtomFromAllBicycloStereo(MolAtom a) {
        if (hasBicycloStereo) {
            hasBicycloStereo = false;
            for (int i = 0; i < atomCount; i++) {
                if (theAtoms[i] != null) {
                    theAtoms[i].removeBicycloStereoContainingAtom(a);
                    hasBicycloStereo = hasBicycloStereo || (theAtoms[i].getBicycloStereo() != null);
                }
            }
        }
    }


    /**
     * The old atom is detached only if this graph owned it. The document forgets it only in that
     * case, and only when a different atom replaces it.
     */
    protected void setAtom0(int i, MolAtom a) {
        MolAtom a_old = getAtom(i);
        MoleculeGraph parent = null;
        if (a_old != null) {
            parent = a_old.getParent();
        }
        if (a_old != a) {
            if (a_old != null && a_old.getParent() == this) {
                a_old.parentGraph = null;
            }
        }

        replaceNullWithAtom(i, a);

        if (parent == this && a != a_old) {
            MDocument md = getParentDocument();
            if (md != null) {
                md.removeAtom(a_old, 0);
            }
        }

        // If the old atom still occurs at another position, its parent is set back to this graph;
        // its index field is not updated.
        if (a_old != null && indexOf(a_old) != -1) {
            a_old.parentGraph = this;
        }
    }

    @Deprecated
    public void setBond(int i, MolBond b) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        // The implicit hydrogen counts are saved here and restored at the end, so the valence
        // checks run during the replacement leave them unchanged.
        int h1 = a1.getNonQueryImplicitHcount(), h2 = a2.getNonQueryImplicitHcount();
        MolBond oldBond = theBonds[i];
        // When the new bond equals the old one but is a different object, each atom's first
        // reference to the old bond is replaced by the new one.
        if (b != oldBond && b.equals(oldBond)) {
            for (int j = 0; j < atomCount; j++) {
                MolAtom a = theAtoms[j];
                for (int k = 0; k < a.getBondCount(); k++) {
                    if (a.getBond(k) == oldBond) {
                        a.theBonds[k] = b;
                        break;
                    }
                }
            }
        }
        theBonds[i] = b;
        b.setParent(this);
        b.setIndex(i);
        // If the old bond still occurs elsewhere in the array, its index is set to that position.
        for (int n = 0; n < bondCount; n++) {
            if (theBonds[n] == oldBond) {
                oldBond.setIndex(n);
                break;
            }
        }
        // set valences but keep the implicit hydrogen counts
        if (b.getAtom1().add(b)) {
            b.getAtom1().valenceCheck();
        }
        if (b.getAtom2().add(b)) {
            b.getAtom2().valenceCheck();
        }

        resetCtab();
        a1.setNonQueryImplicitHcount(h1);
        a2.setNonQueryImplicitHcount(h2);
    }

    @Deprecated
    public void replaceBond(MolBond b, MolBond newBond) {
        int i = indexOf(b);
        if (i >= 0) {
            setBond(i, newBond);
        }
    }

    /**
     * Acts on the graph union, so every atom there gets the same value.
     */
    public final void setAtomSetSeqs(int ss) {
        MoleculeGraph g = getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; --i) {
            g.getAtom(i).setSetSeq(ss);
        }
    }


    public final void setBondSetSeqs(int ss) {
        MoleculeGraph g = getGraphUnion();
        for (int i = g.getBondCount() - 1; i >= 0; --i) {
            g.getBond(i).setSetSeq(ss);
        }
    }


    /**
     * Computes the graph invariants of the atoms with the given options.
     * @param out invariant array to be filled, as long as the number of the atoms of the molecule.
     * @param flags see GRINV_*
     * @return the number of distinct invariants.
     */
    public int getGrinv(int[] out, int flags) {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.getGrinv(out, flags);
    }

    /** Use {@link #getGrinv(int[], int)}.*/
    @Deprecated
    public int getGrinv(int[] out, boolean withStereo) {
        return getGrinv(out, withStereo ? GRINV_OLDSTEREO : 0);
    }


    /** Computes the graph invariants with the current options, see {@link #getGrinvOptions()}.*/
    public int getGrinv(int[] out) {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.getGrinv(out, gearch.getGrinvOptions());
    }

    /**
     * The atoms and bonds are shared with this graph, not cloned, and are added through the
     * methods that leave their parent and index alone.
     */
    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph mol = new MoleculeGraph();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom atom = getAtom(i);
            // Only plain hydrogens (mass number 0) are left out; isotopic hydrogens stay. A bond
            // is kept only when both of its ends are kept.
            if (atom.getAtno() != 1 || atom.getMassno() != 0) {
                mol.addAtomWithoutChangingIt(atom);
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond bond = getBond(i);
            MolAtom atom1 = bond.getAtom1(), atom2 = bond.getAtom2();
            if ((atom1.getAtno() != 1 || atom1.getMassno() != 0) && (atom2.getAtno() != 1 || atom2.getMassno() != 0)) {
                mol.addBondWithoutChangingIt(bond);
            }
        }
        return mol;
    }


    /**
     * Sets target array, so its elements remain in their order,
     * but the removed invariants become -1.
     * @param targetArray it is expected to be at least as long as the number of the atoms of this molecule.
     * @return the number of the invariants like {@link #getGrinv(int[])}
     */
    public int calcDehydrogenizedGrinv(int[] targetArray) {
        // graph of the non-hydrogen atoms, sharing atoms and bonds with this one
        MoleculeGraph mol = createDehydrogenizedReadOnlyGraph();
        int[] grinv = new int[mol.getAtomCount()];
        int ret = mol.getGrinv(grinv);

        // j advances only for kept atoms, in the same order as the filtering. Atoms [C, H, O] with
        // invariants [5, 7] give [5, -1, 7].
        for (int i = 0, j = 0; i < getAtomCount(); i++) {
            MolAtom atom = getAtom(i);
            if (atom.getAtno() == 1 && atom.getMassno() == 0) {
                targetArray[i] = -1;
            } else {
                targetArray[i] = grinv[j++];
            }
        }
        return ret;
    }


    /**
     * Returns an invariant array for atoms.
     * @return Array of invariants. Do NOT change!
     */
    protected int[] getGrinv() {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.getGrinv();
    }

    /**
     * Returns the graph invariant change count, incremented whenever the structure changes.
     */
    public final long getGrinvCC() {
        return grinvCC;
    }


    /**
     * Sets the graph invariant change count.
     */
    protected final void setGrinvCC(long grinvcc) {
        grinvCC = grinvcc;
    }


    /**
     * Increments the graph invariant change count.
     */
    protected final void incGrinvCC() {
        // The search helper's cached invariants are dropped before the count moves on.
        if (gearch != null) {
            gearch.resetGrinv();
        }

        grinvCC++;
    }

    protected final void incGrinvCC(boolean reset) {
        if (gearch != null) {
            gearch.resetGrinv(reset);
        }

        grinvCC++;
    }


    /**
     * Only the counter moves; results cached in the search helper are kept.
     */
    public final void incGrinvCCOnly() {
        grinvCC++;
    }


    /**
     * Walks the whole parent chain. btab is left in place but counts as stale, since getBondTable
     * rebuilds both tables whenever ctab is null.
     */
    protected void resetCtab() {
        MoleculeGraph mg = this;
        do {
            mg.ctab = null;
            MoleculeGraphGearch gearch = mg.gearch;
            if (gearch != null) {
                gearch.clearResults();
            }

            mg.incGrinvCC();
        } while ((mg = mg.parentGraph) != null);
    }

    protected final void resetGrinvInParents() {
        MoleculeGraph mg = this;
        do {
            mg.incGrinvCC();
        } while ((mg = mg.getParent()) != null);
    }

    protected void regenCtabs() {
        int ai = atomCount;
        int[][] ctab = new int[ai][];
        // nei is a scratch buffer reused for every atom; its first itemCount entries are copied
        // into ctab[i].
        BondTable btab = BondTable.createBondTable(ai);

        int[] nei = new int[ai];

        for (int i = 0; i < ai; i++) {
            MolAtom atom = theAtoms[i];
            int itemCount = 0;
            final int bondCount = MoleculeUtil.getBondCount(atom);

            for (int k = 0; k < bondCount; k++) {
                MolBond bond = MoleculeUtil.getBond(atom, k);
                MolAtom nbor = bond.getOtherAtom(atom);

                // An owned neighbour's index is read directly; any other neighbour is found by
                // identity search. Neighbours not in this graph (-1) are left out of the table.
                int j = (nbor.getParent() == this ? nbor.index : findAtom(nbor));

                if (j >= 0) {
                    // A bond index already recorded from the other end is reused. Otherwise it is
                    // looked up, and a bond not in this graph (-1) also leaves the neighbour out.
                    int bondidx = btab.getBondIndex(j, i);
                    if (bondidx < 0) {
                        bondidx = (bond.getParent() == this ? bond.getIndex() : findBond(bond));
                    }
                    if (bondidx >= 0) {
                        nei[itemCount++] = j;
                        btab.setBondIndex(i, j, bondidx);
                    }
                }
            }

            ctab[i] = new int[itemCount];
            System.arraycopy(nei, 0, ctab[i], 0, itemCount);
        }

        // The fields are assigned only after both tables are complete, and always together. This
        // is why getBondTable can test ctab alone.
        this.ctab = ctab;
        this.btab = btab;
    }


    /**
     * Adds explicit hydrogen atoms to all atoms with the specified mode.
     *
     * @param mode The mode by which to calculate the H number to be
     * changed.
     * @return <tt>true</tt> on success.
     */
    @Deprecated
    public boolean addExplicitHydrogens(int mode) {
        return addExplicitHydrogens(mode, null);
    }


    /**
     * Adds explicit hydrogen atoms to the specified atoms or to all atoms
     * if atomsToAdd is null, with the specified mode.
     *
     * @param mode The mode by which to calculate the H number to be
     * changed.
     * @param atomsToAdd The atoms to add hydrogens to, <code>null</code> means all atoms.
     * @return the result.
     */
    @Deprecated
    public boolean addExplicitHydrogens(int mode, MolAtom[] atomsToAdd) {
        HydrogenizeIface ptr = null;
        try {
            ptr = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }

        if (ptr != null) {
            return ptr.addHAtoms(this, atomsToAdd, mode);
        } else {
            return false;
        }
    }


    ///////////////////////  Hydrogen / Lonepair API /////////////////////

    /**
     * Adds explicit hydrogens or removes them, depending on the argument.
     */
    @Deprecated
    public boolean hydrogenize(boolean explicitize) {
        if (explicitize) {
            return addExplicitHydrogens(0, null);
        }
        return implicitizeHydrogens0(33, null, true);
    }


    /**
     * Adds explicit lone pairs to the atoms.
     *
     * @deprecated
     */
    @Deprecated
    public void addExplicitLonePairs() {
        HydrogenizeIface ptr = null;
        try {
            ptr = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }

        if (ptr != null) {
            ptr.addLonePairs(this, null);
        }
    }


    /**
     * Removes the explicit lone pairs.
     *
     * @deprecated
     */
    @Deprecated
    public void removeExplicitLonePairs() {
        HydrogenizeIface ptr = null;
        try {
            ptr = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }

        if (ptr != null) {
            ptr.removeLonePairs(this);
        }
    }


    /**
     * Removes explicit hydrogens from all atoms of the molecule.
     *
     * @param proc    the operation to be performed.
     * @deprecated
     */
    @Deprecated
    public final void implicitizeHydrogens(int proc) {
        implicitizeHydrogens(proc, null);
    }


    /**
     * Removes explicit hydrogens from the given atoms or from all atoms of the molecule.
     *
     * @param proc    the operation to be performed.
     * @param atoms The atoms to act on. <tt>null</tt> removes hydrogens from
     *              the whole molecule.
     * @deprecated
     */
    @Deprecated
    public void implicitizeHydrogens(int proc, MolAtom[] atoms) {
        implicitizeHydrogens(proc, atoms, true);
    }


    /**
     * @deprecated
     */
    @Deprecated
    public void implicitizeHydrogens(int proc, MolAtom[] atoms, boolean changeKnownX2Stereo) {
        implicitizeHydrogens0(proc, atoms, changeKnownX2Stereo);
    }


    /**
     * @deprecated
     */
    @Deprecated
    protected boolean implicitizeHydrogens0(int proc, MolAtom[] atoms, boolean changeKnownX2Stereo) {
        Object ptr = null;
        try {
            ptr = MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }

        if (ptr != null) {
            return ((HydrogenizeIface) ptr).removeHAtoms(this, atoms, proc, changeKnownX2Stereo);
        } else {
            return false;
        }
    }

    ///////////////////////////// auxillary methods /////////////////////////////

    /** Fuses with mol; if check is true, atoms and bonds already in this graph are not added again. */
    public void fuse(MoleculeGraph mol, boolean check) {
        fuse0(mol, check);
    }

    /** Fuses with mol, first checking identical atoms in this. */
    public final void fuse(MoleculeGraph mol) {
        fuse(mol, true);
    }

    protected void fuse0(MoleculeGraph mol, boolean check) {
        // The dimension is raised to the larger of the two. An empty graph also takes the other
        // graph's absolute stereo flag.
        updateDim(mol);

        int ai = atomCount, bi = bondCount;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            // With check set, an atom already in this graph is not added again; it is re-parented
            // to this graph at its existing index.
            int id = (check ? indexOf(atom) : -1);
            if (id < 0) {
                addAtom0(atom, false);
            } else {
                atom.parentGraph = this;
                atom.index = id;
            }
        }

        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            int id = (check ? indexOf(bond) : -1);
            if (id < 0) {
                addBond0(bond);
                // A newly added bond is registered on an end atom only if this graph owns that
                // atom, contains it, and the atom does not list the bond yet. Valence checks run
                // only for atoms that gained it.
                if (bond.getParent() == this) {
                    boolean add1 = false, add2 = false;
                    MolAtom a1 = bond.getAtom1();
                    if (a1.getParent() == this && a1.indexOf(bond) < 0 && contains(a1)) {
                        add1 = a1.add(bond);
                    }
                    MolAtom a2 = bond.getAtom2();
                    if (a2.getParent() == this && a2.indexOf(bond) < 0 && contains(a2)) {
                        add2 = a2.add(bond);
                    }
                    if (add1) {
                        a1.valenceCheck();
                    }
                    if (add2) {
                        a2.valenceCheck();
                    }
                }
            } else {
                bond.setParent(this);
                bond.setIndex(id);
            }
        }

        // The caches are cleared only if something was appended.
        if (atomCount != ai || bondCount != bi) {
            resetCtab();
        }
    }

    /**
     * Checks consistency of this molecule. In particular, looks at bond indices, bond
     * atoms.
     * @deprecated Use checkConsistency in {@link MoleculeUtil}
     */
    @Deprecated
    public void checkConsistency() {
        MoleculeUtil.checkConsistency(this);
    }

    /**
     * Checks consistency of this molecule. Only bond graph invariants are checked.
     * Do not call directly, use {@link #checkConsistency()} instead!
     */
    protected void checkBondConsistency() {
        // Every bond must appear in the bond lists of exactly two atoms, so the list entries total
        // twice the bond count (3 bonds give 6). Loop bonds are rejected as well.
        int bondCount = 0;
        boolean[] bondInAtom = new boolean[getBondCount()];
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom atom = getAtom(i);
            for (int j = 0; j < atom.getBondCount(); j++) {
                MolBond bond = atom.getBond(j);
                int bi = indexOf(bond);

                if (bi < 0) {
                    throw new RuntimeException(new Exception("structure does not contain " + bond));
                }
                bondInAtom[bi] = true;
            }
            bondCount += atom.getBondCount();
        }

        if (bondCount != 2 * getBondCount()) {
            throw new RuntimeException(new Exception("bond count is inconsistent"));
        }

        for (int i = 0; i < bondInAtom.length; i++) {
            if (!bondInAtom[i]) {
                MolBond bond = getBond(i);
                throw new RuntimeException(new Exception("bond " + i + " = " + bond + " is not known by any atom"));
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond bond = getBond(i);
            if (bond.getAtom1() == bond.getAtom2()) {
                throw new RuntimeException(new Exception("bond " + i + " = " + bond + " connects atom " + bond.getAtom1() + " with itself"));
            }

            if (indexOf(bond.getAtom1()) < 0) {
                throw new RuntimeException(new Exception("structure does not contain the first endpoint of bond " + i + " = " + bond + " (" + bond.getAtom1() + ")"));
            }
            if (indexOf(bond.getAtom2()) < 0) {
                throw new RuntimeException(new Exception("structure does not contain the second endpoint of bond " + i + " = " + bond + " (" + bond.getAtom2() + ")"));
            }
        }
    }


    protected final void updateDim(MoleculeGraph mol) {
        int d1 = mol.getDim();
        if (isEmpty()) {
            setDim(d1);
            setAbsStereo(mol.isAbsStereo());
        } else if (d1 > getDim()) {
            setDim(d1);
        }
    }

    /**
     * Merges two atoms.
     *
     * @param atom1 atom to be kept
     * @param atom2 atom to be merged into atom1
     * @deprecated
     */
    @Deprecated
    public void mergeAtoms(MolAtom atom1, MolAtom atom2) {
        if (atom1 == atom2) {
            return;
        }

        MolBond bond1 = null;
        MolBond bond2 = null;

        int minRepA = 0;
        int maxRepA = 0;

        // The link node setup is remembered by its outer bonds, because bond positions in atom1
        // change during the merge. If both atoms are link nodes, atom2's settings win.
        if (atom1.isLinkNode()) {
            bond1 = atom1.getBond(atom1.getLinkNodeOuterAtom(0));
            bond2 = atom1.getBond(atom1.getLinkNodeOuterAtom(1));
            minRepA = atom1.getMinRepetitions();
            maxRepA = atom1.getMaxRepetitions();
        }

        if (atom2.isLinkNode()) {
            bond1 = atom2.getBond(atom2.getLinkNodeOuterAtom(0));
            bond2 = atom2.getBond(atom2.getLinkNodeOuterAtom(1));
            minRepA = atom2.getMinRepetitions();
            maxRepA = atom2.getMaxRepetitions();
        }

        // Graphics objects that refer to atom2 are redirected to atom1. A graph inside a
        // RxnMolecule with no document of its own uses the reaction's document.
        MDocument md = this.getDocument();
        if (md == null && this.getParent() != null) {
            if (getParent() instanceof RxnMolecule) {
                md = getParent().getDocument();
            }
        }
        if (md != null) {
            md.replaceAtomInGraphicsObjects(atom2, atom1);
        }

        for (int i = atom2.bondCount - 1; i >= 0; --i) {
            MolBond bond = atom2.theBonds[i];

            int bondIdx = indexOf(bond);

            // The bond's atom2 end is moved onto atom1 before searching atom1 for an equal bond.
            if (bond.getAtom1() == atom2) {
                bond.setAtom1(atom1);
            } else {
                bond.setAtom2(atom1);
            }
            int idx12 = -1;
            for (int k = 0; k < atom1.bondCount; k++) {
                if (MolBondUtil.equals(atom1.theBonds[k], bond)) {
                    idx12 = k;
                    break;
                }
            }
            // A bond that joined atom1 and atom2 is now a loop on atom1 and is removed.
            if (bond.getAtom1() == atom1 && bond.getAtom2() == atom1) {
                if (bondIdx >= 0) {
                    removeBond(bondIdx);
                } else if (idx12 >= 0) {
                    atom1.removeBond(idx12);
                }
            } else if (idx12 >= 0) {
                // parallel bonds: keep the one that overrides the other
                MolBond discardableBond;
                MolBond bond2Old = atom1.theBonds[idx12];
                if (bond.overridesAtMerge(bond2Old)) {
                    discardableBond = bond2Old;
                    atom1.theBonds[idx12] = bond;
                } else {
                    discardableBond = bond;
                    bond = bond2Old;
                }
                // Both bonds are removed and the survivor is added again, so it ends up in this
                // graph once, with its parent set and valence checks run.
                removeBond(discardableBond);
                removeBond(bond);
                add(bond);
            } else if (contains(atom1)) {
                if (contains(bond)) {
                    if (atom1.add(bond)) {
                        atom1.valenceCheck();
                    }
                } else {
                    add(bond);
                }
            } else {
                atom1.insertBond(0, bond);
            }
        }

        // atom2 ends with no bonds. It is removed if atom1 is already in this graph; otherwise
        // atom1 takes atom2's position.
        atom2.removeAllBonds();
        int atom2Idx = indexOf(atom2);
        if (atom2Idx >= 0) {
            if (contains(atom1))
                removeAtom(atom2Idx);
            else
                setAtom(atom2Idx, atom1);
        } else {
            removeAtom(atom2);
            if (!contains(atom1))
                add(atom1);
        }

        for (int i = 0; i < atom1.bondCount; ++i) {
            // make sure all bonds of atom1 are in this graph
            MolBond b = atom1.theBonds[i];
            if (!contains(b)) {
                add(b);
            }

        }
        resetCtab();
        // The link node is restored from the remembered bonds only if both are still attached to
        // atom1.
        if (bond1 != null) {
            int i1 = atom1.indexOf(bond1);
            int i2 = atom1.indexOf(bond2);
            if (i1 != -1 && i2 != -1) {
                atom1.setLinkNodeOuterAtom(0, i1);
                atom1.setLinkNodeOuterAtom(1, i2);
                atom1.setMinRepetitions(minRepA);
                atom1.setMaxRepetitions(maxRepA);
            }
        }
    }

    /**
     * Tells whether this graph has valence error, i.e. any
     * atom of the graph has valence error.
     *
     * @return <tt>true</tt> if any atom has valence error.
     */
    public boolean hasValenceError() {
        MoleculeGraph mg = getGraphUnion();
        for (int i = 0; i < mg.getAtomCount(); i++) {
            if (mg.getAtom(i).hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the molecule for the implicit hydrogens atom by atom, or for a selection
     * using {@link ValenceCalculator}.
     */
    public void valenceCheck() {
        if (!isValenceCheckEnabled()) {
            return;
        }
        ValenceCalculator valenceCalculator = new ValenceCalculator();
        // A selection's free valences are calculated in one pass for the whole selection, and a
        // calculation failure is rethrown unchecked.
        if (this instanceof SelectionMolecule) {
            try {
                ValenceCollection collection = valenceCalculator.calculateFreeValenceElectronCount(this);
                for (MolAtom atom : (Collection<MolAtom>) collection.getContainedAtoms()) {
                    if (atom.getQPropAsInt("h") > -1 || atom.getQPropAsInt("H") > -1) {
                        //prevent adding Hs if there are 'h' or 'H' queries
                        atom.setNonQueryImplicitHcount(0);
                    } else {
                        atom.setImplicitHBasedOnValence(collection.getValence(atom));
                    }
                }
            } catch (ValenceException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            //it is real molecule
            for (MolAtom atom : getAtomArray()) {
                atom.valenceCheck();
            }
        }
    }

    private boolean isAromatic() {
        boolean hasAromaticBond = false;
        for (int i = 0; i < getBondCount(); i++) {
            final MolBond bond = getBond(i);
            if (bond.getType() == 4) {
                hasAromaticBond = true;
                break;
            }
        }
        return hasAromaticBond;
    }

    public void valenceCheck(List<MolAtom> app) {
        if ((flags & VALENCE_CHECK) != 0) {
            // A null list means all atoms. Nothing happens while checking is off.
            if (app == null) {
                valenceCheck();
            } else {
                for (MolAtom a : app) {
                    a.valenceCheck();
                }
            }
        }
    }

    public void qpropCheck(List<MolAtom> app) {
        if (app == null) {
            for (int i = 0; i < atomCount; i++)
                this.theAtoms[i].qpropCheck();
        } else {
            for (int i = 0; i < app.size(); i++) {
                MolAtom atom = app.get(i);
                atom.qpropCheck();
            }
        }
    }

    /**
     * This method tells if the MolAtoms and the MolBonds of this MoleculeGraph are identical
     * to the ones of the param graph.
     *
     * @param b MoleculeGraph
     * @return boolean
     */
    public boolean isSimilarTo(MoleculeGraph b) {
        // Both graphs are compared through their graph unions.
        final MoleculeGraph a = getGraphUnion();
        b = b.getGraphUnion();
        if (a.getAtomCount() != b.getAtomCount() || a.getBondCount() != b.getBondCount()) {
            return false;
        }
        int[] ainv = a.getGrinv();
        int[] binv = b.getGrinv();
        int[][] actab = a.getCtab();
        int[][] bctab = b.getCtab();
        // An entry set to true marks an atom of b already matched.
        boolean[] shouldVisit = new boolean[binv.length];

        for (int i = 0; i < ainv.length; i++) {
            MolAtom atom1 = a.getAtom(i);
            int j;
            // The first unmatched atom of b with the same invariant is taken. If it fails any test
            // below, the method returns false without trying another candidate.
            for (j = 0; j < binv.length; j++) {
                if (shouldVisit[j] || binv[j] != ainv[i]) {
                    continue;
                }

                if (!testGraphInvEqualityInNeighbors(actab[i], ainv, bctab[j], binv)) {
                    return false;
                }

                MolAtom atom2 = b.getAtom(j);

                if (!atom2.haveEqualProperties(atom1)) {
                    return false;
                }

                if (!atom2.haveSimilarBonds(atom1)) {
                    return false;
                }

                shouldVisit[j] = true;
                break;
            }

            if (j == binv.length) {
                // there is no corresponding atom
                return false;
            }
        }
        return true;
    }

    private static boolean testGraphInvEqualityInNeighbors(
            int[] aNextTo, int[] ainv,
            int[] bNextTo, int[] binv) {
        // The neighbour counts must match. Each neighbour of a can be counted once, and the
        // first unmarked a neighbour equal to the current b value is marked.
        final int neighborCount = aNextTo.length;
        if (bNextTo.length != neighborCount) {
            return false;
        }
        int equalityCount = 0;
        boolean[] shouldVisitNeighbor = new boolean[neighborCount];

        for (int i = 0; i < neighborCount; i++) {
            int ai = bNextTo[i];
            int val = binv[ai];
            for (int j = 0; j < neighborCount; j++) {
                if (shouldVisitNeighbor[j]) {
                    continue;
                }
                int bj = aNextTo[j];
                if (ainv[bj] == val) {
                    shouldVisitNeighbor[j] = true;
                    equalityCount++;
                    break;
                }
            }
        }
        return equalityCount == neighborCount;
    }


    /**
     * Tells whether the graph is a single atom.
     *
     * @return <tt>true</tt> if the graph has only one atom.
     * @deprecated
     */
    @Deprecated
    public boolean isAtom() {
        return getAtomCount() == 1;
    }

    /**
     * Tells whether the graph is a simple bond.
     *
     * @return <tt>true</tt> if the graph has one bond and either no atoms or two
     * carbon or any atoms without implicit hydrogens and query properties.
     * @deprecated
     */
    @Deprecated
    public boolean isBond() {
        if (getBondCount() != 1) {
            return false;
        }
        if (getAtomCount() == 0) {
            return true;
        }
        if (getAtomCount() == 2) {
            MolAtom a1 = getAtom(0), a2 = getAtom(1);
            int n1 = a1.getAtno(), n2 = a2.getAtno();
            MolAtom[] marr = new MolAtom[]{a1, a2};
            // Both atoms must have the same atomic number, either 0 or carbon (6), with no
            // implicit hydrogens and no query properties.
            return n1 == n2 && (n1 == 0 || n1 == 6) && !hasImplicitH(marr) && !hasQueryProperties(marr);
        }
        return false;
    }


    @Deprecated
    private boolean hasImplicitH(MolAtom[] marr) {
        for (MolAtom a : marr) {
            if (a.getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }


    @Deprecated
    private boolean hasQueryProperties(MolAtom[] marr) {
        for (MolAtom a : marr) {
            if (a.hasQProps()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Tells whether this molecule graph is a single ring or not.
     * @return True if this molecule graph is a ring, false otherwise.
     * @deprecated
     */
    @Deprecated
    public boolean isRing() {
        // Every atom must have exactly two neighbours, and a walk from atom 0 must reach them all;
        // fewer than three atoms is never a ring.
        int[][] ctab = getCtab();
        int n = ctab.length;
        if (n < 3) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (ctab[i].length != 2) {
                return false;
            }
        }

        int act = 0;
        boolean[] visited = new boolean[n];
        visited[0] = true;
        // Each step moves to the first unvisited neighbour. If none is left, the walk stays put
        // and the check below fails.
        for (int i = 1; i < n; ++i) {
            for (int j = 0; j < 2; ++j) {
                int k = ctab[act][j];
                if (!visited[k]) {
                    act = k;
                    visited[act] = true;
                    break;
                }
            }
        }
        for (int i = 0; i < n; ++i) {
            if (!visited[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tells whether all atoms of this graph has the same invariant, i.e. graph invariant array do not have more than one distinct value.
     *
     * @return true if all atoms of this graph has the same invariant, i.e. graph invariant array do not have more than one distinct value.
     */
    public boolean isSymmetric(){
        // An empty or single-atom graph counts as symmetric.
        int[] grInv = getGrinv();
        for (int i=1;i<grInv.length;i++){
           if (grInv[i]!=grInv[0]){
               return false;
           }
        }
        return true;
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * Returns the property container.
     */
    @Override
    public MPropertyContainer properties() {
        return propertyContainer;
    }


    /** Revalidates the coordinate dependent properties. */
    public void revalidateCoordDependentProps() {
        properties().revalidateCoordDependents();
    }


    @Override
    public int getAtomCount() {
        return atomCount;
    }


    public int getAtomCount(int atno) {
        int count = 0;
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i].getAtno() == atno) {
                ++count;
            }
        }

        return count;
    }


    @Override
    public int getBondCount() {
        return bondCount;
    }


    public int getFormalCharge() {
        int sum = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            sum += getAtom(i).getCharge();
        }
        return sum;
    }

    /**
     * Returns number of the positive charge minus number of the negative charge of this chemical object
     *
     * @return An integer  number of the positive charge minus number of the negative charge of this chemical object
     */
    public int getTotalCharge() {
        return getFormalCharge();
    }

    /**
     * Returns whether the parent of the atoms of this graph is the graph itself or the atom it belongs to.
     * @return true if the atoms of this map should be checked on this map itself.
     */
    protected boolean isRealAtomParent() {
        return true;
    }

    public MolAtom getAtom(int i) {
        // Only the upper bound is checked; a negative index fails at the array access with the
        // same exception type.
        if (i >= atomCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theAtoms[i];
    }

    public MolBond getBond(int i) {
        if (i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theBonds[i];
    }


    @Deprecated
    public void setAtom(int i, MolAtom a) {
        setAtom0(i, a);
        resetCtab();
    }

    /**
     * Inserts an atom at the given position.
     * @param i position of the new atom
     * @param a the atom to insert
     * @deprecated
     */
    @Deprecated
    public final void insertAtom(int i, MolAtom a) {
        insertNullAtoms(i, 1);
        setAtom(i, a);
    }

    protected void insertNullAtoms(int pos0, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("cannot insert " + n + " atoms");
        }
        if (n == 0) {
            return;
        }
        // When space is short, the new array is exactly atomCount + n long, with no spare room.
        if (atomCount + n > theAtoms.length) {
            MolAtom[] m = new MolAtom[atomCount + n];
            System.arraycopy(theAtoms, 0, m, 0, pos0);
            System.arraycopy(theAtoms, pos0, m, pos0 + n, atomCount - pos0);
            theAtoms = m;
        } else {
            System.arraycopy(theAtoms, pos0, theAtoms, pos0 + n, atomCount - pos0);
            for (int i = pos0; i < pos0 + n; i++) {
                theAtoms[i] = null;
            }
        }
        atomCount += n;
        // Owned atoms after the gap move up by n. Inserting 2 at 1 into [A, B, C] gives [A, null,
        // null, B, C], and B's index goes from 1 to 3.
        for (int i = pos0 + n; i < atomCount; i++) {
            MolAtom atom = getAtom(i);
            if( atom != null) {
                if (atom.getParent() == this) {
                    atom.index += n;
                }
            }
        }
        resetCtab();
    }

    /**
     * Inserts a bond at the given position.
     * @param i position of the new bond
     * @param b the bond to insert
     * @deprecated
     */
    @Deprecated
    public final void insertBond(int i, MolBond b) {
        insertNullBonds(i, 1);
        setBond(i, b);
    }


    public void insertBondInOrder(MolBond bond, MolBond[] sortedBonds) {
        // The bond is placed right after the nearest preceding bond of sortedBonds that is present
        // here, or first if there is none. A bond missing from sortedBonds is appended.
        int skippedBonds = -1;
        for (int i = 0; i < sortedBonds.length; i++) {
            if (bond == sortedBonds[i]) {
                skippedBonds = i;
                break;
            }
        }
        int i = skippedBonds;
        if (i < 0) {
            add(bond);
            return;
        }
        while (i > 0) {
            --i;
            int idx = indexOf(sortedBonds[i]);
            if (idx >= 0) {
                insertBond(idx + 1, bond);
                return;
            }
        }
        insertBond(0, bond);
    }

    protected void insertNullBonds(int pos0, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("cannot insert " + n + " bonds");
        }
        if (n == 0) {
            return;
        }
        if (bondCount + n > theBonds.length) {
            MolBond[] m = new MolBond[bondCount + n];
            System.arraycopy(theBonds, 0, m, 0, pos0);
            System.arraycopy(theBonds, pos0, m, pos0 + n, bondCount - pos0);
            theBonds = m;
        } else {
            System.arraycopy(theBonds, pos0, theBonds, pos0 + n, bondCount - pos0);
            for (int i = pos0; i < pos0 + n; i++) {
                theBonds[i] = null;
            }
        }
        bondCount += n;
        // Owned bonds after the gap move up by n; the gap holds nulls until it is filled.
        for (int i = pos0 + n; i < bondCount; i++) {
            MolBond b = getBond(i);
            if (b != null) {
                if (b.getParent() == this) {
                    b.index += n;
                }
            }
        }
        resetCtab();
    }


    /**
     * Sorts the bonds of this molecule according to their indices
     * specified in the bond vector. Bonds not listed in bonds[] are
     * placed in the end of the bonds array.
     *
     * @param bonds Reference to array of bond positions.
     */
    public void sortBondsAccordingTo(MolBond[] bonds) {
        // Bonds are ranked by their position in bonds[]; unlisted ones rank Integer.MAX_VALUE and
        // go last. For example, with bonds [b2, b0] the order [b0, b1, b2] becomes [b2, b0, b1].
        boolean valid = true;
        for (int i = 0; i < bondCount; i++) {
            MolBond bi = theBonds[i];
            int ii = getIndex(bonds, bi);
            for (int j = i + 1; j < bondCount; j++) {
                MolBond bj = theBonds[j];
                int ij = getIndex(bonds, bj);
                if (ii > ij) {
                    ii = ij;
                    theBonds[i] = theBonds[j];
                    theBonds[j] = bi;
                    valid = false;
                    if (theBonds[i].getParent() == this) {
                        theBonds[i].setIndex(i);
                    }
                    if (theBonds[j].getParent() == this) {
                        theBonds[j].setIndex(j);
                    }
                    bi = theBonds[i];
                }
            }
        }
        if (!valid) {
            resetCtab();
        }
    }

    private int getIndex(MolBond[] bonds, MolBond b) {
        int ix = Integer.MAX_VALUE;
        for (int i = 0; i < bonds.length; i++) {
            // Matching uses equals, not identity.
            if (b.equals(bonds[i])) {
                ix = i;
                break;
            }
        }
        return ix;
    }


    public MolAtom[] getAtomArray() {
        MoleculeGraph mg = getGraphUnion();
        MolAtom[] atoms = new MolAtom[mg.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = mg.getAtom(i);
        }
        return atoms;
    }

    public MolBond[] getBondArray() {
        MoleculeGraph mg = getGraphUnion();
        MolBond[] bonds = new MolBond[mg.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = mg.getBond(i);
        }
        return bonds;
    }

    /**
     * Collects each bond whose two ends are both among the first atomCount atoms; atoms are
     * matched by identity.
     */
    private List<MolBond> getBondList(MolAtom[] atoms, int atomCount) {
        List<MolBond> v = new ArrayList<MolBond>();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = atoms[i];
            MolBond[] bonds = getBonds(atom);
            for (int j = 0; j < bonds.length; j++) {
                MolBond bond = bonds[j];
                if (v.contains(bond)) {
                    continue;
                }
                int id = findInArray(atoms, null, atomCount, bond.getOtherAtom(atom));
                if (id >= 0) {
                    v.add(bond);
                }
            }
        }
        return v;
    }

    /**
     * Uses the arithmetic mean of the atom coordinates; an empty graph gives the stored origin.
     */
    public void calcCenter(DPoint3 center) {
        double sumX = 0, sumY = 0, sumZ = 0;
        MoleculeGraph mg = getGraphUnion();
        int atnum = mg.getAtomCount();
        for (int i = 0; i < atnum; i++) {
            MolAtom atom = mg.getAtom(i);
            sumX += atom.xCoordinate;
            sumY += atom.yCoordinate;
            sumZ += atom.zCoordinate;
        }

        if (atnum != 0) {
            center.x = sumX / atnum;
            center.y = sumY / atnum;
            center.z = sumZ / atnum;
        } else {
            center.x = orix;
            center.y = oriy;
            center.z = oriz;
        }
    }

    public DPoint3 calcOutRect() {
        DPoint3 outRect = new DPoint3();
        calcOutRect(outRect);
        return outRect;
    }

    public void calcOutRect(DPoint3 outRect) {
        // With no atoms, each extent is -Double.MAX_VALUE minus Double.MAX_VALUE, which overflows
        // to negative infinity.
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        double zMin = Double.MAX_VALUE;
        double zMax = -Double.MAX_VALUE;

        for (int i = getAtomCount() - 1; i >= 0; --i) {
            MolAtom m = getAtom(i);

            double x = m.getX();
            xMin = Math.min(x, xMin);
            xMax = Math.max(x, xMax);

            double y = m.getY();
            yMin = Math.min(y, yMin);
            yMax = Math.max(y, yMax);

            double z = m.getZ();
            zMin = Math.min(z, zMin);
            zMax = Math.max(z, zMax);
        }

        outRect.x = xMax - xMin;
        outRect.y = yMax - yMin;
        outRect.z = zMax - zMin;
    }

    public DPoint3 calcOutRectCenter() {
        DPoint3 center = new DPoint3();
        calcOutRectCenter(center);
        return center;
    }

    public void calcOutRectCenter(DPoint3 outRectCenter) {
        // The last atom seeds the bounds. The center is rewritten after every atom, and an empty
        // graph leaves the argument untouched.
        double minX = 0, maxX = 0, minY = 0, maxY = 0, minZ = 0, maxZ = 0;

        for (int i = getAtomCount() - 1; i >= 0; --i) {
            MolAtom m = getAtom(i);
            if (i == getAtomCount() - 1) {
                minX = maxX = m.getX();
                minY = maxY = m.getY();
                minZ = maxZ = m.getZ();
            } else {
                if (m.getX() < minX) {
                    minX = m.getX();
                }
                if (m.getX() > maxX) {
                    maxX = m.getX();
                }
                if (m.getY() < minY) {
                    minY = m.getY();
                }
                if (m.getY() > maxY) {
                    maxY = m.getY();
                }
                if (m.getZ() < minZ) {
                    minZ = m.getZ();
                }
                if (m.getZ() > maxZ) {
                    maxZ = m.getZ();
                }
            }
            outRectCenter.x = (maxX + minX) / 2;
            outRectCenter.y = (maxY + minY) / 2;
            outRectCenter.z = (maxZ + minZ) / 2;
        }
    }

    public DPoint3 calcCenter() {
        DPoint3 center = new DPoint3();
        calcCenter(center);
        return center;
    }

    /**
     * Calculates max width of the graph.
     */
    public double calcWidth() {
        // An empty graph gives negative infinity, as in calcOutRect.
        double mix = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            MolAtom m = getAtom(i);

            double v = m.getX();
            mix = Math.min(v, mix);
            max = Math.max(v, max);
        }

        return max - mix;
    }

    /**
     * Calculates max height of the graph.
     */
    public double calcHeight() {
        double mix = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            MolAtom m = getAtom(i);

            double v = m.getY();
            mix = Math.min(v, mix);
            max = Math.max(v, max);
        }

        return max - mix;
    }


    /**
     * Gives the desired chemical bond length between the given
     * atoms with the given bond type.
     *
     * @param atno1   Atomic number of atom1.
     * @param atno2   Atomic number of atom2.
     * @param valence Bond type between atom1 and atom2.
     * @deprecated use {@link MolBond#desiredLength(int, int, int, int)}
     */
    @Deprecated
    public double getDesiredLength(int atno1, int atno2, int valence) {
        return MolBond.desiredLength(atno1, atno2, valence, getDim());
    }


    /**
     * Gives the desired chemical bond length between the two atoms
     * the given bond connects.
     *
     * @param bond Bond between the two atoms.
     * @deprecated use {@link MolBond#desiredLength(int, int, int, int)}
     */
    @Deprecated
    public double getDesiredLength(MolBond bond) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        if (a1 == null || a2 == null) {
            return 0;
        } else {
            return MolBond.desiredLength(a1.getAtno(), a2.getAtno(), bond.getType(), getDim());
        }
    }


    /**
     * Returns a typical bond length scaled to a carbon-carbon single bond: the median of the
     * scaled lengths. An empty or 0D graph gives 1.54.
     */
    public double bondlength() {
        int bonds = getBondCount();
        if (bonds == 0 || getDim() == 0) {
            return 1.54;
        }

        double[] len = new double[4 * bonds];
        // sorted from the beginning: len[0] is the least distance

        int validEntries = 0;
        for (int i = 0; i < bonds; i++) {
            MolBond bond = getBond(i);

            int x1 = bond.getAtom1().getAtno();
            int x2 = bond.getAtom2().getAtno();
            int order = bond.getType();

            double currLen = bond.getLength();

            if (currLen != 0) {
                // Each length is scaled by 1.54 over the desired length for its atoms and type.
                // For example, 1.0 with a desired 1.25 becomes 1.232.
                currLen *= 1.54 / MolBond.desiredLength(x1, x2, order, getDim());
                len[validEntries] = currLen;

                // Carbon-carbon bonds are entered four times, so they weigh four times as much in
                // the median.
                boolean doubleRecord = (x1 == 6 && x2 == 6);

                if (doubleRecord) {
                    // carbon-carbon bonds are counted four times
                    len[validEntries + 1] = currLen;
                    len[validEntries + 2] = currLen;
                    len[validEntries + 3] = currLen;
                }
                // insert, so that the values are stored in ascending order
                for (int i3 = 0; i3 < validEntries; i3++) {
                    if (currLen < len[i3]) {
                        System.arraycopy(len, i3, len, doubleRecord ? i3 + 4 : i3 + 1, validEntries - i3);
                        len[i3] = currLen;
                        if (doubleRecord) {
                            len[i3 + 1] = currLen;
                            len[i3 + 2] = currLen;
                            len[i3 + 3] = currLen;
                        }
                        break;
                    }
                }
                if (doubleRecord) {
                    validEntries += 4;
                } else {
                    validEntries++;
                }
            }
        }
        // Median of the valid entries: 5 entries give len[2], and 4 entries give the mean of
        // len[1] and len[2]. If no bond has a non-zero length, 0 is returned.
        int idx = validEntries >> 1;
        if ((validEntries & 1) == 0 && idx > 0) { // median of an even number of entries
            return (len[idx - 1] + len[idx]) / 2;
        }
        return len[idx];
    }


    /**
     * Returns location of this graph.
     *
     * @return the origin of the structure
     */
    public DPoint3 getLocation() {
        return new DPoint3(orix, oriy, oriz);
    }


    public void setLocation(DPoint3 location) {
        orix = location.x;
        oriy = location.y;
        oriz = location.z;
    }

    /**
     * Places (moves) this structural component to the given position.
     */
    public void moveTo(DPoint3 location) {
        CTransform3D tr = new CTransform3D();
        tr.setTranslation(location.x - orix, location.y - oriy, location.z - oriz);
        transform(tr);
    }


    /**
     * Transforms this structural component according to a 3D geometrical transformation matrix.
     *
     * @param t transformation matrix
     */
    @Override
    public void transform(CTransform3D t) {
        // A negative 2D determinant is taken as a mirror transform.
        boolean hasMirrorSymmetry = t.determinant2D() < 0;
        transform(t, hasMirrorSymmetry);
    }

    public void transform(CTransform3D t, boolean hasMirrorSymmetry) {
        // A transform with a 3D part first promotes a 0D or 2D graph to 3D.
        if ((getDim() < 3) && t.is3d()) {
            setDim(3);
        }
        DPoint3 loc = getLocation();
        t.transform(loc);
        orix = loc.x;
        oriy = loc.y;
        oriz = loc.z;

        for (int i = 0; i < atomCount; i++) {
            theAtoms[i].transform(t, hasMirrorSymmetry);
        }

        // When the m22 element is negative, the wedge values 16 and 32 in mask 48 are exchanged;
        // bonds with both bits set are unchanged.
        if (t.m22 < 0) {
            // swap the wedge directions
            for (int i = 0; i < bondCount; i++) {
                MolBond b = theBonds[i];
                int flags = b.getFlags();
                if ((flags & 0x30) == 16) {
                    b.setFlags(32, 48);
                } else {
                    if ((flags & 0x30) == 32) {
                        b.setFlags(16, 48);
                    }
                }
            }
        }

        propertyContainer.transform(t);
        // Mirroring changes stereo, so the change counts are raised up the parent chain.
        if (hasMirrorSymmetry) {
            resetGrinvInParents();
        }
    }

    /**
     * Returns all of the atom points, in order of indices.
     */
    public DPoint3[] getPoints() {
        DPoint3[] pts = new DPoint3[atomCount];
        for (int i = 0; i < pts.length; ++i) {
            pts[i] = theAtoms[i].getLocation();
        }
        return pts;
    }

    /**
     * Returns a cube enclosing all of the points,
     * as given by two opposite vertices.
     */
    public DPoint3[] getEnclosingCube() {
        // Needs at least one atom, since getAtom(0) throws on an empty graph.
        DPoint3[] minMax = new DPoint3[2];
        DPoint3 location = getAtom(0).getLocation();
        minMax[0] = new DPoint3(location);
        minMax[1] = new DPoint3(location);
        for (int i = 1; i < getAtomCount(); ++i) {
            location = getAtom(i).getLocation();
            minMax[0].x = (location.x < minMax[0].x) ? location.x : minMax[0].x;
            minMax[0].y = (location.y < minMax[0].y) ? location.y : minMax[0].y;
            minMax[0].z = (location.z < minMax[0].z) ? location.z : minMax[0].z;
            minMax[1].x = (location.x > minMax[1].x) ? location.x : minMax[1].x;
            minMax[1].y = (location.y > minMax[1].y) ? location.y : minMax[1].y;
            minMax[1].z = (location.z > minMax[1].z) ? location.z : minMax[1].z;
        }
        return minMax;
    }


    public void clonecopy(MoleculeGraph m) {
        // A clone of a root graph becomes its own root. Otherwise m keeps the forefather and
        // parent given to its constructor.
        if (parentGraph == null) {
            m.superGraph = m;
            m.parentGraph = null;
        }
        m.useOnlyFirstAtomInStereoCalculation = useOnlyFirstAtomInStereoCalculation;
        // The cached tables and search results are copied only when no bond was dropped, because
        // otherwise the bond indices would not match.
        boolean droppedBonds = clonecopyMoleculeGraphWithoutSgroups(null, theBonds, bondCount, m);
        if (ctab != null && !droppedBonds) { // keep cache if available
            m.ctab = new int[ctab.length][];
            for (int i = 0; i < ctab.length; i++) {
                m.ctab[i] = new int[ctab[i].length];
                System.arraycopy(ctab[i], 0, m.ctab[i], 0, ctab[i].length);
            }
        }
        if (btab != null && !droppedBonds) { // keep cache if available
            m.btab = BondTable.cloneBondTable(btab);
        }

        if (gearch != null && !droppedBonds) {
            m.gearch = gearch.cloneMoleculeGraphGearch(m, droppedBonds);
        }
        // The change count is copied after the helper raised the clone's, so the copied caches
        // count as current.
        m.grinvCC = grinvCC;
        m.orix = orix;
        m.oriy = oriy;
        m.oriz = oriz;

        // Properties whose value is this graph itself are collected so the clone can repoint them
        // in fixSelfReferringProperty; the base version changes nothing.
        Set<MProp> selfRefProps = new HashSet<MProp>();
        for (MProp curProp : propertyContainer.getPropList()) {
            if (isSelfReference(curProp))
                selfRefProps.add(curProp);
        }
        m.propertyContainer = propertyContainer.clonePropertyContainer(selfRefProps);
        for (MProp prop : selfRefProps) {
            m.fixSelfReferringProperty(prop);
        }
        m.propertyContainer.molecule = m;
        SuperatomSgroupUtil.fixClonedAttachmentBonds(this, m);
    }

    /**
     * Clones the given atoms and the bonds between them into the given graph.
     *
     * @param atomIndexes index array of the atoms to clone
     * @param m           MoleculeGraph object under creation
     */
    public void clonecopy(int[] atomIndexes, MoleculeGraph m) {
        clonecopyMoleculeGraphWithoutSgroups(atomIndexes, null, 0, m);
    }

    /**
     * Creates a MoleculeGraph without supergraph relationship. The atoms and the bonds between the selected atoms of
     * the MoleculeGraph will be cloned.
     * @param atomIndexes Indexes of the selected atoms.
     * @param bonds List of the bonds between the selected atoms, or null to collect them.
     * @param bindx Number of the bonds used from the bonds array.
     * @param m The cloned MoleculeGraph object.
     * @return True if some bond of a cloned atom was not cloned.
     */
    protected boolean clonecopyMoleculeGraphWithoutSgroups(int[] atomIndexes, MolBond[] bonds, int bindx, MoleculeGraph m) {
        m.atomCount = 0;
        int acnt = cloneAtoms(atomIndexes, m);
        if (bonds == null) {
            // With no bond list given, the bonds between the selected atoms are collected;
            // toAtomArray(null) yields all atoms.
            List<MolBond> bondList = getBondList(toAtomArray(atomIndexes), acnt);
            bindx = bondList.size();
            bonds = new MolBond[bindx];
            bondList.toArray(bonds);
        }
        m.theBonds = new MolBond[bindx];
        m.bondCount = 0;
        for (int i = 0; i < bindx; i++) {
            // The bonds are cloned in array order, so bond i of the clone matches bonds[i]. The
            // clones still point at the original atoms until fixAtomBondRefs rewires them.
            m.addBond0((MolBond) bonds[i].clone());
        }
        if (atomIndexes != null) {
            cloneBicycloStereoInformation(atomIndexes, m);
        } else {
            cloneBicycloStereoInformation(m);
        }
        boolean issgroup = false;       //used to determine whether some bonds were left out
        if (atomIndexes != null) {
            for (int i = 0; i < acnt; i++) {
                issgroup |= fixAtomBondRefs(theAtoms[atomIndexes[i]], m.theAtoms[i], m, bonds, bindx);
            }
        } else {
            for (int i = 0; i < acnt; i++) {
                issgroup |= fixAtomBondRefs(theAtoms[i], m.theAtoms[i], m, bonds, bindx);
            }
        }
        // The clone starts with no tables and a raised change count; existing grinv options are
        // reset to 0.
        m.ctab = null;
        m.btab = null;
        m.incGrinvCC();
        if (m.gearch != null) {
            m.gearch.setGrinvOptions(0);
        }
        m.orix = orix;
        m.oriy = oriy;
        m.oriz = oriz;
        // All graph flags are copied, including the dimension, absolute stereo and valence check
        // bits.
        m.flags = flags;

        m.parityModule = null;
        m.aromataModule = null;

        m.lonePairCounts = null;
        m.lonePairCountsGrinvCC = 0L;
        m.explicitLonePairCounts = null;

        if (m.propertyContainer != null) {
            m.propertyContainer.molecule = m;
        }

        // setValenceCheckOptions always enables valence checking, so the clone ends with checking
        // on.
        m.setValenceCheckOptions(this.valenceCheckOptions);

        return issgroup;
    }

    /**
     * Clones the atoms that are in a subset specified by the specified atom indexes.
     * @param atomIndexes Indexes of the selected atoms. If it is null every atom of the MoleculeGraph are cloned.
     * @param m The cloned MoleculeGraph object.
     * @return Number of selected atoms.
     */
    protected int cloneAtoms(int[] atomIndexes, MoleculeGraph m) {
        // Leaving group atoms are copied into plain MolAtom objects; all other atoms are cloned.
        // The array is sized exactly.
        int acnt;
        if (atomIndexes != null) {
            acnt = atomIndexes.length;
            m.theAtoms = new MolAtom[acnt];
            for (int i = 0; i < acnt; i++) {
                MolAtom atom = theAtoms[atomIndexes[i]];
                if (atom instanceof LeavingGroupAtom) {
                    MolAtom al = new MolAtom(atom.getAtno(), atom.xCoordinate, atom.yCoordinate, atom.zCoordinate);
                    al.set(atom);
                    m.addAtom0(al);
                } else {
                    m.addAtom0(atom.clone());
                }
            }
        } else {
            acnt = atomCount;
            m.theAtoms = new MolAtom[acnt];
            for (int i = 0; i < acnt; i++) {
                MolAtom atom = theAtoms[i];
                if (atom instanceof LeavingGroupAtom) {
                    MolAtom al = new MolAtom(atom.getAtno(), atom.xCoordinate, atom.yCoordinate, atom.zCoordinate);
                    al.set(atom);
                    m.addAtom0(al);
                } else {
                    m.addAtom0(atom.clone());
                }
            }

        }
        return acnt;
    }

    private void cloneBicycloStereoInformation(int[] atomIndexes, MoleculeGraph m) {
        if (atomIndexes.length != 0) {
            if (theAtoms[atomIndexes[0]].getParent() == this) {
                for (int i = 0; i < m.atomCount; i++) {
                    if (theAtoms[atomIndexes[i]].getBicycloStereo() != null) {
                        cloneStereoDescriptors(theAtoms[atomIndexes[i]], m.theAtoms[i], m);
                    }
                }
            }
        }
    }

    private void cloneBicycloStereoInformation(MoleculeGraph m) {
        if (theAtoms != null && theAtoms.length > 0 && theAtoms[0] != null) {
            if (theAtoms[0].getParent() == this) {
                for (int i = 0; i < m.atomCount; i++) {
                    if (theAtoms[i].getBicycloStereo() != null) {
                        cloneStereoDescriptors(theAtoms[i], m.theAtoms[i], m);
                    }
                }
            }
        }
    }

    private boolean fixAtomBondRefs(MolAtom theAtom, MolAtom cloneAtom, MoleculeGraph graphCl,
                                    MolBond[] visibleBonds, int visBondCnt) {
        MolBond[] bonds = getBonds(theAtom);
        cloneAtom.theBonds = new MolBond[bonds.length];
        cloneAtom.bondCount = bonds.length;
        for (int i = bonds.length - 1; i >= 0; --i) {
            MolBond bond = bonds[i];
            int vx = -1;
            // When the visible bonds are exactly this graph's full bond array, indexOf is used.
            // Otherwise an identity search runs over the visible list.
            if (visibleBonds != this.theBonds || visBondCnt != bondCount) {
                vx = findInArray(visibleBonds, null, visBondCnt, bond);
            } else {
                vx = indexOf(bond);
            }
            // The clone of bond vx sits at position vx of the clone graph, because the bonds were
            // cloned in that order.
            if (vx >= 0) {
                MolBond crnBond = graphCl.theBonds[vx];
                cloneAtom.theBonds[i] = crnBond;

                if (crnBond.getAtom1() == theAtom) {
                    crnBond.setAtom1(cloneAtom);
                }

                if (crnBond.getAtom2() == theAtom) {
                    crnBond.setAtom2(cloneAtom);
                }

            }
        }
        boolean issgroup = false;
        for (int ix = bonds.length - 1; ix >= 0; --ix) { // cutting unnecessary space
            // Bonds to atoms outside the selection leave nulls, which are squeezed out. For
            // example, [b0, null, b2] becomes [b0, b2] with count 2, and the method returns true.
            if (cloneAtom.theBonds[ix] == null) {
                issgroup = true; // a bond of the atom was not cloned
                for (int i = ix + 1; i < cloneAtom.bondCount; i++) {
                    cloneAtom.theBonds[i - 1] = cloneAtom.theBonds[i];
                }
                cloneAtom.theBonds[--cloneAtom.bondCount] = null;
            }
        }
        return issgroup;
    }

    /**
     * Referenced atoms are mapped by their index in this graph to the same index in m, so m's atom
     * order must match this graph's.
     */
    private void cloneStereoDescriptors(MolAtom atom, MolAtom atomclone, MoleculeGraph m) {
        BicycloStereoDescriptor[] descriptors = atom.getBicycloStereo();
        if (descriptors != null) {
            BicycloStereoDescriptor[] descriptorsInClone = new BicycloStereoDescriptor[descriptors.length];
            for (int i = 0; i < descriptorsInClone.length; i++) {
                descriptorsInClone[i] = new BicycloStereoDescriptor(
                        m.getAtom(indexOf(descriptors[i].getConnectionAtom())),
                        descriptors[i].getStereoValue(),
                        findTargetAtoms(descriptors[i].bridge1, m),
                        findTargetAtoms(descriptors[i].bridge2, m));
            }
            atomclone.setBicycloStereo(descriptorsInClone);
        }
    }

    private MolAtom[] findTargetAtoms(MolAtom[] atoms, MoleculeGraph m) {
        MolAtom[] molAtoms = atoms != null ? new MolAtom[atoms.length] : null;
        if (atoms != null) {
            for (int i = 0; i < atoms.length; i++) {
                molAtoms[i] = m.getAtom(indexOf(atoms[i]));
            }
        }
        return molAtoms;
    }

    protected MolBond[] getBonds(MolAtom atom) {
        MolBond[] bonds = new MolBond[atom.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = atom.getBond(i);
        }
        return bonds;
    }


    /**
     * Compares by identity. With arr1 given, the result is a position in arr1, not in arr.
     */
    protected final static int findInArray(Object[] arr, int[] arr1, int ubound, Object b) {
        if (arr1 == null) {
            for (int i = 0; i < ubound; i++) {
                if (arr[i] == b) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < ubound; i++) {
                if (arr[arr1[i]] == b) {
                    return i;
                }
            }
        }
        return -1;
    }


    private MolAtom[] toAtomArray(int[] positions) {
        if (positions == null) {
            return theAtoms;
        } else {
            MolAtom[] ma = new MolAtom[positions.length];
            for (int i = 0, ai = ma.length; i < ai; i++) {
                ma[i] = theAtoms[positions[i]];
            }
            return ma;
        }
    }

    @Deprecated
    public void clonelesscopy(MoleculeGraph m) {
        if (parentGraph == null) {
            m.superGraph = m;
        }

        m.theAtoms = new MolAtom[atomCount];
        m.atomCount = atomCount;
        System.arraycopy(theAtoms, 0, m.theAtoms, 0, atomCount);

        m.theBonds = new MolBond[bondCount];
        m.bondCount = bondCount;
        System.arraycopy(theBonds, 0, m.theBonds, 0, bondCount);

        m.ctab = ctab;
        m.btab = btab;

        if (gearch != null) {
            m.regenGearch();
            gearch.clonelesscopy(m.gearch);
        }
        m.grinvCC = grinvCC;
        m.orix = orix;
        m.oriy = oriy;
        m.oriz = oriz;
        m.flags = flags;

        m.parityModule = parityModule;
        m.aromataModule = aromataModule;

        m.lonePairCounts = null;
        m.lonePairCountsGrinvCC = 0L;
        m.explicitLonePairCounts = null;

        // The property container is shared, and its molecule now points to m, for the original
        // graph as well.
        m.propertyContainer = propertyContainer;
        m.propertyContainer.molecule = m;
    }

    public final boolean hasSelfReferringProperty() {
        for (MProp curProp : propertyContainer.getPropList()) {
            if (isSelfReference(curProp)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelfReference(MProp mProp) {
        return mProp.getPropValue() == this;
    }

    protected boolean fixSelfReferringProperty(MProp mProp) {
        return false;
    }

    @Override
    public String toString() {
        // The package prefix is dropped. Three atoms and two bonds print as
        // MoleculeGraph[3a,2b,location]; a single atom with no bonds prints the atom itself.
        String s = super.toString();
        int idx = s.lastIndexOf('.');
        StringBuilder sb = new StringBuilder(idx >= 0 ? s.substring(idx + 1) : s);

        int atno = atomCount, bno = bondCount;

        sb.append('[');
        if (atno == 1 && bno == 0) {
            sb.append(getAtom(0)).append(",");
        } else {
            boolean noLoc = true;
            if (atno != 0) {
                sb.append(atno).append("a,");
                noLoc = false;
            }

            if (bno != 0) {
                sb.append(bno).append("b,");
                noLoc = false;
            }

            if (!noLoc) {
                sb.setLength(sb.length() - 1);
            }
            sb.append(",");
        }
        sb.append(getLocation()).append(']');

        return sb.toString();
    }


    /**
     * Returns a copy of this chemical graph. Atoms and bonds are cloned.
     */
    @Override
    public MoleculeGraph clone() {
        // A non-root graph's clone gets the forefather, not the direct parent, as its parent.
        MoleculeGraph res = new MoleculeGraph(superGraph == this ? null : superGraph, atomCount, bondCount);
        clonecopy(res);
        return res;
    }


    /**
     * Returns the parity type of the atom: 0 if no parity is calculated, 1 for atoms with
     * three or four bonds, 2 for atoms with two double bonds.
     */
    public int getParityType(int i) {
        // Hydrogens have none. Two bonds that are both double give type 2, and three or four bonds
        // give type 1.
        MolAtom a = getAtom(i);

        if (a.getAtno() == 1) {
            return 0;
        }

        int valence = a.getBondCount();
        if (valence == 2) {
            for (int j = 0; j < valence; j++) {
                if (a.getBond(j).getType() != 2) {
                    return 0;
                }
            }
            return 2;
        }
        if (valence == 3 || valence == 4) {
            return 1;
        }
        return 0;
    }


    public int getParity(int i) {
        synchronized (this) {
            if (parityModule == null) {
                parityModule = new beldetia.core.calculations.Parity();
                parityModule.setMolecule(this);
            }

            if (isParityRecalculationNeeded()) {
                parityModule.setMolecule(this);
            }
            return parityModule.getParity(getAtom(i));
        }
    }

    public int getLocalParity(int i) {

        int parityType = getParityType(i);

        return getLocalParity(i, parityType);

    }

    private int getLocalParity(int i, int parityType) {
        MolAtom a = getAtom(i);
        if (parityType == 1) {
            int atno = a.getAtno();
            int bonds = a.getBondCount();
            int hnum = a.getImplicitHcount();
            // Returns 0 for more than one implicit H. It also returns 0 for three bonds with no
            // implicit H, unless the atom is S (16), P (15), or N (7) with a twicesumbonds value
            // of 6.
            if (hnum > 1 || (bonds == 3 && hnum == 0 && atno != 16 && atno != 15 && !(atno == 7 && a.twicesumbonds(true, false) == 6)))
            {
                return 0;
            }
            int hns = 0; // explicit hydrogen ligand count
            // For S and P, at most two double bonds are allowed, and only to N, O, S or P.
            boolean plusatom = atno == 16 || atno == 15;
            int mulnum = 0;
            int stereoBondCount = 0;
            for (int j = bonds - 1; j >= 0; --j) {
                MolAtom n = a.getLigand(j);
                if (n.getAtno() == 1 && n.getMassno() == 0) {
                    hns++;
                }
                MolBond b = a.getBond(j);
                int d = b.getType();

                if (d == 2) {
                    mulnum++;
                    if (plusatom) {
                        int nodeAtomAtno = a.getLigand(j).getAtno();
                        if (mulnum > 2 || nodeAtomAtno != 7 && nodeAtomAtno != 8
                                && nodeAtomAtno != 16 && nodeAtomAtno != 15) {
                            return 0;
                        }
                    }
                } else if (d > 2) {
                    return 0;
                }

                int flags = b.getFlags() & 0x30;
                // A bond starting at this atom with both 0x30 bits set returns 3 at once.
                if (flags == 0x30 && b.getAtom1() == a) {
                    return 3;
                }
                if (flags != 0) {
                    stereoBondCount++;
                }
            }

            // A 2D atom with no wedge bond at all has no parity.
            if (getDim() == 2 && stereoBondCount == 0) {
                return 0;
            }

            if (hnum <= 1 && hnum + hns <= 2) {
                // In 0D the parity stored in the low three flag bits is returned unchanged.
                if (getDim() == 0) {
                    return getAtom(i).getFlags() & 0x7;
                }
                // More than one explicit lone pair neighbour means no parity.
                if (getExplicitLonePairCount(i) > 1) {
                    return 0;
                }
                int localParity = beldetia.core.calculations.Parity.getLocalParity(this, a, parityType,
                        useOnlyFirstAtomInStereoCalculation);
                // A calculated value of 3 is reported as 0.
                return localParity == 3 ? 0 : localParity;
            } else {
                return 0;
            }
        } else if (parityType == 2) {
            return beldetia.core.calculations.Parity.getLocalParity(this, a, parityType, useOnlyFirstAtomInStereoCalculation);
        } else {
            return 0;
        }
    }


    public boolean setParity(int i, int parity) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }
        parityModule.setMolecule(this);

        return parityModule.setParity(i, parity);
    }

    public boolean setParity(int[] parities) {
        return setParity(parities, true);
    }

    public boolean setParity(int[] parities, boolean use2D) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }
        // For 0D or 2D graphs with more than 100 atoms, an all-zero parity array clears the parity
        // data directly instead of going through the module.
        if (getDim() < 3 && getAtomCount() > 100){
            boolean isAllZero = true;
            for (int i = parities.length - 1; i >= 0; --i) {
                if (parities[i] != 0) {
                    isAllZero = false;
                    break;
                }
            }

            if (isAllZero) {
                beldetia.core.calculations.Parity.clearParityInfo(this);
                return true;
            }
        }
        parityModule.setMolecule(this);

        return parityModule.setParity(parities, use2D);
    }

    public boolean setLocalParity(int[] parities, boolean use2D) {
        return setLocalParity(null, parities, use2D);
    }

    public boolean setLocalParity(int[] atomIndexes, int[] parities, boolean use2D) {
        // Returns false when only-first-atom stereo calculation is off.
        if (!useOnlyFirstAtomInStereoCalculation) {
            // not supported
            return false;
        }
        return beldetia.core.calculations.Parity.setLocalParity(this, atomIndexes, parities, use2D);
    }

    public int getChirality(int atomIndex) {
        // Graphs with fewer than four atoms always report 0.
        if (getAtomCount() < 4) {
            return 0;
        }
        synchronized (this) {
            if (parityModule == null) {
                parityModule = new beldetia.core.calculations.Parity();
                parityModule.setMolecule(this);
            }

            if (isParityRecalculationNeeded()) {
                parityModule.setMolecule(this);
            }
            return parityModule.getChirality(getAtom(atomIndex));
        }
    }

    /**
     * Assigns chiral labels to all the indices specified.
     *
     * @param stereoByIdx -  Key is index of the atom, value is the chiral label
     */
    public boolean setChirality(Map<Integer, Integer> stereoByIdx) {
        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }

        parityModule.setMolecule(this);
        return parityModule.setChirality(stereoByIdx);
    }

    /**
     * Assigns chiral label to atom specified by the index.
     *
     * @param chirality the chiral label: 0, 8 or 16; 3 and 24 are treated as 0
     */
    public boolean setChirality(int atomIndex, int chirality) {
        // 24 and 3 are stored as 0. Values other than 0, 8 and 16 are rejected without touching
        // the module.
        if (chirality == 24 || chirality == 3) {
            chirality = 0;
        }

        if (chirality != 0 && chirality != 8 && chirality != 16) {
            return false;
        }

        if (parityModule == null) {
            parityModule = new beldetia.core.calculations.Parity();
        }

        parityModule.setMolecule(this);
        return parityModule.setChirality(getAtom(atomIndex), chirality);
    }

    public int getStereo2(int a, int b, int c, int d) {
        int i = getBondTable().getBondIndex(b, c);
        if (i >= 0) {
            MolBond cbond = getBond(i);

            if (MolBond.CAN_BE_CTDOUBLE[cbond.getType()] || cbond.isConjugated()) {
                MolAtom ca1 = getAtom(a);
                MolAtom ca2 = getAtom(d);
                // When c is the bond's first atom, the ends and ligands are passed in reverse so
                // their order follows the bond's direction.
                if (cbond.getAtom1() == getAtom(c)) {
                    return getStereo2(cbond, ca2, c, b, ca1);
                }

                return getStereo2(cbond, ca1, b, c, ca2);
            }
        }
        return 0;
    }

    public int getStereo2(MolAtom a, int b, int c, MolAtom d) {
        int i = getBondTable().getBondIndex(b, c);
        if (i >= 0) {
            MolBond cbond = getBond(i);
            if (MolBond.CAN_BE_CTDOUBLE[cbond.getType()] || cbond.isConjugated()) {
                if (cbond.getAtom1() == getAtom(c)) {
                    return getStereo2(cbond, d, c, b, a);
                }
                return getStereo2(cbond, a, b, c, d);
            }
        }
        return 0;
    }


    public int getStereo2(MolBond cbond, MolAtom a1, MolAtom a2) {
        return getStereo2(cbond, a1, a2, false);
    }

    /**
     * @param cbond the double bond
     * @param a1 ligand of one end of the bond
     * @param a2 ligand of the other end of the bond
     * @param hasExplicitStereoBond passed to {@link #canBeCT(int, int, boolean)}
     * @return the cis/trans stereo flags of the bond
     */
    public int getStereo2(MolBond cbond, MolAtom a1, MolAtom a2, boolean hasExplicitStereoBond) {
        if (a1 != null && a2 != null) {
            if (!MolBond.CAN_BE_CTDOUBLE[cbond.getType()] && !cbond.isConjugated()) {
                return 0;
            }
            MolAtom cbondAtom1 = cbond.getAtom1();
            MolAtom cbondAtom2 = cbond.getAtom2();
            int c1 = indexOf(cbondAtom1);
            int c2 = indexOf(cbondAtom2);
            // If a1 is bonded to the second end and a2 to the first, the ligands are swapped so
            // each is passed with the end it belongs to.
            if (a1.isBoundTo(cbondAtom2) && a2.isBoundTo(cbondAtom1)) {
                return getStereo2(cbond, a2, c1, c2, a1, hasExplicitStereoBond);
            }
            return getStereo2(cbond, a1, c1, c2, a2, hasExplicitStereoBond);
        } else {
            return 0;
        }
    }


    /**
     * Returns the cis or the trans configuration.
     *
     * @param doublebond MolBond which is checked
     * @return the configuration of the bond
     */
    @Deprecated
    public EZConfiguration getEZStereo(MolBond doublebond) {
        return EZConfiguration.forIntValue(getStereo2(doublebond));
    }

    /**
     * @param b double bond to be checked
     * @return the cis/trans stereo of the bond
     * @deprecated use getEZStereo(MolBond doublebond)
     */
    @Deprecated
    public int getStereo2(MolBond b) {
        synchronized (this) {
            if (getBondCount() < 3 || !canBeCT(indexOf(b.getAtom1()), indexOf(b.getAtom2()), true)) {
                return 0;
            }

            if (parityModule == null) {
                parityModule = new beldetia.core.calculations.Parity();
                parityModule.setMolecule(this);
            }

            if (isParityRecalculationNeeded()) {
                parityModule.setMolecule(this);
            }

            return parityModule.getCTStereoforBond(b);
        }
    }

    protected final int getStereo2(MolBond b, MolAtom a1, int c1, int c2, MolAtom a2) {
        return getStereo2(b, a1, c1, c2, a2, false);
    }

    /**
     * @param b the double bond
     * @param a1 ligand of the first end
     * @param c1 index of the first end
     * @param c2 index of the second end
     * @param a2 ligand of the second end
     * @param hasExplicitStereoBond passed to {@link #canBeCT(int, int, boolean)}
     * @return the cis/trans stereo flags of the bond
     */
    protected final int getStereo2(MolBond b, MolAtom a1, int c1, int c2, MolAtom a2, boolean hasExplicitStereoBond) {
        // The low four flag bits are the bond type used to index CAN_BE_CTDOUBLE; conjugated bonds
        // pass as well.
        int flags = b.getFlags();
        if (!MolBond.CAN_BE_CTDOUBLE[flags & 0xf] && !b.isConjugated()) {
            return 0;
        }
        // ret keeps only the stored 0x1c0 stereo bits; with coordinates these are overridden by
        // the calculation below.
        int ret = flags & 0x1c0;
        if (getDim() != 0) {
            // With coordinates, a value is calculated only if both ligands are in this graph and
            // are bonded to their ends by bonds that can be cis/trans single. Otherwise the result
            // is 0.
            if (canBeCT(c1, c2, hasExplicitStereoBond) && indexOf(a1) >= 0 && indexOf(a2) >= 0) {
                int i1 = getBondTable().getBondIndex(indexOf(a1), c1);
                int i2 = getBondTable().getBondIndex(c2, indexOf(a2));
                if (i1 >= 0 && i2 >= 0 && MolBond.CAN_BE_CTSINGLE[getBond(i1).getType()] && MolBond.CAN_BE_CTSINGLE[getBond(i2).getType()]) {
                    // When both 0xc0 bits are set, the stored value wins over the geometry.
                    if ((ret & 0xc0) == 0xc0) {
                        return ret;
                    }
                    int calculated;
                    // A degenerate geometry yields 0xc0 only when neither end atom carries a
                    // coordinate bond.
                    if (MolBondUtil.hasBondWigglyNeighbour(b) || (MolBondUtil.isDegenerateCTBond(b, this) && !hasCoordinateBond(b))) {
                        calculated = 0xc0;
                    } else {
                        // 2D or 3D structure
                        calculated = b.calcStereo2(a1, a2);
                    }
                    // & binds tighter than |, so this is calculated | (ret & 0x100).
                    return calculated | ret & 0x100;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
        // In 0D the stored flags are re-expressed for the requested ligands. A zero result becomes
        // 0xc0 when the bond can be cis/trans, and 0 otherwise.
        int transformed = b.transformCT(a1, a2, ret);
        if (transformed == 0) {
            return canBeCT(c1, c2, hasExplicitStereoBond) ? 0xc0 : 0;
        }
        return canBeCT(c1, c2, hasExplicitStereoBond) ? transformed : 0;
    }

    /**
     * Tells whether any bond of the end atoms of the given bond is a coordinate bond.
     *
     * @param l bond
     * @return True if a coordinate bond is found.
     */
    private static boolean hasCoordinateBond(MolBond l) {
        // Looks at every bond of both ends, including l itself.
        MolAtom ca1 = l.getAtom1();
        MolAtom ca2 = l.getAtom2();

        MolAtom[] x = new MolAtom[]{ca1, ca2};
        for (MolAtom atom : x) {
            MolBond[] bonds = atom.getBondArray();
            for (MolBond bond : bonds) {
                if (bond.getType() == BondType.COORDINATE.ordinal())
                    return true;
            }
        }
        return false;
    }

    /**
     * The bond is found by identity; an absent bond is ignored.
     */
    protected void removeBond(MolBond bond, int flags) {
        for (int i = 0, bonds = bondCount; i < bonds; ++i) {
            if (theBonds[i] == bond) {
                removeBond0(i, flags);
                return;
            }
        }
    }


    protected void removeBond(int bondIndex, int flags) {
        removeBond0(bondIndex, flags);
    }


    private void removeBond0(int idx, int flags) {
        MolBond b = theBonds[idx];

        bondCount--;
        System.arraycopy(theBonds, idx + 1, theBonds, idx, bondCount - idx);
        theBonds[bondCount] = null;

        if (b.getParent() == this) {
            // make this bond unconnected to this mol
            b.setParent(null);
        }

        // Every later bond owned by this graph moves down by one index.
        for (int i = bondCount - 1; i >= idx; --i) {
            MolBond bo = getBond(i);
            if (bo == null) {
                continue;
            }
            if (bo.getParent() == this) {
                bo.setIndex(bo.getIndex() - 1);
            }
        }

        // Without RMCLEANUP_EDGES the end atoms still list the removed bond; only the edge cleanup
        // takes it out of their lists.
        if ((flags & RMCLEANUP_EDGES) != 0) {
            cleanUpEdge(b);
        }
        resetCtab(); // must clear cache because bond indices may have been shifted
    }

    private void cleanUpEdge(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        if (a1 != null) {
            resetParity(a1, b);
        }
        if (a2 != null) {
            resetParity(a2, b);
        }
    }

    /**
     * In 0D the parity type is taken before the bond is dropped. Afterwards a type 1 atom gets its
     * parity recalculated on the reduced bond set, and a type 2 atom loses its parity.
     */
    private void resetParity(MolAtom atom, MolBond b) {
        int idx = indexOf(atom);
        int parityType = -1;
        if (getDim() == 0) {
            if (idx > -1) {
                parityType = getParityType(idx);
            }
        }
        removeAtomFromAllBicycloStereo(atom);
        atom.removeBond(b);
        if (parityType == 1) {
            atom.setFlags(getLocalParity(idx, parityType), 0x7);
        } else if (parityType == 2) {
            atom.setFlags(0, 0x7);
        }
    }

    private void removeH(int atomIndex, int flags) {
        MolAtom atom_x = getAtom(atomIndex);

        // Stereo is carried over only with RMCLEANUP_STEREO and only for a hydrogen with exactly
        // one bond; otherwise the atom is just removed.
        if ((flags & RMCLEANUP_STEREO) != 0 && atom_x.getBondCount() == 1) {

            MolAtom atom_y = atom_x.getLigand(0);
            MolBond bond_xy = atom_x.getBond(0);
            int idx2 = indexOf(atom_y);
            // A neighbour outside this graph has no parity to preserve.
            if (idx2 < 0) {
                removeAtom00(atomIndex, flags);
                return;

            }
            // The neighbour's parity is read while the hydrogen is still attached; Sgroup atoms
            // count as having none.
            int parity1 = atom_y instanceof SgroupAtom ? 0 : getParity(idx2);
            int r1 = parity1 & 0x3;
            // chiralH is true when the low two parity bits are 1 or 2.
            boolean chiralH = r1 == 0x1 || r1 == 0x2;
            MolBond atForced = null;
            MolAtom acase = atom_y;

            if (acase.getBondCount() == 3) {
                // flip the cis/trans flags of a double bond referring to the removed hydrogen
                for (int i1 = 0; i1 < atom_y.getBondCount() && atForced == null; i1++) {

                    MolBond crnBond = acase.getBond(i1);

                    if (crnBond != bond_xy) {
                        int stereo1 = crnBond.getFlags() & 0x1c0;

                        int stereo1_ct = stereo1 & 0xc0;
                        MolAtom neiAtom = crnBond.getOtherAtom(acase);

                        // Only a bond with exactly one of the 64/128 bits set, whose far atom has
                        // at least two bonds, is changed. XOR with 0xc0 swaps the two bits and
                        // keeps 0x100; for example 0x140 becomes 0x180.
                        if ((stereo1_ct == 128 || stereo1_ct == 64) && (neiAtom.getBondCount() >= 2)) {
                            atForced = crnBond;
                            MolAtom varAtom = crnBond.getCTAtom1();
                            MolAtom invariantAtom = crnBond.getCTAtom4();
                            if (varAtom == atom_x || invariantAtom == atom_x) {
                                atForced.setStereo2Flags(varAtom, invariantAtom, stereo1 ^ 0xc0);
                            }
                        }
                    }
                }
            }

            // The hydrogen is removed only after the flags were rewritten, since it had to be one
            // of the bond's reference atoms while rewriting.
            removeAtom00(atomIndex, flags);

            // The neighbour is looked up again because the removal shifted the indices.
            int idx2_s = indexOf(acase);

            // In 2D the neighbour's former parity is written back once it is left with three
            // bonds.
            if (getDim() == 2 && chiralH && acase.getBondCount() == 3) {
                setParity(idx2_s, parity1);
            }
        } else {

            removeAtom00(atomIndex, flags);

        }
    }


    /**
     * Rebuilds the bond array from the atoms' bond lists, in atom order, keeping only bonds whose
     * ends are both in this graph.
     */
    public void regenBonds() {
        List<MolBond> v = getBondList(theAtoms, atomCount);
        theBonds = new MolBond[v.size()];
        bondCount = 0;
        for (int i = 0; i < v.size(); i++) {
            addBond0(v.get(i));
        }
        resetCtab();
    }


    /**
     * Leaves null slots that removeIsolatedAtoms and removeIsolatedBonds later compact. The stored
     * indices are used directly, so the atom and its bonds must belong to this graph.
     */
    protected void isolate(MolAtom a) {
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolBond b = a.getBond(i);
            MolAtom n = b.getOtherAtom(a);
            n.removeBond(b);
            theBonds[b.index] = null;
            b.index = -1;
        }
        theAtoms[a.index] = null;
        a.index = -1;
        a.theBonds = null;
    }

    protected void isolate(MolBond b) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        if (a1 != null) {
            a1.removeBond(b);
        }
        if (a2 != null) {
            a2.removeBond(b);
        }
        theBonds[b.index] = null;
        b.index = -1;
    }


    /**
     * Non-null atoms are packed in order and re-indexed: [A, null, B] becomes [A, B], and B gets
     * index 1.
     */
    protected void removeIsolatedAtoms() {
        int j = -1;
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i] != null) {
                theAtoms[++j] = theAtoms[i];
                theAtoms[j].index = j;
            }
        }
        for (int i = j + 1; i < atomCount; i++) {
            theAtoms[i] = null;
        }
        atomCount = j + 1;
    }


    protected void removeIsolatedBonds() {
        int j = -1;
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] != null) {
                theBonds[++j] = theBonds[i];
                theBonds[j].index = j;
            }
        }
        for (int i = j + 1; i < bondCount; i++) {
            theBonds[i] = null;
        }
        bondCount = j + 1;
    }

    public boolean canBeCT(int i, int j) {
        return canBeCT(i, j, true);
    }

    public boolean canBeCT(int i, int j, boolean allowAromatic) {
        btab = getBondTable();
        int bi = btab.getBondIndex(i, j);
        if (bi >= 0) {
            MolBond b = getBond(bi);
            // A conjugated bond is accepted without checking its end atoms.
            if (b.isConjugated()) {
                return true;
            }
            int type = b.getType();
            if (!MolBond.CAN_BE_CTDOUBLE[type]) {
                return false;
            }
            ctab = getCtab();
            if (!canBeCTAtom(i, ctab[i], btab, j, allowAromatic)) {
                return false;
            }
            if (!canBeCTAtom(j, ctab[j], btab, i, allowAromatic)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean canBeCT(MolBond b) {
        return canBeCT(indexOf(b.getAtom1()), indexOf(b.getAtom2()), true);
    }

    /**
     * Tells whether one end of a candidate cis/trans double bond qualifies. abi is the atom at the
     * other end of that bond, and it is skipped in the neighbour list.
     */
    private boolean canBeCTAtom(int ai, int[] nei, BondTable btab, int abi, boolean allowAromatic) {
        int neix = 0, nhcnt = 0;
        for (int k = 0; k < nei.length; k++) {
            int i = nei[k];
            if (i != abi) {
                int bType = getBond(btab.getBondIndex(ai, i)).getType();

                // Every other neighbour must be joined by a bond that can be cis/trans single, or
                // by a coordinate bond. Any other bond type rules the end out at once.
                if (MolBond.CAN_BE_CTSINGLE[bType] || bType == 9) { // 9: coordinate bond
                    ++neix;
                    MolAtom atom = getAtom(i);
                    if (atom.getAtno() == 1 && atom.getMassno() == 0) {
                        ++nhcnt;
                    }
                } else {
                    return false;
                }
            }
        }

        // When all other neighbours are plain hydrogens, the end fails if allowAromatic is set. It
        // also fails when there are one or two such hydrogens.
        if (neix == nhcnt) {
            if (allowAromatic || (neix != 1 && neix != 2)) {
                return false;
            }
        } else {
            // An end with a single ligand is treated like one with two, so it passes. Three or
            // more ligands fail.
            if (neix == 1) {
                neix = 2;
            }

            if (neix != 2) {
                return false;
            }

            // With allowAromatic, two ligands of this end with equal invariants (non-hydrogen,
            // with stereo) rule the end out.
            if (allowAromatic) {
                // the two other ligands must differ
                int[] grInv = new int[getAtomCount()];
                getGrinv(grInv, GRINV_NOHYDROGEN | GRINV_STEREO);
                for (int k = 1; k < nei.length; k++) {
                    int i = nei[k];
                    if (i != abi) {
                        for (int l = 0; l < k; l++) {
                            int j = nei[l];
                            if (j != abi) {
                                if (grInv[i] == grInv[j]) {
                                    return false;
                                }
                            }
                        }

                    }
                }
            }
        }

        return true;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public int getLonePairCount(int atomIndex) {
        // Recounted whenever the change count has moved since the last count; this also refreshes
        // the explicit counts.
        if (lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
            callLonePairCounter();
        }
        return lonePairCounts[atomIndex];
    }

    private void callLonePairCounter() {
        LonePairCounter lpc = new LonePairCounter();
        lonePairCounts = lpc.getLonePairCount(this);
        explicitLonePairCounts = lpc.getExplicitLonePairCount(this);
        lonePairCountsGrinvCC = grinvCC;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public int getExplicitLonePairCount(int index) {
        // Computed on first use and again only when the index is past the array, for example after
        // atoms were added.
        if (explicitLonePairCounts == null)
            setExistingLPCount();
        if (index < explicitLonePairCounts.length)
            return explicitLonePairCounts[index];
        else {
            setExistingLPCount();
            return explicitLonePairCounts[index];
        }
    }

    private void setExistingLPCount() {
        MoleculeGraph g = getGraphUnion();
        int atomCount = g.getAtomCount();
        int[][] actab = g.getCtab();
        MolAtom[] theAtoms = g.getAtomArray();
        explicitLonePairCounts = new int[atomCount];
        // Counts neighbours with atomic number 130, the value treated as a lone pair in
        // getLigandBondType.
        for (int i = 0; i < atomCount; i++)
            for (int j = 0; j < actab[i].length; j++)
                if (theAtoms[actab[i][j]].getAtno() == 130)
                    explicitLonePairCounts[i]++;
    }


    /**
     * Aromatize or dearomatize the current molecule graph depending on
     * <tt>aromatize</tt>. If <tt>aromatize</tt> is set to <tt>true</tt>,
     * aromatization is performed using {@link #aromatize()},
     * else dearomatization is performed using {@link #dearomatize()}.
     */
    public void aromatize(boolean aromatize)
            throws SecurityException {
        if (aromatize) {
            aromatize();
        } else {
            dearomatize();
        }
    }


    public final void aromatize() {
        aromatize(AROM_GENERAL);
    }

    /**
     * Changes molecule to kekule form if possible.
     */
    public boolean dearomatize() {
        return dearomatize(DEAROM_GENERAL);
    }

    /**
     * @param proc DEAROM_GENERAL, DEAROM_HUCKELCHECK or DEAROM_HUCKELCHECK_EX
     * @return false if kekulization isn't possible
     */
    public boolean dearomatize(int proc) {
        final DearomatizePlus dearomatizeTool = new DearomatizePlus();
        boolean ret;
        // In the Hückel modes the check result is returned as is; the _EX variant throws on
        // failure instead of returning false.
        if (proc == DEAROM_HUCKELCHECK || proc == DEAROM_HUCKELCHECK_EX) {
            ret = dearomatizeTool.huckelCheck(this);
            if (proc == DEAROM_HUCKELCHECK_EX && !ret) {
                throw new RuntimeException("Not Aromatic");
            }
        } else {
            ret = dearomatizeTool.dearomatize(this);
        }

        return ret;
    }

    public void aromatize(int mode) {
        aromatize(mode, true);
    }

    /**
     * @param mode             one of aromatization type: AROM_BASIC, AROM_GENERAL, AROM_LOOSE, AROM_SUBSTRUCTURE, AROM_AMBIGUOUS
     * @param useProtonableRule passed to {@link Aromata#setAmbiguousGeneralAromatization(boolean)}
     */
    public void aromatize(int mode, boolean useProtonableRule) {
        // General, basic and loose results are cached against the change count, so repeated calls
        // do nothing until the graph changes. Ambiguous and substructure modes always run again.
        if (aromataModule == null) {
            aromataModule = new Aromata();
        }
        aromataModule.setAmbiguousGeneralAromatization(useProtonableRule);
        if (mode == AROM_GENERAL) {
            if (!isGrinvCCValid() || aromataModule.getGeneralGrinvCC() != grinvCC) {
                aromataModule.setMol(this);
                aromataModule.generalAromatize();
                aromataModule.setGeneralGrinvCC(grinvCC);
            }
        } else if (mode == AROM_BASIC) {
            if (!isGrinvCCValid() || aromataModule.getBasicGrinvCC() != grinvCC) {
                aromataModule.setMol(this);
                aromataModule.basicAromatize();
                aromataModule.setBasicGrinvCC(grinvCC);
            }
        } else if (mode == AROM_LOOSE) {
            if (!isGrinvCCValid() || aromataModule.getMDLGrinvCC() != grinvCC) {
                aromataModule.setMol(this);
                aromataModule.mdlAromatize();
                aromataModule.setMDLGrinvCC(grinvCC);
            }
        } else if (mode == AROM_AMBIGUOUS) {
            aromataModule.setMol(this);
            aromataModule.ambigAromatize();
        } else if (mode == AROM_SUBSTRUCTURE) {
            aromataModule.setMol(this);
            aromataModule.substrAromatize();
        } else {
            throw new IllegalArgumentException("Unknown aromatization method " + mode);
        }
    }


    /**
     * Calculates hybridization states of atoms in graph.
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            // Atomic numbers up to 2 get 1 and query bonds give 0. Otherwise the state starts at
            // 4, minus 1 per double and 2 per triple bond: one double gives 3, one triple gives 2,
            // and anything below 2 gives 0.
            if (a.getAtno() <= 2) {
                a.setHybridizationState(1);
            } else if (a.hasQueryBonds()) {
                a.setHybridizationState(0);
            } else {
                if (a.hasAromaticBond()) {
                    a.setHybridizationState(3);
                } else {
                    // this does not discover atoms with valence more than
                    // 4, for example the quaternary N.

                    int valence = 4;
                    for (int j = 0; j < a.getBondCount(); j++) {
                        int bondType = a.getBond(j).getType();
                        if (bondType == 2) {
                            --valence;
                        }
                        if (bondType == 3) {
                            valence -= 2;
                        }
                    }

                    switch (valence) {
                        case 2:
                            a.setHybridizationState(2);
                            break;
                        case 3:
                            a.setHybridizationState(3);
                            break;
                        case 4:
                            a.setHybridizationState(4);
                            break;
                        default:
                            a.setHybridizationState(0);
                    }
                }
            }
        }
    }

    public String getFormula() {
        ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
        elemanal.setMolecule(this);
        return elemanal.formula();
    }

    /**
     * Returns the molecule's molar weight using  {@link ElementalAnalysisCalc}.
     * @see ElementalAnalysisCalc
     */
    public double getMass() {
        ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
        elemanal.setMolecule(this);
        return elemanal.mass();
    }

    /**
     * Returns the molecule's exact mass using {@link ElementalAnalysisCalc}.
     * @see ElementalAnalysisCalc
     */
    public double getExactMass() {
        ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
        elemanal.setMolecule(this);
        return elemanal.exactMass();
    }


    /**
     * Only the origin and the graph flags are copied, so newInstance yields an empty graph with
     * the same dimension and flags.
     */
    protected void makeItSimilar(MoleculeGraph mg) {
        mg.orix = orix;          // fix Origin
        mg.oriy = oriy;
        mg.oriz = oriz;
        mg.flags = this.flags;
    }

    public MoleculeGraph newInstance() {
        MoleculeGraph mg = new MoleculeGraph();
        makeItSimilar(mg);
        return mg;
    }


    // returns "this" if this molecules is its own supermolecule
    public MoleculeGraph getGraphUnion() {
        return this;
    }


    /**
     * Returns the index of the given atom. May perform a linear search.
     */
    public int indexOf(MolAtom a) {
        // An owned atom answers from its stored index; any other is found by identity search.
        return a.getParent() == this ? a.index : findAtom(a);
    }


    /**
     * Returns the index of the given bond. May perform a linear search.
     */
    public int indexOf(MolBond b) {
        return b.getParent() == this ? b.getIndex() : findBond(b);
    }


    protected final int findAtom(MolAtom a) {
        return findInArray(theAtoms, null, atomCount, a);
    }


    /**
     * Unlike findAtom, bonds are matched with equals.
     */
    protected final int findBond(MolBond b) {
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].equals(b)) {
                return i;
            }
        }
        return -1;
    }


    public boolean contains(MolAtom a) {
        return indexOf(a) != -1;
    }


    public boolean contains(MolBond b) {
        return indexOf(b) != -1;
    }


    public boolean contains(MoleculeGraph subgraph) {
        MoleculeGraph mg = subgraph.getGraphUnion();
        int ai = mg.getAtomCount();
        for (int i = 0; i < ai; i++) {
            if (indexOf(mg.getAtom(i)) < 0) {
                return false;
            }
        }
        // An empty subgraph is reported as not contained.
        return ai != 0;

    }

    public boolean isEmpty() {
        return getAtomCount() == 0 && getBondCount() == 0;
    }

    public final MoleculeGraph[] getSubGraphs() {
        MoleculeGraph[] sg = new MoleculeGraph[getSubGraphCount()];
        getSubGraphs(sg, 0);
        return sg;
    }


    protected int getSubGraphCount() {
        return 1;
    }


    protected void getSubGraphs(MoleculeGraph[] arr, int offset) {
        arr[offset] = this;
    }

    /**
     * Atoms are added first, so that each bond's ends are already here when the bond is added.
     */
    protected void addAtomsAndBondsTo(MoleculeGraph to) {
        for (int i = 0; i < getAtomCount(); i++) {
            to.add(theAtoms[i]);
        }
        for (int i = 0; i < getBondCount(); i++) {
            to.add(theBonds[i]);
        }
    }


    @Deprecated
    public boolean hasExplicitLonePairs() {
        MoleculeGraph g = getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (g.getAtom(i).getAtno() == 130) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns whether the molecule contains atom with implicit hydrogen(s).
     */
    public boolean hasImplicitH() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); i++) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true if at least one atom has extra label value.
     */
    public boolean hasExtraLabelSet() {
        boolean b = false;
        for (int i = 0; !b && i < getAtomCount(); i++) {
            b = getAtom(i).getExtraLabel() != null;
        }
        return b;
    }


    @Deprecated
    public boolean clean(int mode, String opt) {
        return clean(mode, opt, null);
    }


    @Deprecated
    public boolean partialClean(Molecule sel[], String opt) {
        return clean(2, opt);
    }


    @Deprecated
    public boolean partialClean(MoleculeGraph mol, int idx[], String opt) {
        CleanerIface cleanerIface = null;
        try {
            cleanerIface = (CleanerIface) MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }
        if (cleanerIface != null) {
            return cleanerIface.partialClean(this, mol, idx, opt);
        } else {
            return false;
        }
    }

    @Deprecated
    public boolean partialClean(int proc, int idx[], String opt) {
        CleanerIface cleanerIface = null;
        try {
            cleanerIface = (CleanerIface) MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }
        if (cleanerIface != null) {
            return cleanerIface.partialClean(this, proc, idx, opt);
        } else {
            return false;
        }
    }

    @Deprecated
    public boolean clean(int mode, String opt, MProgressMonitor monitor) {
        CleanerIface cleanerIface = null;
        try {
            cleanerIface = (CleanerIface) MarvinModule.load("beldetia.calculations.clean.CleanerUtil");
        } catch (SecurityException theSecurityException) {
            throw theSecurityException;
        }
        if (cleanerIface != null) {
            return cleanerIface.clean(this, mode, opt, monitor);
        } else {
            return false;
        }
    }

    /**
     * Restores stereo information based on its graphical representation (2D case) or
     * coordinates (3D case).
     *
     * @return False if the dimension is neither 2 nor 3, or if resetting the parities fails.
     */
    public boolean stereoClean() {
        // In 2D the module recalculates the parities. In 3D the wedge bits are cleared except
        // where both 0x30 bits are set. In 0D the result is false.
        boolean ok = false;
        if (getDim() == 2) {
            if (parityModule == null) {
                parityModule = new beldetia.core.calculations.Parity();
                parityModule.setMolecule(this);
            }
            if (isParityRecalculationNeeded()) {
                parityModule.setMolecule(this);
            }
            ok = parityModule.resetParity();
        } else if (getDim() == 3) {
            ok = true;
            for (int i = getBondCount() - 1; i >= 0; --i) {
                MolBond b = getBond(i);
                if ((b.getFlags() & 0x30) != 0x30) {
                    b.setFlags(0, 0x30);
                }
            }
        }
        return ok;
    }

    /**
     * Tells whether the graph invariant change count can be used to validate cached results.
     *
     * @return boolean
     */
    protected boolean isGrinvCCValid() {
        // Always true here; a subclass returning false makes aromatize recalculate every time.
        return true;
    }

    /**
     * @param largestRingSize The largest ring size considered.
     * @param runAromatize    passed to the aromatization module
     * @param ambigAromatize  passed to the aromatization module
     * @param arompurearing   passed to the aromatization module
     * @param kekule          passed to the aromatization module
     * @return the rings calculated by the aromatization module
     * */
    public int[][][] getAromaticAndAliphaticRings(int largestRingSize, boolean runAromatize, boolean ambigAromatize,
                                                  int arompurearing, int kekule) {
        if (aromataModule == null) {
            aromataModule = new Aromata();
        }
        aromataModule.setMol(this);
        aromataModule.aromatize(ambigAromatize, runAromatize, arompurearing, kekule, largestRingSize, true);
        return aromataModule.getRings();
    }


    /**
     * @return array of the parent graphs of the atoms; parents containing atoms not in this graph
     * are replaced by selections of the atoms in this graph
     */
    private MoleculeGraph[] getSubstructures() {
        ArrayList<MoleculeGraph> v = new ArrayList<MoleculeGraph>();
        IntVector iv = new IntVector();
        // Atoms are grouped by parent graph, counting how many of each parent's atoms appear here.
        for (int i = 0, l = getAtomCount(); i < l; i++) {
            MoleculeGraph mg = getAtom(i).getParent();
            int id = v.indexOf(mg);
            if (id == -1) {
                v.add(mg);
                iv.add(1);
            } else {
                iv.set(id, iv.get(id) + 1);
            }
        }
        Hashtable<MoleculeGraph,SelectionMolecule> subst = null;
        for (int i = v.size() - 1; i >= 0; --i) {
            // A parent with more atoms than appear here is replaced by a selection holding only
            // this graph's atoms; fully contained parents are used as they are.
            if (v.get(i).getAtomCount() > iv.get(i)) {
                if (subst == null) {
                    subst = new Hashtable<MoleculeGraph,SelectionMolecule>();
                }
                SelectionMolecule selMol = new SelectionMolecule();
                subst.put(v.get(i), selMol);
                v.set(i, selMol);
            }
        }
        if (subst != null) {
            for (int i = 0, l = getAtomCount(); i < l; i++) {
                MolAtom ma = getAtom(i);
                SelectionMolecule sm = subst.get(ma.getParent());
                if (sm != null) {
                    sm.add(ma);
                    for (int j = ma.getBondCount() - 1; j >= 0; --j) {
                        MolBond mb = ma.getBond(j);
                        // A bond is added only once its other end is already in the selection, so
                        // each internal bond is added once.
                        if (sm.indexOf(mb.getOtherAtom(ma)) != -1) {
                            sm.add(mb);
                        }
                    }
                }
            }
        }
        return v.toArray(new MoleculeGraph[v.size()]);
    }


    //------------------------------------------------------------------------//


    /**
     * Returns the smallest set of smallest ring (SSSR).
     * Lengths of elements in the result array are the sizes of the rings,
     * and elements of each array are the indices of the atoms in the ring.
     */
    public final int[][] getSSSR() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getSSSR();
    }

    public final int[][] getCSSR() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getCSSR();
    }


    /**
     * Returns the SSSR by bond indices.
     *
     */
    public final int[][] getSSSRBonds() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getSSSRBonds();
    }


    /**
     * Returns SSSR indices for atom indices.
     *
     */
    public int[][] getSSSRIdxesForAtoms() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getSSSRIdxesForAtoms();
    }


    /**
     * SSSR bonds returned in a bitset.
     *
     */
    public BitSet getSSSRBondSet() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getSSSRBondSet();
    }


    /**
     * SSSR bonds returned in bitsets.
     *
     */
    public final BitSet[] getSSSRBondsAsBitSet() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getSSSRBondsAsBitSet();
    }


    /**
     * SSSR bonds returned in long values.
     *
     */
    @Deprecated
    public long[] getSSSRBondSetInLong() {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getSSSRBondSetInLong();
    }


    /**
     * Gives an array, where at each index the smallest ring size containing that atom.
     *
     */
    public int[] getSmallestRingSizeForIdx() {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.getSmallestRingSizeForIdx();
    }


    /**
     * True if the bond is in a ring.
     *
     */
    public boolean isRingBond(int bondIdx) {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.isRingBond(bondIdx);
    }


    /**
     * Returns the connection table extended with the implicit hydrogens, which get the
     * indices after the atoms.
     *
     * @return neighbour indices for each atom and implicit hydrogen
     */
    public int[][] createCHtab() {

        // The implicit hydrogens get indices after the atoms, in atom order. A C with 3 H and an O
        // with 1 H give 6 entries: the C's hydrogens are 2, 3 and 4, and the O's is 5.
        int acnt = getAtomCount();
        int[][] ichtab = new int[acnt + getImplicitHcount()][];

        int upperLimit = acnt;
        for (int i1 = 0; i1 < acnt; i1++) {
            MolAtom atom = getAtom(i1);
            int bcnt_i = atom.getBondCount();
            ichtab[i1] = new int[bcnt_i + getAtom(i1).getImplicitHcount()];
            for (int i2 = 0; i2 < bcnt_i; i2++) {
               ichtab[i1][i2] = indexOf(atom.getBond(i2).getOtherAtom(atom));
            }
            for (int i2 = bcnt_i; i2 < ichtab[i1].length ; i2++) {
                ichtab[i1][i2] = upperLimit;
                ichtab[upperLimit] = new int[]{i1};
                upperLimit++;
            }
        }
        return ichtab;
    }


    /**
     * Returns the bond index table extended with the implicit hydrogens, which get the
     * indices after the atoms.
     *
     * @return bond index for connected atoms, -1 if there is no bond, -2 for implicit hydrogens
     *
     * @deprecated
     */
    @Deprecated
    public int[][] createBHtab() {
        int actualAtomCount = getAtomCount();
        int vcnt = actualAtomCount + getImplicitHcount();
        int[][] ichtab = new int[vcnt][vcnt];

        // Every entry starts at -1, copied from row 0 into the other rows.
        if (vcnt > 0) {
            for (int i = 0; i < vcnt; i++) {
                ichtab[0][i] = -1;
            }
            for (int i = 1; i < vcnt; i++) {
                System.arraycopy(ichtab[0], 0, ichtab[i], 0, vcnt);
            }
        }

        for (int bCnt = getBondCount(), i = 0; i < bCnt; i++) {

            MolBond bond = getBond(i);
            int bIdx = indexOf(bond);
            int idx1 = indexOf(bond.getAtom1());
            int idx2 = indexOf(bond.getAtom2());
            // If two bonds join the same atoms, the later bond index overwrites the earlier one.
            ichtab[idx1][idx2] = bIdx;
            ichtab[idx2][idx1] = bIdx;

        }

        int upperLimit = actualAtomCount;
        for (int i1 = 0; i1 < actualAtomCount; i1++) {
            for (int i2 = 0, hcnt_i = getAtom(i1).getImplicitHcount(); i2 < hcnt_i; i2++) {
                ichtab[i1][upperLimit] = -2;  // -2 marks a bond to an implicit hydrogen
                ichtab[upperLimit][i1] = -2;
                upperLimit++;
            }
        }
        return ichtab;
    }

    /**
     * @return number of implicit Hs of the whole molecule.
     */
    public int getImplicitHcount() {
        int ihNum = 0;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            ihNum += getAtom(i).getImplicitHcount();
        }
        return ihNum;
    }


    public int getExplicitHcount() {
        int exhcnt = 0;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            if (getAtom(i).getAtno() == 1) {
                exhcnt++;
            }
        }
        return exhcnt;
    }

    /**
     * @return null if no single atom of this graph has the same properties and location as atom
     */
    public MolAtom findAtomClone(MolAtom atom) {
        // The same object is returned at once. Otherwise the candidates are atoms with equal
        // properties at exactly the same location, narrowed by similar bonds when there are
        // several. No match, or more than one, gives null.
        if (atom == null) {
            return null;
        }

        DPoint3 origLoc = atom.getLocation();
        DPoint3 loc = new DPoint3(0, 0, 0);

        List<MolAtom> atoms = new ArrayList<MolAtom>();

        MoleculeGraph grUnion = this.getGraphUnion();
        for (int i = 0; i < grUnion.getAtomCount(); i++) {
            MolAtom act_atom = grUnion.getAtom(i);

            if (act_atom == atom) {
                return atom;
            }

            if (act_atom.haveEqualProperties(atom)) {
                act_atom.getLocation(loc);
                if (loc.equals(origLoc)) {
                    atoms.add(act_atom);
                }
            }
        }
        if (atoms.size() == 1) {
            return atoms.get(0);
        }

        for (int i = atoms.size() - 1; i >= 0; --i) {
            if (!atoms.get(i).haveSimilarBonds(atom)) {
                atoms.remove(i);
            }
        }

        if (atoms.size() == 1) {
            return atoms.get(0);
        }


        return null;
    }

    /**
     * Check the validity of a link node's outer atom configuration:
     * the outer atoms and the other ligands of the atom should not be on the same ring (SSSR).
     *
     * @param atomIndex index of the moleculegraph's atom
     * @param outer1    index of the first outer ligand of atom
     * @param outer2    index of the second outer ligand of atom
     * @return true if the configuration is valid
     */
    public boolean isValidLinkNode(int atomIndex, int outer1, int outer2) {

        // outer1 and outer2 are positions in the atom's bond list, not atom indices; -1 for either
        // is invalid.
        if (outer1 == -1 || outer2 == -1) {
            return false;
        }


        MolAtom atom = this.getAtom(atomIndex);

        int[] allOuterAtoms = new int[2];
        allOuterAtoms[0] = this.indexOf(atom.getLigand(outer1));
        allOuterAtoms[1] = this.indexOf(atom.getLigand(outer2));
        int[][] rings;

        // An atom with only its two outer ligands is always valid.
        if (atom.getBondCount() == allOuterAtoms.length) {
            return true;
        }

        int[] otherAtoms = new int[atom.getBondCount() - allOuterAtoms.length];

        int idx = 0;
        for (int j = 0; j < atom.getBondCount(); j++) {
            int newIdx = indexOf(atom.getLigand(j));
            if (!ArrayTools.contains(allOuterAtoms, newIdx)) {
                otherAtoms[idx] = newIdx;
                idx++;
            }
        }

        // Without a ring set the configuration is accepted.
        rings = getSSSR();

        if (rings == null) {
            return true;
        }

        for (int j = 0; j < otherAtoms.length; j++) {
            int ratom = otherAtoms[j];
            for (int i = 0; i < allOuterAtoms.length; i++) {
                int ri = allOuterAtoms[i];
                for (int k = 0; k < rings.length; k++) {
                    int[] ring = rings[k];
                    if (ArrayTools.contains(ring, ratom) && ArrayTools.contains(ring, ri)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Set outer atoms to a default config.
     *
     * @param atom the link node atom
     * @throws IllegalArgumentException if no valid configuration exists
     */
    public void setLinkNodeDefaultOuters(MolAtom atom) {
        final int bondCount = atom.getBondCount();
        if (bondCount == 2) {
            atom.setLinkNodeDefaultOuters();
        } else {
            boolean found = false;
            int[] nodes = new int[2];
            final int index = indexOf(atom);
            // The first valid pair in ligand order is taken; with three bonds the tries are (0,1),
            // (0,2), (1,2).
            search:
            for (nodes[0] = 0; nodes[0] < bondCount; nodes[0]++) {
                for (nodes[1] = nodes[0] + 1; nodes[1] < bondCount; nodes[1]++) {
                    if (isValidLinkNode(index, nodes[0], nodes[1])) {
                        found = true;
                        break search;
                    }
                }
            }
            if (found) {
                atom.setLinkNodeOuterAtom(0, nodes[0]);
                atom.setLinkNodeOuterAtom(1, nodes[1]);
            } else {
                throw new IllegalArgumentException(INVALID_LINKNODE_MESSAGE);
            }

        }
    }

    /**
     * Returns the coordinates of the atom.
     *
     * @param a the atom
     * @return x, y, z coordinates
     */
    public double[] getVisibleCoords(MolAtom a) {
        return new double[]{a.getX(), a.getY(), a.getZ()};
    }

    /**
     * Stores the current cache state for further use.
     *
     * @param size The number of extra elements reserved for subclasses.
     * @return an array with elements of specific MoleculeGraph cache
     *         members: <br>
     *         0 graph invariant change count, <br>
     *         1 {@link #ctab ctab}, <br>
     *         2 {@link #btab btab},  <br>
     *         3 {@link #gearch gearch} cache, <br>
     *         4 {@link #lonePairCounts lonePairCounts}, <br>
     *         5 {@link #lonePairCountsGrinvCC lonePairCountsGrinvCC}, <br>
     *         6 {@link #explicitLonePairCounts explicitLonePairCounts}.
     */
    protected Object[] saveCache(int size) {
        // Entries are pushed onto a stack; restoreCache pops the most recent one.
        final Object[] cach = new Object[10 + size];

        cach[0] = getGrinvCC();
        cach[1] = ctab;
        cach[2] = btab;
        cach[3] = gearch != null ? gearch.saveCache() : null;
        cach[4] = lonePairCounts;
        cach[5] = lonePairCountsGrinvCC;
        cach[6] = explicitLonePairCounts;

        if (cacheMemory == null) {
            cacheMemory = new ArrayList<Object[]>();
        }

        cacheMemory.add(cach);

        return cach;
    }


    /**
     * Restores the last saved cache state if the structure has not changed since.
     *
     * @return cache content of this object, or null
     * @param size not used here
     */
    @SuppressWarnings("unchecked")
    protected Object[] restoreCache(int size) {
        if (cacheMemory == null) {
            return null;
        }

        final int lastEl = cacheMemory.size();
        if (lastEl == 0) {
            return null;
        }

        // The entry is popped even when it turns out to be stale.
        final Object[] cach = cacheMemory.remove(lastEl - 1);
        if (((Long) cach[0]).longValue() != getGrinvCC()) {
            return null;
        }

        ctab = (int[][]) cach[1];
        btab = (BondTable) cach[2];
        if (cach[3] != null) {
            gearch.restoreCache(cach[3]);
        } else {
            gearch = null;
        }
        lonePairCounts = (int[]) cach[4];
        lonePairCountsGrinvCC = ((Long) cach[5]).longValue();
        explicitLonePairCounts = (int[]) cach[6];

        return cach;
    }

    /**
     * Gives true if there is more than one stereo atom.
     *
     * @return boolean
     */
    public boolean isMultiChiral() {
        return (getFlags() & MULTICHIRAL_FLAG) > 0;
    }

    /**
     * Recalculates molchiral flag.
     */
    public void adjustMultiChiralFlag() {
        int realAtomCount = getAtomCount();
        int nStereos = 0;
        // The count stops once two stereo atoms are found. The flag is only set here, never
        // cleared.
        for (int i2 = 0; i2 < realAtomCount && (nStereos <= 1); i2++) {
            int stereo2 = getParity(i2);
            if (stereo2 != 0) {
                nStereos++;
            }
        }

        if (nStereos > 1) {
            setFlags(getFlags() | MULTICHIRAL_FLAG);
        }
    }

    /**
     * Tells whether the parity module has to be recalculated.
     *
     * @return false if the graph has not changed since the last parity calculation.
     */
    final private boolean isParityRecalculationNeeded() {
        if (parityModule == null) {
            return true;
        } else {
            final long paritygrinvCC = parityModule.getGrinvCC();
            // A module change count of 0 counts as never calculated.
            if (paritygrinvCC != 0) {
                return paritygrinvCC != grinvCC;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns {@code true} if the molecule instance if of type {@code Molecule}.
     *
     * @deprecated {@code instanceof Molecule} is good to use for that.
     */
    @Deprecated
    public boolean isMolecule() {
        return this instanceof Molecule;
    }

    /**
     * Tells whether this molecule contains any queries.
     *
     * @return {@code true} if any component is a query
     */
    public boolean isQuery() {
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i].isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i].isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the cached information given by the update code, also in the parents.
     *
     * @param updateCode CACHE_REMOVE_* flags
     */
    public void clearCachedInfo(int updateCode) {

        // Parents are cleared first. CACHE_REMOVE_ALL is 0, so it is tested with == while the
        // other codes are bit tests; for example, 12 drops both the parity and the aromatization
        // modules.
        if (getParent() != null) {
            getParent().clearCachedInfo(updateCode);
        }
        if (gearch != null) {
            gearch.clear(updateCode);
        }
        if (updateCode == CACHE_REMOVE_ALL || (updateCode & CACHE_REMOVE_PARITYMODULE) != 0) {
            parityModule = null;
        }

        if (updateCode == CACHE_REMOVE_ALL || (updateCode & CACHE_REMOVE_AROMATAMODULE) != 0) {
            aromataModule = null;
        }

        if (updateCode == CACHE_REMOVE_ALL || (updateCode & CACHE_REMOVE_TABS) != 0) {
            ctab = null;
            btab = null;
        }

        if (updateCode == CACHE_REMOVE_ALL) {
            theSmolecule = null;
            gearch = null;
            cacheMemory = null;
            lonePairCounts = null;
            explicitLonePairCounts = null;
        }
    }


    /**
     * Tries to arrange fragments put in to the same location.
     *
     * @deprecated use {@link GeomUtil#arrangeComponents(MoleculeGraph, boolean, boolean)}
     */
    @Deprecated
    public boolean arrangeComponents() {
        return GeomUtil.arrangeComponents(this, true, true);
    }


    /**
     * Defines what type of invariant is calculated by {@link #getGrinv(int[])}.
     *
     * @param flags GRINV_* options
     */
    public void setGrinvOptions(int flags) {
        if (gearch == null) {
            regenGearch();
        }

        gearch.setGrinvOptions(flags);
    }


    /**
     * Returns the current graph invariant options.
     * 
     */
    public int getGrinvOptions() {
        return gearch != null ? gearch.getGrinvOptions() : 0;
    }

    /**
     * Sets the option used in the stereo calculations. The default is {@code true}.
     *
     * @param useOnlyFirstAtomInStereoCalculation the new value
     */
    public void useOnlyFirstAtomInStereoCalculation(boolean useOnlyFirstAtomInStereoCalculation) {
        this.useOnlyFirstAtomInStereoCalculation = useOnlyFirstAtomInStereoCalculation;
        // The change count is raised so that cached stereo results are recalculated.
        incGrinvCC();
    }

    /**
     * Returns the option used in the stereo calculations. The default is {@code true}.
     */
    public boolean isOnlyFirstAtomInStereoCalculation() {
        return this.useOnlyFirstAtomInStereoCalculation;
    }

    /**
     * Adds the contribution of an atom to the conserved quantities: atom count, charge,
     * implicit hydrogen count, and count per atomic number.
     *
     * @param atom the atom
     * @param conserv The sums of the quantities.
     * @param sgnInc The multiplier of the contribution.
     */
    protected void sumConservedQuantities(MolAtom atom, int[] conserv, int sgnInc) {
        // Layout: [0] atom count, [1] charge sum, [2] implicit H sum, and [atno + 2] the count per
        // element (carbon, 6, goes to slot 8). Atomic number 134 counts only in slots 0 and 136,
        // so the array must be longer than 136.
        int atno = atom.getAtno();
        if (atno == 134) {
            conserv[0] += sgnInc;
            conserv[136] += sgnInc;
        } else {
            // Lone pairs (130), non-positive atomic numbers and numbers at or above length - 1 are
            // skipped.
            if (atno == 130 || atno <= 0 || atno >= (conserv.length - 1)) {
                return;
            }
            conserv[0] += sgnInc;
            conserv[1] += atom.getCharge() * sgnInc;
            conserv[2] += atom.getImplicitHcount() * sgnInc;
            conserv[atno + 2] += sgnInc;
        }
    }


    /**
     * Returns the adjacency list.
     *
     */
    public int[][] getCtab() {
        if (ctab == null) {
            regenCtabs();
        }
        return ctab;
    }


    /**
     * @deprecated
     */
    @Deprecated
    public int[][] getBtab() {
        return getBondTable().getMatrixArray();
    }


    /**
     * Returns the bond table.
     *
     */
    public BondTable getBondTable() {
        // Rebuilt when ctab is null, since both tables are always rebuilt together.
        if (ctab == null) {
            regenCtabs();
        }

        return btab;
    }


    /**
     * Finds all fragments of this molecule graph, keeping multicenter bonds.
     *
     * @return fragments of the given type.
     * @param fragType the class of the fragments.
     * @deprecated
     */
    @Deprecated
    public <C extends MoleculeGraph> C[] findFrags(Class<C> fragType) {
        return findFrags(fragType, FRAG_KEEPING_MULTICENTERS);
    }

    /**
     * Finds all fragments of this molecule graph.
     *
     * @param fragType the class of the fragments.
     * @param fragMode The type of fragmentation to use.
     * @return fragments of the given type.
     */
    public <C extends MoleculeGraph> C[] findFrags(Class<C> fragType, int fragMode) {
        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        int fids[] = getFragIds(fragMode);

        return createFrags(fragMode, ctab, btab, fids, fragType);
    }


    /**
     * Returns the basic fragment ids of the atoms.
     *
     * @deprecated
     */
    @Deprecated
    final public int[] findComponentIds() {
        return getFragIds(FRAG_BASIC);
    }


    /**
     * Returns the basic fragment ids of the given atoms, or of all atoms if atomIdx is null.
     */
    final public int[] findComponentIds(int[] atomIdx) {
        if (atomIdx == null) {
            return getFragIds(FRAG_BASIC);
        } else {
            return createSelection(atomIdx).getFragIds(FRAG_BASIC);
        }
    }

    private SelectionMolecule createSelection(int[] atomIdx) {
        // The selected atoms get a temporary SELECTED property so the bonds between them can be
        // found; it is removed again from every atom in the selection.
        String stickMark = "SELECTED";
        SelectionMolecule sMol = new SelectionMolecule();
        for (int idx : atomIdx) {
            getAtom(idx).putProperty(stickMark, "true");
            sMol.add(getAtom(idx));
        }

        for (int i = getBondCount() - 1; i >= 0; --i) {
            MolBond bond = getBond(i);
            if (bond.getAtom1().containsPropertyKey(stickMark) && bond.getAtom2().containsPropertyKey(stickMark)) {
                sMol.add(bond);
            }
        }
        for (int i = sMol.getAtomCount() - 1; i >= 0; --i) {
            sMol.getAtom(i).removeProperty(stickMark);
        }
        return sMol;
    }


    /**
     * @return count of fragments created by {@link #FRAG_KEEPING_MULTICENTERS}.
     * @deprecated
     */
    @Deprecated
    public final int getFragCount() {
        return getFragCount(FRAG_KEEPING_MULTICENTERS);
    }


    /**
     * @return count of fragments created by the specific algorithm given by fragMode.
     */
    public final int getFragCount(int fragMode) {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.fragCount(fragMode);
    }


    /**
     * Returns the fragment ids of the atoms.
     *
     * @return Fragment array in atom order.
     */
    public final int[] getFragIds(int fragMode) {
        if (gearch == null) {
            regenGearch();
        }

        return gearch.getFragIds(fragMode);
    }


    final protected void regenGearch() {
        gearch = createGearch();
    }


    /**
     * Finds a particular fragment of this molecule graph, keeping multicenter bonds.
     *
     * @param fragId index of the fragment id in the fragment id array.
     * @param mg     MoleculeGraph filled up with the fragment.
     */
    @Deprecated
    final public void findFrag(int fragId, MoleculeGraph mg) {
        findFrag(fragId, FRAG_KEEPING_MULTICENTERS, mg);
    }

    /**
     * Finds a particular fragment of this molecule graph.
     *
     * @param fragId index of the fragment id in the fragment id array.
     * @param mg     MoleculeGraph filled up with the fragment.
     */
    final public void findFrag(int fragId, int fragMode, MoleculeGraph mg) {
        int[] fids = getFragIds(fragMode);
        // fragId is used as an atom index here: the fragment taken is the one containing that
        // atom.
        findFragById(fids[fragId], fragMode, mg);
    }

    /**
     * @param fragId ID of the fragment.
     * @param targetMG graph to be filled up with the fragment
     */
    final public void findFragById(int fragId, int fragMode, MoleculeGraph targetMG) {
        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        int[] fids = getFragIds(fragMode);

        // begin
        MoleculeGraph[] atomBackup = beginAtomCorruption();

        // Adding atoms to targetMG may change their parent; endAtomCorruption below settles that
        // using the parents saved here.
        for (int i = 0; i < fids.length; i++) {
            if (fids[i] == fragId) {
                MolAtom atm = getAtom(i);
                if (!targetMG.contains(atm)) {
                    targetMG.add(atm);
                }

                int[] nei = ctab[i];
                for (int j = 0; j < nei.length; j++) {
                    int nbor = nei[j];

                    if (nbor > i && fids[nbor] == fragId) {
                        MolBond bo = getBond(btab.getBondIndex(i, nbor));
                        if (!targetMG.contains(bo)) {
                            targetMG.add(bo);
                        }
                    }
                }
            }
        }

        // end
        endAtomCorruption(atomBackup);
    }

    /**
     * Saves the parents of the atoms.
     *
     * @return the parent of each atom of this graph
     */
    private MoleculeGraph[] beginAtomCorruption() {
        MoleculeGraph[] atomParents = new MoleculeGraph[getAtomCount()];
        for (int i = 0; i < atomParents.length; i++) {
            atomParents[i] = getAtom(i).getParent();
        }
        return atomParents;
    }


    /**
     * Removes the atoms from their original parents if the parent was changed since
     * {@link #beginAtomCorruption()}.
     *
     * @param atomParents parents of the atoms saved by {@link #beginAtomCorruption()}
     */
    private void endAtomCorruption(MoleculeGraph[] atomParents) {

        // An atom whose parent changed while fragments were filled is removed, without cleanup
        // (flags 0), from the graph that owned it before. Parents that are not real atom parents
        // are skipped.
        for (int j = atomParents.length - 1; j >= 0; --j) {
            MolAtom atom = getAtom(j);

            MoleculeGraph mg = atomParents[j];
            if (atom.getParent() != mg && mg != null && mg.isRealAtomParent()) {
                if (mg instanceof Molecule) {
                    ((Molecule) mg).removeAtom0(atom, 0);
                } else {
                    mg.removeAtom(atom, 0);
                }
            }
        }
    }


    /**
     * Creates the fragments of this molecule according to the fragment ids.
     *
     * @return fragments of the given type.
     */
    private <C extends MoleculeGraph> C[] createFrags(int fragMode, int[][] ctab, BondTable btab, int[] fids, Class<C> fragType) {
        // Fragment ids index the result array directly, so they must run from 0 to the fragment
        // count minus one.
        @SuppressWarnings("unchecked") C[] retArr = (C[]) Array.newInstance(fragType, gearch !=null ? gearch.fragCount(fragMode) : 0);

        // begin
        MoleculeGraph[] atomParents = beginAtomCorruption();

        for (int i = 0; i < fids.length; i++) {

            int fragId = fids[i];
            C localFrag = retArr[fragId];

            if (localFrag == null) {
                try {
                    // The fragment class needs an accessible no-argument constructor; any
                    // reflection failure is rethrown unchecked.
                    retArr[fragId] = localFrag = fragType.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Each fragment copies this graph's origin, flags and dimension.
                makeItSimilar(localFrag);
                localFrag.setDim(this.getDim());
            }

            localFrag.addAtomToFragment(getAtom(i));

            int[] nei = ctab[i];
            for (int j = 0; j < nei.length; j++) {
                int nbor = nei[j];

                // The nbor > i test adds each bond once, from its lower-index end.
                if (nbor > i && fids[nbor] == fragId) {
                    MolAtom atom1 = getAtom(i);
                    MolAtom atom2 = getAtom(nbor);
                    // Between two Sgroup atoms every connecting bond is added, since there may be
                    // more than one.
                    if (atom1 instanceof SgroupAtom && atom2 instanceof SgroupAtom) {
                        for (Integer idx : MolBondUtil.getBonds(this, (SgroupAtom) atom1, (SgroupAtom) atom2)) {
                            localFrag.add(getBond(idx));
                        }
                    } else {
                        // atom2 briefly gets atom1's parent, so add() treats the bond as local and
                        // runs the end atoms' valence checks. atom2 gets its saved parent back
                        // right after.
                        atom2.parentGraph = atom1.parentGraph;
                        localFrag.add(getBond(btab.getBondIndex(i, nbor)));
                        atom2.parentGraph = atomParents[nbor];
                    }
                }
            }
        }

        // end
        endAtomCorruption(atomParents);

        return retArr;
    }


    /**
     * Searches for basic fragments of this molecule.
     *
     * @return the basic fragments.
     */
    final public <C extends MoleculeGraph> C[] findBasicFrags(Class<C> fragType) {
        // Graphs whose union has more than 1000 atoms are split per substructure.
        if (isLargeMolecule()) {
            return findBasicFragsLarge(fragType);
        } else {
            return findBasicFrags0(fragType);
        }
    }


    /**
     * Searches for basic fragments of this molecule.
     *
     * @return the basic fragments.
     */
    <C extends MoleculeGraph> C[] findBasicFrags0(Class<C> fragType) {
        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        // A new search helper is built on every call, so earlier fragment results are not reused.
        regenGearch();

        return createFrags(FRAG_BASIC, ctab, btab, gearch.getFragIds(FRAG_BASIC), fragType);
    }


    /**
     * Searches for basic fragments of this molecule, separately in each substructure.
     *
     * @return the basic fragments.
     */
    <C extends MoleculeGraph> C[] findBasicFragsLarge(Class<C> fragType) {
        MoleculeGraph[] substructures = getSubstructures();
        List<MoleculeGraph> list = new ArrayList<MoleculeGraph>();
        for (MoleculeGraph substrMol : substructures) {
            @SuppressWarnings("unchecked") C[] substrMolFrags = substrMol.findBasicFrags0(fragType);
            for (C substrMolFrag : substrMolFrags)
                list.add(substrMolFrag);
        }
        @SuppressWarnings("unchecked") C[] arr = (C[]) Array.newInstance(fragType, list.size());
        return list.toArray(arr);
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        // The write order here must match readObject exactly. Version 4 adds the stereo option
        // boolean at the end.
        out.writeByte(4); // version

        out.writeInt(atomCount);
        for (int i = 0; i < atomCount; i++) {
            out.writeObject(theAtoms[i]);
        }
        out.writeInt(bondCount);
        for (int i = 0; i < bondCount; i++) {
            out.writeObject(theBonds[i]);
        }
        out.writeObject(parentGraph);
        out.writeObject(superGraph);

        // Only the dimension, absolute stereo and valence check bits are written; other graph
        // flags are not kept.
        int flags = getDim() & 0x3;
        if (isAbsStereo()) {
            flags |= ABS_STEREO_FLAG;
        }
        if ((getFlags() & VALENCE_CHECK) != 0) {
            flags |= VALENCE_CHECK;
        }

        out.writeByte(flags);

        out.writeDouble(orix);
        out.writeDouble(oriy);
        out.writeDouble(oriz);

        flags = 0;
        MDocument doc = getDocument();
        // The document is skipped while it is itself being serialized.
        if (doc != null && !doc.isBeingSerialized()) {
            flags |= 1;
        }

        if (propertyContainer.size() != 0) {
            flags |= 2;
        }
        out.writeByte(flags);

        if ((flags & 1) != 0) {
            out.writeObject(doc);
        }

        if ((flags & 2) != 0) {
            propertyContainer.writeExternal(out);
        }

        out.writeObject(valenceCheckOptions);

        // version 4
        out.writeBoolean(useOnlyFirstAtomInStereoCalculation);
    }


    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // readObject does not call defaultReadObject, so every field is restored by hand. Versions
        // above 4 are rejected.
        int version = in.readByte();
        if (version > 4) {
            // in case of a future version
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ")");
        }

        atomCount = in.readInt();
        theAtoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            theAtoms[i] = (MolAtom) in.readObject();
        }

        bondCount = in.readInt();
        theBonds = new MolBond[bondCount];
        for (int i = 0; i < bondCount; i++) {
            theBonds[i] = (MolBond) in.readObject();
        }

        parentGraph = (MoleculeGraph) in.readObject();
        superGraph = (MoleculeGraph) in.readObject();
        int flags = in.readByte();
        // Only the bits written by writeObject are taken; the valence check bit is honoured from
        // version 2 on.
        this.flags = (flags & 0x3) | (flags & ABS_STEREO_FLAG);
        if (version > 1) {
            this.flags |= (flags & VALENCE_CHECK);
        }
        orix = in.readDouble();
        oriy = in.readDouble();
        oriz = in.readDouble();

        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;
        // Version 0 streams have no second flag byte, document or properties.
        if (version > 0) {
            flags = in.readByte();
            if ((flags & 1) != 0) {
                theDocument = (MDocument) in.readObject();
            }
            if ((flags & 2) != 0) {
                propertyContainer.readExternal(in);
            }
        }

        // Older streams get the default valence options and the default stereo option of true.
        if (version > 2) {
            valenceCheckOptions = (ValenceCheckOptions) in.readObject();
        } else {
            valenceCheckOptions = ValenceCheckOptions.DEFAULT;
        }

        if (version > 3) {
            useOnlyFirstAtomInStereoCalculation = in.readBoolean();
        } else {
            useOnlyFirstAtomInStereoCalculation = true;
        }
    }

    /**
     * Creates the graph search helper.
     *
     * @return may be overwritten by subclasses
     */
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }


    /**
     * Gives back the highest atom r-attachment point order. Based on atom's getRgroupAttachmentPointOrder() property.
     *
     * @return max order
     */
    public int getMaxRgroupAttachmentPointOrder() {
        int order = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom atom = getAtom(i);
            if (atom.getRgroupAttachmentPointOrder() > order) {
                order = atom.getRgroupAttachmentPointOrder();
            }
        }

        return order;
    }

    /**
     * Smolecule implementation forwarding the calls to this MoleculeGraph.
     */
    private final class MySmolecule implements Smolecule {
        @Override
        public String getName() {
            return MoleculeGraph.this.getName();
        }


        @Override
        public int getAtomCount() {
            return MoleculeGraph.this.getAtomCount();
        }


        @Override
        public int getBondCount() {
            return MoleculeGraph.this.getBondCount();
        }


        @Override
        public MPropertyContainer properties() {
            return MoleculeGraph.this.properties();
        }


        @Override
        public int getArrayFlags() {
            // The value is passed through to callers as is.
            return 4095;
        }


        @Override
        public int getAtomType(int n) {
            return MoleculeGraph.this.getAtom(n).getAtno();
        }


        @Override
        public int getCharge(int n) {
            return MoleculeGraph.this.getAtom(n).getCharge();
        }


        @Override
        public int getRadical(int n) {
            return MoleculeGraph.this.getAtom(n).getRadical();
        }


        @Override
        public int getMassno(int n) {
            return MoleculeGraph.this.getAtom(n).getMassno();
        }


        @Override
        public int getHybridizationState(int n) {
            return MoleculeGraph.this.getAtom(n).getHybridizationState();
        }


        /**
         * Returns the specified query property of this atom as Integer.
         *
         * @param n atom index
         * @param querypropName the query property
         *                      Name e.g. "H", "h"
         */
        @Override
        public int getQPropAsInt(int n, String querypropName) {
            return MoleculeGraph.this.getAtom(n).getQPropAsInt(querypropName);
        }

        @Override
        public boolean inAtomList(int arg0, int arg1) {
            int[] list = MoleculeGraph.this.getAtom(arg0).getList();
            for (int i = 0; i < list.length; i++) {
                if (list[i] == arg1) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public int getImplicitHcount(int n) {
            return MoleculeGraph.this.getAtom(n).getImplicitHcount();
        }

        @Override
        public int getImplicitHcount() {
            int hnum = 0;
            for (int i = 0, acnt = getAtomCount(); i < acnt; i++) {
                hnum += MoleculeGraph.this.getAtom(i).getImplicitHcount();
            }
            return hnum;
        }

        @Override
        public int getExplicitHcount(int n) {
            return MoleculeGraph.this.getAtom(n).getExplicitHcount();
        }

        @Override
        public int getHcount(int n) {
            MolAtom a = MoleculeGraph.this.getAtom(n);
            return a.getImplicitHcount() + a.getExplicitHcount();
        }

        @Override
        public int getValence(int n) {
            return MoleculeGraph.this.getAtom(n).getValence();
        }

        @Override
        public int getAtomMap(int n) {
            return MoleculeGraph.this.getAtom(n).getAtomMap();
        }

        @Override
        public int getRgroupId(int n) {
            return MoleculeGraph.this.getAtom(n).getRgroup();
        }


        @Override
        public final int getParity(int n) {
            return MoleculeGraph.this.getParity(n);
        }

        @Override
        public final int getChirality(int n) {
            return MoleculeGraph.this.getChirality(n);
        }

        @Override
        public final int getAtomStereo(int n) {
            // Parity and chirality bits are combined into one value.
            return MoleculeGraph.this.getParity(n) | MoleculeGraph.this.getChirality(n);
        }

        @Override
        public int getNeighborCount(int n) {
            return MoleculeGraph.this.getCtab()[n].length;
        }

        @Override
        public int getNeighbor(int n, int k) {
            return MoleculeGraph.this.getCtab()[n][k];
        }

        @Override
        public boolean areNeighbors(int n, int n2) {
            return MoleculeGraph.this.getAtom(n).isBoundTo(MoleculeGraph.this.getAtom(n2));
        }

        @Override
        public int getAtom1(int n) {
            return MoleculeGraph.this.indexOf(MoleculeGraph.this.getBond(n).getAtom1());
        }


        @Override
        public int getAtom2(int n) {
            return MoleculeGraph.this.indexOf(MoleculeGraph.this.getBond(n).getAtom2());
        }


        @Override
        public Gearch gearch() {
            if (MoleculeGraph.this.gearch == null) {
                MoleculeGraph.this.regenGearch();
            }
            return MoleculeGraph.this.gearch;
        }


        @Override
        public int getBondIndex(int a1, int a2) {
            return MoleculeGraph.this.getBondTable().getBondIndex(a1, a2);
        }


        @Override
        public int getBondType(int n) {
            return MoleculeGraph.this.getBond(n).getType();
        }


        @Override
        public int getBondType(int a1, int a2) {
            int b = getBondIndex(a1, a2);
            if (b >= 0) {
                return MoleculeGraph.this.getBond(b).getType();
            }
            // Throws when the two atoms are not bonded.
            throw new IllegalArgumentException("no " + a1 + "-" + a2 + " bond exists");
        }


        @Override
        public int getBondFlags(int n) {
            return MoleculeGraph.this.getBond(n).getFlags();
        }
    }

    /**
     * Merges fragment indices after {@link #getFragIds(int)}.
     *
     * @return the result of the merge in the graph search helper.
     */
    public int mergeFrags(int source, int destination, int replacement) {
        // The search helper must already exist, for example after getFragIds.
        return gearch.mergeFrags(source, destination, replacement);
    }


    /** Sets the bits of the flags given by the mask to the given value. */
    protected void setFlags(int value, int mask) {
        // For example, flags 0x22 with setFlags(3, DIM_MASK) become 0x23.
        flags = (flags & ~mask) | (value & mask);
    }


    /**
     * Does nothing in this class.
     *
     * @param atom the atom
     */
    void update(MolAtom atom) {
    }


    /**
     * Does nothing in this class.
     *
     * @param bond the bond
     */
    void update(MolBond bond) {
    }

    /**
     * Sets on the valence checking mechanism of molecule graph and also sets the valence check of atoms.
     * @param enabled if the valence check mechanism is on.
     * @see #setValenceCheckOptions(ValenceCheckOptions)
     */
    public void setValenceCheckEnabled(boolean enabled){
        boolean oldState = (flags & VALENCE_CHECK) == VALENCE_CHECK;
        //if the valence check is turning on then we reset the valence check needed flag in the atoms
        //because perhaps not every atom has the valence check needed flag turned on before
        if (enabled && enabled != oldState) {
            resetValenceCheckNeededFlagInAtoms();
        }
        setFlags(enabled ? VALENCE_CHECK : 0, VALENCE_CHECK);
    }

    private void resetValenceCheckNeededFlagInAtoms() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setIsValenceCheckNeeded(true);
        }
    }

    public boolean isValenceCheckEnabled() {
        return (getFlags() & VALENCE_CHECK) != 0;
    }


    /**
     * Degrees of the valence checking.
     * @deprecated Use {@link #setValenceCheckOptions(ValenceCheckOptions)}
     */
    @Deprecated
    public enum ValenceCheckState {
        /**
         * Calculation of Hydrogen counts turned off.
         */
        @Deprecated
        OFF {
            @Override
            protected void checkValence( final MoleculeGraph mg ) {}
            @Override
            protected void checkValence( MolAtom atom )
            {}
        },
        /**
         * Valence check atom by atom, or for the whole selection.
         */
        @Deprecated
        AMBIGUOUS_AROMATIC_ATOMS_IGNORED {
            @Override
            protected void checkValence( MoleculeGraph mg ) {
                checkValenceForMolecule( mg );
            }
            @Override
            protected void checkValence( MolAtom atom ) {
                checkValenceForAtom( atom );
            }
        },
        /**
         * Valence check with {@link ValenceCheck} for aromatic structures.
         */
        @Deprecated
        FULL{
            @Override
            protected void checkValence( MoleculeGraph mg ) {
                if(mg.isAromatic()) {
                    new ValenceCheck( ).checkValence( mg );
                } else {
                    AMBIGUOUS_AROMATIC_ATOMS_IGNORED.checkValence( mg );
                }
            }
            @Override
            protected void checkValence( MolAtom atom ) {
                if( atom.hasAromaticBond( ) ) {
                    new ValenceCheck( ).checkValence( atom );
                } else {
                    AMBIGUOUS_AROMATIC_ATOMS_IGNORED.checkValence( atom );
                }
            }
        };

        private static void checkValenceForAtom( final MolAtom atom ) {
            // Only atoms inside a graph can be checked.
            final MoleculeGraph mg = atom.getParent( );
            if( mg == null ) {
                throw new UnsupportedOperationException( "ValenceCheck is supported for atoms in molecules only" );
            }

            // An atom with an 'h' or 'H' query property gets zero implicit hydrogens.
            if( atom.getQPropAsInt( "h" ) > -1 || atom.getQPropAsInt( "H" ) > -1 ) {
                //prevent adding Hs if there are 'h' or 'H' queries
                atom.setNonQueryImplicitHcount( 0 );
            } else {
                final ValenceCalculator valenceCalculator = new ValenceCalculator();
                if( mg.getValenceCheckState( ) != OFF ) {
                    try {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("Calculating valence for: " + atom);
                        }
                        final Valence valence = valenceCalculator.calculateFreeValenceElectronCount(mg, atom);
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("Calculated valence for " + atom + " is: " + valence);
                        }
                        atom.setImplicitHBasedOnValence( valence );
                    } catch( ValenceException ex ) {
                        throw new RuntimeException( ex );
                    }
                }
            }
        }

        private static void checkValenceForMolecule( final MoleculeGraph molGraph ) {
            if( molGraph.getValenceCheckState( ) != OFF ) {
                final boolean isSeld = false;
                if( isSeld ) {
                    final ValenceCalculator valenceCalculator = new ValenceCalculator();
                    try {
                        ValenceCollection valenceCollection = valenceCalculator.calculateFreeValenceElectronCount( molGraph );
                        for (MolAtom a : (Collection<MolAtom>) valenceCollection.getContainedAtoms()) {
                            a.setImplicitHBasedOnValence( valenceCollection.getValence( a ) );
                        }
                    } catch( ValenceException ex ) {
                        throw new RuntimeException( ex );
                    }
                } else {
                    if (molGraph instanceof SelectionMolecule) {
                        final ValenceCalculator valenceCalculator = new ValenceCalculator();
                        try {
                            ValenceCollection valenceCollection = valenceCalculator.calculateFreeValenceElectronCount( molGraph );
                            for( MolAtom a : (Collection<MolAtom>) valenceCollection.getContainedAtoms( ) ) {
                                if( a.getQPropAsInt( "h" ) > -1 || a.getQPropAsInt( "H" ) > -1 ) {
                                    //prevent adding Hs if there are 'h' or 'H' queries
                                    a.setNonQueryImplicitHcount( 0 );
                                } else {
                                    a.setImplicitHBasedOnValence( valenceCollection.getValence( a ) );
                                }
                            }
                        } catch( ValenceException ex ) {
                            throw new RuntimeException( ex );
                        }
                    } else {
                        //it is real molecule
                        for( MolAtom aa : molGraph.getAtomArray( ) ) {
                            checkValenceForAtom( aa );
                        }
                    }
                }
            }
        }

        protected abstract void checkValence(final MoleculeGraph mg);

        protected abstract void checkValence( MolAtom atom );
    }

    /**
     * Sets the actual valence checking state.
     * @param mode - ValenceCheckState - FULL, AMBIGUOUS_AROMATIC_ATOMS_IGNORED, OFF
     * @deprecated Use {@link #setValenceCheckOptions(ValenceCheckOptions)}
     */
    @Deprecated
    public void setValenceCheckState(ValenceCheckState mode) {
        // OFF clears the valence check bit. The other states set it and install options through
        // setValenceCheckOptions, which enables checking again.
        switch( mode ) {
            case OFF:
                setFlags( 0, VALENCE_CHECK );
                setValenceCheckEnabled( false );
                break;
            case AMBIGUOUS_AROMATIC_ATOMS_IGNORED:
                setFlags( VALENCE_CHECK, VALENCE_CHECK );
                setFlags( 0, VALENCE_CHECK_AMBIGUOUS );
                setValenceCheckOptions( ValenceCheckOptions.DEFAULT );
                break;
            case FULL:
            default:
                setFlags( VALENCE_CHECK, VALENCE_CHECK );
                setFlags( VALENCE_CHECK_AMBIGUOUS, VALENCE_CHECK_AMBIGUOUS );
                setValenceCheckOptions( new ValenceCheckOptions( false, true ) );
                break;
        }
    }


    /**
     * Gets the actual state of the valence check mechanism.
     *
     * @return The actual {@link ValenceCheckState}.
     * @deprecated Use {@link #getValenceCheckOptions()}
     */
    @Deprecated
    public ValenceCheckState getValenceCheckState() {
        if( !isValenceCheckEnabled( ) ) {
            return ValenceCheckState.OFF;
        } else {
            // Options with local aromatic checking map to the AMBIGUOUS state, all others to FULL.
            if( getValenceCheckOptions().isLocalAromatic( ) ) {
                return ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED;
            } else {
                return ValenceCheckState.FULL;
            }
        }
    }

    /**
     * Sets valence check options.
     *
     * @param validationOptions valence validation options
     */
    public void setValenceCheckOptions(ValenceCheckOptions validationOptions) {
        // Null is rejected. Checking is always enabled, and atoms are marked for a new check only
        // when the options actually change.
        if (validationOptions == null) {
            throw new IllegalArgumentException("Valence check options can't be null");
        } else {
            setValenceCheckEnabled(true);
            if (!valenceCheckOptions.equals(validationOptions)) {
                resetValenceCheckNeededFlagInAtoms();
            }
            valenceCheckOptions = validationOptions;
        }

    }

    /**
     * Returns valence check options.
     *
     * @return valence check options
     */
    public ValenceCheckOptions getValenceCheckOptions() {
        return valenceCheckOptions;
    }

    /**
     * Tells whether this molecule has more than 1000 atoms.
     *
     * @return this molecule meets the requirements to the case of large molecules.
     */
    public boolean isLargeMolecule() {
        // Counts the atoms of the graph union, not just this graph.
        boolean largeMolecule = getGraphUnion().getAtomCount() > 1000;
        return largeMolecule;
    }

    /**
     * Gives back free attachment point count from the atom specified. Based on parentSgroup's free attachment point
     * availability.
     *
     * @param atom SgroupAtom/MolAtom
     * @return The number of the free attachment points, 0 if no superatom Sgroup belongs to the atom.
     */
    @Override
    public int getFreeAttachmentPoints(MolAtom atom) {
        // The atom's attach parent Sgroup is preferred. Otherwise, for atoms of a Molecule, the
        // smallest superatom Sgroup containing the atom is used; with neither the count is 0.
        int attachPoints = 0;
        SuperatomSgroup sgAtom = null;

        if (atom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            sgAtom = (SuperatomSgroup) atom.getAttachParentSgroup();
        } else if (atom.getParent() instanceof Molecule) {
            sgAtom = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom
                    ((Molecule)atom.getParent(), atom);
        }
        if (sgAtom != null)
            attachPoints += sgAtom.getFreeAttachmentPointOrders(atom).size();
        return attachPoints;
    }

    /**
     * Gives back the current number of possible attachment points based on atom's parent
     *
     * @param atom MolAtom
     * @return number of possible attachment points
     *
     * @deprecated Use getFreeAttachmentPoints() in all cases
     */
    @Deprecated
    protected int getPossibleAttachmentPoints(MolAtom atom) {
        SuperatomSgroup sgLnk = null;

        if (atom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            sgLnk = (SuperatomSgroup) atom.getAttachParentSgroup();
        } else if (atom.getParent() instanceof Molecule) {
            sgLnk = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom
                    ((Molecule)atom.getParent(), atom);
        }
        if (sgLnk != null) {
            return sgLnk.getAttachmentPointOrders(atom).size();
        } else {
            // Without a superatom Sgroup the attach value decides: 1 or 2 give 1, 3 gives 2, and
            // anything else gives 0.
            switch (atom.getAttach()) {
                case 1:
                case 2:
                    return 1;
                case 3:
                    return 2;
            }
        }
        return 0;
    }

    @Override
    public List<MolAtom> getAtomReferenceList() {
        return Arrays.asList(getAtomArray());
    }

    @Override
    public int getLigandCount(MolAtom atom) {
        return atom.getBondCount();
    }

    @Override
    public MolAtom getLigand(MolAtom atom, int i) {
        return atom.getLigand(i);
    }

    @Override
    public BondType getLigandBondType(MolAtom atom, int i) {
        // Bonds to lone pairs are reported as NO_BOND.
        if (atom.theBonds[i].getOtherAtom(atom).getAtno() == 130) { // lone pair
            return BondType.NO_BOND;
        } else {
            return createBondType(atom.theBonds[i].getType());
        }
    }

    @Override
    public int getLigandAtno(MolAtom atom, int i) {
        final MolAtom ligand = atom.getLigand(i);
        return ligand.getAtno();
    }

    @Override
    public int getCharge(MolAtom atom) {
        return atom.getCharge();
    }

    @Override
    public int getAtomicNumber(MolAtom atom) {
        return atom.getAtno();
    }

    @Override
    public int getRadicalCount(MolAtom atom) {
        return atom.getRadicalCount();
    }

    @Override
    public int getValenceProperty(MolAtom atom) {
        return atom.getValenceProp();
    }

    @Override
    public int getImplicitHCount(MolAtom atom) {
        return atom.getNonQueryImplicitHcount();
    }

    @Override
    public boolean isAtomInRing(MolAtom atom) {
        // A smallest ring size of Integer.MAX_VALUE means the atom is in no ring.
        return atom.sringsize() < Integer.MAX_VALUE;
    }

    @Override
    public boolean isAcceptedSpecialLigand(MolAtom ligand) {
        // Only atom lists (128) whose every entry is N, O, P or S are accepted; an empty list is
        // accepted as well.
        if (ligand.getAtno() == 128) {
            final int[] lst = ligand.getList();
            // only N, O, P and S are accepted in the atom list
            for (int i = 0; i < lst.length; i++) {
                int j = lst[i];
                if (!((j == 7) || (j == 8) || (j == 15) || (j == 16))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static BondType createBondType(int marvinBondType){
        switch (marvinBondType){
            case 0: return BondType.ANY;
            case 1: return BondType.SINGLE;
            case 2: return BondType.DOUBLE;
            case 3: return BondType.TRIPLE;
            case 4: return BondType.AROMATIC;
            case 5: return BondType.SINGLE_OR_DOUBLE;
            case 6: return BondType.SINGLE_OR_AROMATIC;
            case 7: return BondType.DOUBLE_OR_AROMATIC;
            case 8: return BondType.CONJUGATED;
            case 9: return BondType.COORDINATE;
            case 10: return BondType.HYDROGEN;
        }

        // Unknown type codes map to NO_BOND.
        return BondType.NO_BOND;
    }

    protected boolean isBondParallelWith(MolBond bond) {
        int index1 = indexOf(bond.getAtom1());
        int index2 = indexOf(bond.getAtom2());

        // Ends outside this graph never count as parallel.
        if (index1 > -1 && index2 > -1) {
            int[] ctab = getCtab()[index1];
            for (int ai : ctab) {
                if (ai == index2) {
                    return true;
                }
            }
        }

        return false;
    }

    int checkReplacement(int index, MolAtom atom) {
        if ((atom == null) || (index < 0) || (index >= getAtomCount())) {
            throw new IllegalArgumentException("Illegal replacement atom or atom index.");
        } else if (getAtom(index).getAtno() == 137) { // multicenter atom
            throw new IllegalArgumentException("Multicenter atom cannot be replaced.");
        } else {
            boolean invalidAtom;
            // A replacement Sgroup atom must have all of its attachment points free; any other
            // atom must have no bonds.
            if (atom instanceof SgroupAtom) {
                final SuperatomSgroup superatomSgroup = ((SgroupAtom) atom).getSgroup();
                invalidAtom = superatomSgroup.getFreeAttachmentPointCount() < superatomSgroup.getAttachmentPointCount();
            } else {
                invalidAtom = atom.getBondCount() > 0;
            }
            if (invalidAtom) {
                throw new IllegalArgumentException("Only atom with 0 bonds can be the replacement atom.");
            }
            return index;
        }
    }

    public void replaceAtom(int index, MolAtom atom) {
        replace(checkReplacement(index, atom), atom);
    }

    void replace(int index, MolAtom atom) {
        MoleculeGraph parentGraph = atom.getParent();
        // The new atom is first removed from any other graph that owns it.
        if ((parentGraph != null) && (parentGraph != this)) {
            parentGraph.removeAtom(atom);
        }
        final MolAtom originalAtom = getAtom(index);
        if (originalAtom != atom) {
            atom.setXYZ(originalAtom.getX(), originalAtom.getY(), originalAtom.getZ());
            // If the new atom is already in this graph, it is removed without cleanup, and the
            // original is looked up again because that removal may shift its index.
            if (indexOf(atom) > -1) {
                removeAtom(atom, RMCLEANUP_NONE);
                index = indexOf(originalAtom);
            }
            MolBond[] ligands = originalAtom.getBondArray();
            // The original atom is detached, but it keeps its own bond list while its bonds are
            // rewired to the new atom.
            originalAtom.parentGraph = null;
            originalAtom.index = 0;
            replaceNullWithAtom(index, atom);
            connectOriginalBondsToNewAtom(atom, originalAtom, ligands);
        }
    }

    protected void connectOriginalBondsToNewAtom(MolAtom newAtom, MolAtom originalAtom, MolBond[] ligands) {
        for (MolBond bond : ligands) {

            // Whichever end is not the original atom is assumed to be atom2.
            if (bond.getAtom1() == originalAtom) {
                bond.setAtom1(newAtom);
            } else {
                bond.setAtom2(newAtom);
            }
            newAtom.add(bond);
        }
    }

    /**
     * The iterator factory is created on first use and kept.
     */
    public IteratorFactory.AtomIterator getAtomIterator(){
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createAtomIterator();
    }

    public IteratorFactory.BondIterator getBondIterator(){
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createBondIterator();
    }


    /**
     * No capacity check is made: index must be inside the array.
     */
    void replaceNullWithAtom(int index, MolAtom atom) {
        theAtoms[index] = atom;
        atom.parentGraph = this;
        atom.index = index;
    }

    void fixDocument(final MoleculeGraph removedMolecule) {
        MDocument doc = removedMolecule.theDocument;
        if (doc != null) {
            final MChemicalStruct removedMolecularContainer;
            if (removedMolecule.theDocument.getMainMoleculeGraph() == removedMolecule) {
                removedMolecularContainer = removedMolecule.theDocument.getMChemicalStruct();
            } else {
                removedMolecularContainer = MDocumentUtil.getMChemicalStruct(removedMolecule.theDocument,
                        removedMolecule);
            }
            // Only a graph with no document of its own takes over the removed graph's document.
            // The removed graph always loses its document.
            if (this.theDocument == null) {
                final int removedMoleculeIndex = doc.indexOf(removedMolecularContainer);
                final MChemicalStruct mChemicalStruct = new MChemicalStruct(this);
                // The electron containers of the removed graph's atoms are copied into the new
                // container.
                for (MolAtom removedMoleculeAtom : removedMolecule.getAtomArray()) {
                    if (removedMolecularContainer.hasElectronContainer(removedMoleculeAtom)) {
                        for (MElectronContainer elContainer : removedMolecularContainer.getElectronContainersOf
                                (removedMoleculeAtom)) {
                            mChemicalStruct.setElectronToAtomMapping(removedMoleculeAtom, elContainer);
                        }
                    }
                }
                if (isEmpty()) {
                    // an empty graph takes over the document
                    doc.setMainMoleculeGraph(this);
                } else {
                    doc.setObject(mChemicalStruct, removedMoleculeIndex);
                }
                setDocument(doc);
            }
            removedMolecule.setDocument(null);
        }
    }

    protected void setSupergraph(MoleculeGraph supergraph) {
        this.superGraph = supergraph;
    }
}
