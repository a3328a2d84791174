package beldetia.struc;

import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupStateChangeOptions;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.AromatizationUtil;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 'MoleculeUtil' is an auxiliary class for 'Molecule'.
 * 
 *
 * Some methods give set access to <code>Molecule</code>'s internal state.
 * These methods can be used by low level tools, with extra caution.
 */
public class MoleculeUtil {
    
    /**
     * This class can't be instantiated.
     */
    private MoleculeUtil() {
        throw new AssertionError();
    }
    
    /**
     * Picks the superatom sgroup that contains the atom and has the fewest atoms. On an equal atom
     * count, a later sgroup wins only if it is a descendant of the current pick. Returns null when
     * no superatom sgroup contains the atom.
     */
    public static SuperatomSgroup getSmallestParentSuperatomSgroupOfAtom(Molecule mol, MolAtom atom) {
        int minAtomCount = Integer.MAX_VALUE;
        SuperatomSgroup mostInnerSgroup = null;
        for (int i=0; i<mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof SuperatomSgroup && sg.contains(atom) && sg.getAtomCount() <= minAtomCount) {
                if (sg.getAtomCount() == minAtomCount) {
                    if (sg.isDescendantOf(mostInnerSgroup)) {
                        mostInnerSgroup = (SuperatomSgroup) sg;
                        minAtomCount = sg.getAtomCount();
                    }
                } else {
                    mostInnerSgroup = (SuperatomSgroup) sg;
                    minAtomCount = mostInnerSgroup.getAtomCount();
                }
            }
        }
        return mostInnerSgroup;
    }
    
    /**
     * Keeps the innermost sgroup of a nested chain whatever the array order, since a candidate
     * replaces the pick only if it descends from it. Throws IllegalArgumentException if mol is
     * null or does not contain the atom. Returns null when no sgroup contains it.
     */
    public static Sgroup getSmallestParentSgroupOfAtom(Molecule mol, MolAtom atom) {
        if(mol == null || mol.indexOf(atom) < 0) {
            throw new IllegalArgumentException("The parameter atom should be contained by the parameter molecule");
        }
        
        Sgroup mostInnerSgroup = null;
        Sgroup[] sgroups = mol.getSgroupArray();
        for (Sgroup sgroup : sgroups) {
            if (sgroup.contains(atom)) {
                if(mostInnerSgroup == null || sgroup.isDescendantOf(mostInnerSgroup)){
                    mostInnerSgroup = sgroup;
                }
            }
        }
        
        return mostInnerSgroup;
    }

    /**
     * Descends only into the first child that contains the atom. Falls back to parentSgroup when
     * the deeper search gives nothing and parentSgroup is a superatom sgroup; otherwise returns
     * null.
     */
    public static SuperatomSgroup getSmallestParentSuperatomSgroupOfAtom(Sgroup parentSgroup, MolAtom atom) {
        SuperatomSgroup mostInnerSgroup = null;
        for (int i=0; i<parentSgroup.getChildSgroupCount(); i++) {
            Sgroup sg = parentSgroup.getChildSgroup(i);
            if (sg.contains(atom)) {
                mostInnerSgroup = getSmallestParentSuperatomSgroupOfAtom(sg, atom);
                break;
            }
        }
        if (mostInnerSgroup == null && (parentSgroup instanceof SuperatomSgroup)) {
            mostInnerSgroup = (SuperatomSgroup) parentSgroup;
        }
        return mostInnerSgroup;
    }
    
    
    /**
     * Returns a list of corresponding bond graph indices for bonds.
     * @param bonds array of bonds
     * @return integer array
     * @deprecated Use MolBondUtil::getBondIndexes.
     */
    @Deprecated // use MolBondUtil::getBondIndexes
    public static int[] getIndicesOfBonds(MolBond[] bonds, MoleculeGraph graph) {
        return MolBondUtil.getBondIndexes(bonds, graph);
    }
    
    
    /**
     * Calculates attach parent sgroup for all atoms belonging to a superatom sgroup.
     * @param molecule molecule containing the sgroups
     */
    public static void calculateSgroupAttachParent(Molecule molecule) {
        Sgroup[] sarr = molecule.getSgroupArray();
        for (int i=0, n=sarr.length; i<n; i++) {
            Sgroup sg = sarr[i];
            for (MolAtom atom : sg.getAtomArray()) {
                SuperatomSgroup smallestParent = null;
                // An existing superatom attach parent is narrowed to its innermost superatom
                // descendant that holds the atom. If that changes the parent, the atom's
                // attachment points are dropped from the old one. Otherwise the whole molecule is
                // searched. The attach parent is left as is when nothing is found. Atoms in
                // several sgroups are processed once per sgroup.
                Sgroup apsg = atom.getAttachParentSgroup();
                if (apsg instanceof SuperatomSgroup) {
                    smallestParent = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((SuperatomSgroup) apsg, atom);
                    if (apsg!=smallestParent) {
                        ((SuperatomSgroup) apsg).removeAttachmentPoints(atom);
                    }
                } else {
                    smallestParent = getSmallestParentSuperatomSgroupOfAtom(molecule, atom);
                }
                if (smallestParent!=null) {
                    atom.setAttachParentSgroup(smallestParent);
                }
            }
        }
    }
    
    
    /**
     * Gets a list of crossing bonds, ordered by the atom order of the parent molecule.
     * @param sg superatom sgroup
     * @return list of crossing bonds
     */
    public static ArrayList<MolBond> getOrderedListOfCrossingBonds(SuperatomSgroup sg) {
        
        // The sgroup is expanded while its atoms are looked up in the parent molecule. It is
        // contracted again at the end, whatever its state was on entry.
        sg.expand(0);
        
        ArrayList<MolBond> bonds = new ArrayList();
        List<AttachmentPoint> APs = sg.getAttachmentPoints();
        Molecule mol = sg.getParentMolecule();
        
        // Bonds are collected in parent atom order. An atom with several attachment points
        // contributes one bond per point, in attachment point order.
        for (int j=0; j<mol.getAtomCount(); j++) {
            MolAtom a = mol.getAtom(j);
            if (sg.contains(a)) {
                for (int nAP = 0; nAP < APs.size(); nAP++) {
                    if (a.equals((APs.get(nAP)).getAtom())) {
                        if (APs.get(nAP) != null) {
                            bonds.add(APs.get(nAP).getBond());
                        }
                    }
                }
            }
        }

        sg.contract(0);
        return bonds;
    }
    
        
    /**
     * Fuses a molecule into the result molecule, adding a hydrogen bonded to its first atom
     * and an OH group bonded to its last atom.
     * @param result result molecule
     * @param H molecule to fuse
     */
    public static void createTerminalGroups(Molecule result, Molecule H) {
        // For example, if result has n atoms, the hydrogen becomes atom n, the k fused atoms take
        // n+1 to n+k and the oxygen takes n+k+1. So count-2 is the last atom of H. The bond to the
        // first atom of H is made before fuse moves that atom into result.
        MolAtom hydrogen = new MolAtom(1);
        result.add(hydrogen);
        result.add(new MolBond(hydrogen, H.getAtom(0)));
        fuse(result, H);
        // The variable now holds an oxygen; with one implicit hydrogen it forms the OH end.
        hydrogen = new MolAtom(8);
        result.add(hydrogen);
        result.add(new MolBond((result.getAtom(result.getAtomCount() - 2)), hydrogen));
        hydrogen.setImplicitHcount(1);
    }

    /**
     * Checks the absolute/relative stereo definitions
     * @param molecule molecule to check
     * @see StereoUtil
     */
    @Deprecated // use StereoUtil
    public static void checkAbsolute(Molecule molecule) {
        StereoUtil.checkAbsolute(molecule);
    }
    

    /**
     * Returns the first sgroup of type 0, or null if there is none.
     */
    public static SuperatomSgroup getAminoAcidSgroup(Molecule mol) {
        SuperatomSgroup res = null;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            // type 0: superatom sgroup
            if (mol.getSgroup(i).getType() == 0) {
                res = (SuperatomSgroup)mol.getSgroup(i);
                break;
            }
        }
        return res;
    }
    
    /**
     * Adds a 'SgroupAtom' to Molecule.
     */
    public static void addSgroupAtom(Molecule m, SgroupAtom atom, boolean add2Sarray) {
        m.add(atom, add2Sarray);
    }
    
    
    @Deprecated // use Molecule.setLeavingGroupsVisible
    public static void setLeavingGroupsVisible(Molecule mol) {
        mol.setLeavingGroupsVisible();
    }

    @Deprecated
    public static void removeSuperAtomWithLeavingGroups(SgroupAtom atom) {
        ((Molecule)atom.getParent()).remove(atom, -161);
    }

    
    /**
     * Writes straight into the sgroup list; index must be in [0, size).
     */
    public static void setSgroup(Molecule molecule, Sgroup sgroup, int index) {
        molecule.sgroupVector.set(index, sgroup);
    }
    
    /**
     * Returns the number of bonds actually connected to the atom.
     * In multiple bonds only one bond will be counted.
     * In spiro bonds only one bond will be counted.
     * @param atom SgroupAtom or MolAtom
     */
    public static int getBondCount(MolAtom atom){
        // For an SgroupAtom, several bonds to the same other SgroupAtom count as one, while bonds
        // to ordinary atoms are each counted. For example, two bonds to one SgroupAtom plus one to
        // a MolAtom give 2.
        int bondcount = atom.bondCount;
        if (atom instanceof SgroupAtom) {
            bondcount = 0;
            Set<MolAtom> atomIds = new HashSet<MolAtom>();
            for (int i = 0; i < atom.bondCount; i++) {
                MolAtom otherAtom = atom.theBonds[i].getOtherAtom(atom);
                if (otherAtom instanceof SgroupAtom){
                    if (atomIds.add(otherAtom)) {
                        bondcount++;
                    }
                } else {
                    bondcount++;
                }
            }
        }
        return bondcount;
  
    }

    /**
     * The actual atom bond will be returned.
     * For multiple and spiro leaving groups returns the first bond.
     * @param index bond index
     * @return MolBond
     */
    public static MolBond getBond(MolAtom atom, int index){
        // Uses the same rule as getBondCount and keeps the first bond to each SgroupAtom
        // neighbour. So index must be below getBondCount(atom), or ArrayList throws
        // IndexOutOfBoundsException.
        List<MolBond> bonds = new ArrayList<MolBond>();
        Set<MolAtom> atomIds = new HashSet<MolAtom>();

        if (atom instanceof SgroupAtom) {
            for (int i = 0; i < atom.bondCount; i++) {
                MolBond bond = atom.theBonds[i];
                MolAtom otherAtom = bond.getOtherAtom(atom);
                if (otherAtom instanceof SgroupAtom){
                    if(atomIds.add(otherAtom)){
                        bonds.add(bond);
                    }
                }else{
                    bonds.add(bond);
                }
            }         
            return bonds.get(index);
        }
        return atom.getBond(index);
    }
    
    public static void removeBond(Sgroup sg, MolBond mb) {
        sg.sgroupGraph.removeBond(mb, -161);
    }
    
    public static void addBond(Sgroup sg, MolBond mb) {
        sg.sgroupGraph.add(mb);
        // The bond is also added to both end atoms so it shows in their bond lists.
        mb.theAtom1.add(mb);
        mb.theAtom2.add(mb);
    }
    
    @Deprecated // use MolBondUtil::getBonds
    public static List<Integer> getBonds(MoleculeGraph mol, SgroupAtom begAtom, SgroupAtom endAtom){
        return MolBondUtil.getBonds(mol, begAtom, endAtom);
    }
    
    @Deprecated // use MolBondUtil::removeHydrogenBonds
    public static Map<Integer,MolBond> removeHydrogenBonds(Molecule mol){
        return MolBondUtil.removeHydrogenBonds(mol);
    }
    
    @Deprecated // use AromatizationUtil::aromatizeCanonicalResonant
    public static void aromatizeCanonicalResonant(Molecule mol) {
        AromatizationUtil.aromatizeCanonicalResonant(mol, 2);
    }
    
    @Deprecated // use AromatizationUtil::aromatizeCanonicalResonant
    public static void aromatizeCanonicalResonant(Molecule mol, int params) {
        AromatizationUtil.aromatizeCanonicalResonant(mol, params);
    }

    /**
     * checks if any of molecule's atom's atomic number is atno
     * @param mol molecule to check
     * @param atno atomic number to look for
     * @return true if found atomic number.
     */
    public static boolean hasAtom(Molecule mol, int atno){
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getAtno() == atno) {
                return true;
            }
        }
        return false;
    }
 
    /**
     * checks if any of molecule's atoms at the given indexes has atomic number atno
     * @param mol molecule to check
     * @param minmax atom indexes to check
     * @param atno atomic number to look for
     * @return true if found atomic number.
     */
    public static boolean hasAtom(Molecule mol, int[] minmax, int atno){
        // minmax is a list of indexes, not a range. Every entry is checked, and an empty array
        // gives false.
        for (int n=0;n<minmax.length;n++) {
            if (mol.getAtom(minmax[n]).getAtno() == atno) {
                return true;            
            }
        }
        return false;
    } 
    
    public static void insertSgroup(List<SuperatomSgroup> trash, Molecule dest) {
        // The given sgroups end up at the front in list order. Earlier occurrences are removed
        // first, so none appear twice.
        dest.sgroupVector.removeAll(trash);
        dest.sgroupVector.addAll(0, trash);
    }
 
    
    /**
     * Checks consistency of the specified molecule graph.
     * @param graph the molecule graph
     */
    public static void checkConsistency(MoleculeGraph graph) {
        // RgMolecule is tested before Molecule so it is routed to the per-member R-group check.
        if (graph instanceof RgMolecule) {
            checkRgMoleculeConsistency((RgMolecule)graph);
        } else if (graph instanceof Molecule) {
            checkMoleculeConsistency((Molecule)graph);
        } else  {
            checkMoleculeGraphConsistency(graph);
        }
    }

    /**
     * Checks consistency of the specified molecule graph.
     * @param graph the molecule graph
     */
    private static void checkMoleculeGraphConsistency(MoleculeGraph graph) {
        graph.checkBondConsistency();
    }

    /**
     * Checks consistency of the specified molecule.
     * @param mol the molecule
     */
    private static void checkMoleculeConsistency(Molecule mol) {
        checkMoleculeGraphConsistency(mol);
        mol.checkSgroupConsistency();
    }
    
    /**
     * Checks consistency of the specified rgmolecule.
     */
    private static void checkRgMoleculeConsistency(RgMolecule mol) {
        // Recursing through checkConsistency dispatches the root and each member by its own type.
        checkConsistency(mol.getRoot());
        for (int j = 0, m = mol.getRgroupCount(); j < m; j++) {
            for (int k = 0, l = mol.getRgroupMemberCount(j); k < l; k++) {
                checkConsistency(mol.getRgroupMember(j, k));
            }
        }
    }
  
    /**
     * Adds to the destination molecule all atoms bonds sgroups from given source molecule. 
     * During add/remove MolAtoms or MolBonds only the allocated objects are copied from source to destination
     * molecule's storage.
     * @param dm destination molecule
     * @param sm source molecule
     * @throws IllegalArgumentException if source or destination molecule is RgroupMolecule or RxnMolecule. 
     */
    public static void fuse(Molecule dm, Molecule sm) {
        // Source atoms, bonds and sgroups are moved, not copied. They are reparented to dm, while
        // sm keeps its own arrays and counts and so still references the same objects.
        if ((dm instanceof RgMolecule) || (dm instanceof RxnMolecule)) {
            throw new IllegalArgumentException("The given source or destination molecule is reaction or markush molecule.");
        }
	    if ((sm instanceof RgMolecule) || (sm instanceof RxnMolecule)) {
            throw new IllegalArgumentException("The given source or destination molecule is reaction or markush molecule.");
        }

        
        for(MolAtom atom : sm.getAtomArray()) {
            atom.parentGraph = dm;
        }
        for(MolBond bond : sm.getBondArray()) {
            bond.setParent(dm);
        }

        for(Sgroup sgroup : sm.getSgroupArray()) {
            sgroup.setParentMolecule(dm);
        }

        // Arrays grow to the exact size needed, with no spare capacity. For example, dm with 5
        // atoms in a length-5 array and sm with 3 atoms give a length-8 array, with the atoms of
        // sm at 5 to 7.
        if (dm.theAtoms.length < ((dm.atomCount) + (sm.atomCount))) {
            MolAtom[] ta = new MolAtom[(dm.atomCount) + (sm.atomCount)];
            System.arraycopy(dm.theAtoms, 0, ta, 0, dm.atomCount);
            dm.theAtoms = ta;
        }
        System.arraycopy(sm.theAtoms, 0, dm.theAtoms, dm.atomCount, sm.atomCount);
        dm.atomCount += sm.atomCount;
        // All atoms are reindexed, not only the appended ones, so each index equals the array
        // position.
        for (int i = 0; i < dm.atomCount; i++) {
            dm.theAtoms[i].index = i;
        }

        if (dm.theBonds.length < ((dm.bondCount) + (sm.bondCount))) {
            MolBond[] ta = new MolBond[(dm.bondCount) + (sm.bondCount)];
            System.arraycopy(dm.theBonds, 0, ta, 0, dm.bondCount);
            dm.theBonds = ta;
        }
        System.arraycopy(sm.theBonds, 0, dm.theBonds, dm.bondCount, sm.bondCount);
        dm.bondCount += sm.bondCount;
        for (int i = 0; i < dm.bondCount; i++) {
            dm.theBonds[i].index = i;
        }

        if (dm.sgroupVector == null ) {
            if (sm.sgroupVector != null) {
                // A copy is made so dm does not share the list of sm.
                dm.sgroupVector = new ArrayList<Sgroup>(sm.sgroupVector);
            }        
        } else if (sm.sgroupVector != null) {
            dm.sgroupVector.addAll(sm.sgroupVector);
        }        
    }
  
    public static void removeAtom(Molecule mol, MolAtom atom, int recalcBits) {
        mol.removeAtom0(atom, recalcBits);
    }
        
    /**
     * Inserts a given atom to a specified position in the bond graph
     * without bonds.
     * @param graph molecule graph
     * @param index index
     * @param atom atom to insert
     */
    public static void insertAtomWithoutBonds(MoleculeGraph graph, int index, MolAtom atom) {
        graph.insertNullAtoms(index, 1);
        graph.replaceNullWithAtom(index, atom);
    }

    /**
     * Inserts the atoms into the Molecule Graph at a specified index.
     * The existing atoms from the index will shift. 
     * @param index the index of the inserted atoms
     * @param atoms newly created atoms to insert
     */
    public static void insertAtoms(MoleculeGraph graph, int index, MolAtom[] atoms) {
        graph.insertNullAtoms(index, atoms.length);
        for (int i = 0; i < atoms.length; i++) {
            graph.replaceNullWithAtom(index + i, atoms[i]);
        }
        // The connection table is reset once, after all placeholders are filled.
        graph.resetCtab();
    }
    
    public static boolean contains(MoleculeGraph mol, MolBond bond) {
        IteratorFactory.BondIterator it = mol.getBondIterator();
        while (it.hasNext()) {
            // Matches by MolBondUtil.equals rather than by reference, scanning all bonds.
            if (MolBondUtil.equals(it.next(), bond)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Expands the sgroups of the molecule.
     * @param mol molecule to expand
     * @param opts expansion options
     * @return A list such that returnedList[index_after_expand] is the index of the atom before expansion
     */
    public static List<Integer> expandSgroups(Molecule mol, SgroupStateChangeOptions opts) {
        // Each atom is marked with its index before expansion under this property key. Atoms
        // created by expansion carry no mark and take the index of the superatom they were
        // expanded from. For example, if the superatom at index 1 expands into three atoms, all
        // three map to 1.
        final String KEY = "expandMark";
        markMolecule(mol, KEY);
        mol.expandSgroups(opts.getOptions());
        Integer[] indexMap = clearMarksAndBuildBackwardMap(mol, KEY);
        // This runs after the map is built because getOrigSgroupAtomIndex reads the superatom
        // marks while the map is filled. Superatoms are no longer in the atom list after
        // expansion, so their marks are removed through the sgroups.
        clearMarksFromSgroupAtoms(mol, KEY);
        // Arrays.asList gives a fixed-size list backed by the array. set works, but add and remove
        // throw UnsupportedOperationException.
        return Arrays.asList(indexMap);
    }
    
    
    private static void markMolecule(Molecule mol, final String key) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).putProperty(key, i);
        }
    }

    private static void clearMarksFromSgroupAtoms(Molecule mol, final String key) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                ((SuperatomSgroup)sg).getSuperAtom().removeProperty(key);
            }
        }
    }
    
    
    private static Integer[] clearMarksAndBuildBackwardMap(Molecule mol, final String key) {
        Integer[] map = new Integer[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            final MolAtom a = mol.getAtom(i);
            Integer orig = (Integer)a.getProperty(key);
            if (orig == null) {
                orig = getOrigSgroupAtomIndex(a, key);
            }
            map[i] = orig;
            a.removeProperty(key);
        }
        return map;
    }
    
    
    // pre: atom is present after expansion, so its attach parent 
    // sgroup is present before expansion 
    // -> the sgroup's superatom was present, so it got an index property
    private static int getOrigSgroupAtomIndex(MolAtom atom, final String key) {
        // The attach parent must be a SuperatomSgroup, since it is cast without a check.
        final Sgroup attachParent = atom.getAttachParentSgroup();
        Integer orig = (Integer)((SuperatomSgroup)attachParent).getSuperAtom().getProperty(key);
        Sgroup p = attachParent;
        // This climbs to outer superatom sgroups while no mark is found. A nested superatom that
        // was itself hidden before expansion has no mark, so the index of the nearest marked
        // enclosing superatom is used. The inner loop skips ancestors that are not superatom
        // sgroups.
        while (orig == null && p != null) {
            p = p.getParentSgroup();
            while (!(p instanceof SuperatomSgroup)) {
                p = p.getParentSgroup();
            }
            orig = (Integer)((SuperatomSgroup)p).getSuperAtom().getProperty(key);
        }
        return orig;
    }
    
    
    // swaps the stereo flags 16 and 32 (mask 48) of the bonds
    public static void flipWedges(MoleculeGraph molecule) {
        for (MolBond bond : molecule.getBondArray()) {
            // Only bonds with exactly one of the two bits set are changed; with both or neither
            // set, the bond is left alone. setFlags replaces only the bits under mask 48.
            if ((bond.getFlags() & 0x30) == 16) {
                bond.setFlags(32, 48);
            } else if ((bond.getFlags() & 0x30) == 32) {
                bond.setFlags(16, 48);
            }
        }
    }
    
    
    public static void removeParent(MoleculeGraph graph) {
        graph.parentGraph = null;
        // A detached graph becomes its own top-level graph.
        graph.superGraph = graph;
    }
        
    
    public static void removeDocument(MoleculeGraph graph) {
        graph.setDocument(null);
    }

}
