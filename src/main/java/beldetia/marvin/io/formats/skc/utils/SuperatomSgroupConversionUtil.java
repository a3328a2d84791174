package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provide the method that can be used to convert SuperatomSgroup object to Generic object
 */
public class SuperatomSgroupConversionUtil {

    /**
     * Key is a bond,
     * Value is a list of the super atom sgroups, that the bond belongs to in Sketcher editor
     */
    private Map<MolBond, List<Sgroup>> bondSgroups = new HashMap<>();

    /**
     * Key is a super atom that links to a molecule via a bond,
     * Value is a list of bonds
     */
    private Map<MolAtom, List<MolBond>> superatomAcrossBonds = new HashMap<>();

    /**
     * Key is a super atom,
     * Value is the list of objects that belong to the super atom
     */
    private Map<Object, List<Object>> superAtomMap = new HashMap<>();

    /**
     * Key is a selection,
     * Value is the list of super atoms included in the selection
     */
    private Map<SelectionMolecule, List<Sgroup>> selectionSgroups = new HashMap<>();

    /**
     * Key is a super atom,
     * Value indicates whether the super atom is expanded
     */
    private Map<Sgroup, Boolean> sgroupMarks = new HashMap<>();

    /*
     * Gets the abbreviation bonds that replace the outer bonds
     */
    private Map<MolBond, MolBond> abbreviationBonds = new HashMap<>();

    /**
     * Key is super atom or molAtom or Selection,
     * Value is the DPoint3 coordinates of the superatom or the molatom
     */
    private Map<Object, DPoint3> coordinates = new HashMap<>();

    /**
     * Result codes of classifySgroupType; EXPANDED is also compared with Sgroup.getType().
     */
    private static final int EXPANDED = 0;

    private static final int CONTRACT = 1;

    private static final int EXPANDED_AND_CONTRACT = 2;


    public SuperatomSgroupConversionUtil() {

    }

    /**
     * The maps are kept by reference, so changes the caller makes later are seen here.
     */
    public SuperatomSgroupConversionUtil(Map<Sgroup, Boolean> marks, Map<Object, DPoint3> coordinates) {
        this.sgroupMarks = marks;
        this.coordinates = coordinates;
    }

    /**
     * Returns the abbreviation bond which replace the outer bond
     *
     * @param outerBond
     * @return abbreviation bond, null if not exists
     */
    public MolBond getAbbreviationBond(MolBond outerBond) {
        return abbreviationBonds.get(outerBond);
    }

    /**
     * Returns the internal map itself, filled by buildMultiSgroupObjects.
     */
    public Map<MolAtom, List<MolBond>> getSuperatomAndAcrossBondMap() {
        return superatomAcrossBonds;
    }

    /**
     * Returns the internal map itself; its keys are the super atoms created in
     * buildMultiSgroupObjects.
     */
    public Map<Object, List<Object>> getSuperAtomMap() {
        return superAtomMap;
    }

    /**
     * Returns a list of the molecular components from the specified segment's objects.
     * The molecular components from the specified object only contain the <code>MolAtom</code> objects.
     *
     * @param objects the segment's <code>MolAtom</code> objects
     * @return a list of the molecular components
     * @see Segment#getObjects()
     */
    public List<List<MolAtom>> getAllComponentsFromObjects(List<Object> objects) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        if (objects != null && !objects.isEmpty()) {
            for (Object o : objects) {
                if (o instanceof MolAtom) {
                    atoms.add((MolAtom) o);
                }
            }
        }

        return findComponents(atoms);
    }

    /**
     * Judge whether handling the specified molecule needs to clean the molecule according to the components from
     * the molecule.
     *
     * @param molecule the specified molecule that is ready to be cleaned
     * @return true if the molecule needs to be cleaned according to its components, otherwise false
     */
    public boolean isNeedCleanMolecule(Molecule molecule) {
        boolean isNeedCleanMolecule = false;

        List<MolAtom> atoms = Arrays.asList(molecule.getAtomArray());
        List<List<MolAtom>> components = findComponents(atoms);

        if (molecule.getSgroupCount() > 0) {
            List<Sgroup> toExpandSgroups = new ArrayList<Sgroup>();
            Sgroup[] sgroups = molecule.getSgroupArray();
            for (Sgroup sgroup : sgroups) {
                // Judge whether the super atom is "Expanded"
                if (sgroup.getType() == EXPANDED) {
                    toExpandSgroups.add(sgroup);
                }
            }

            if (!toExpandSgroups.isEmpty()) {
                // Judge whether there are some bonds that line between the super atoms in any of the molecular components
                boolean isCircle = false;
                for (List<MolAtom> component : components) {
                    // Besides returning bonds, this records each matching bond in bondSgroups.
                    // Even this check therefore changes the state that buildMultiSgroupObjects and
                    // linkAcrossBonds read later.
                    List<MolBond> bonds = getBondsBetweenSgroups(component, toExpandSgroups);
                    if (bonds != null && !bonds.isEmpty()) {
                        isCircle = true;
                        break;
                    }
                }
                // True only if some component holds at least one bond between two of these
                // sgroups.
                isNeedCleanMolecule = isCircle ? true : false;
            }
        }

        return isNeedCleanMolecule;
    }

    /**
     * Returns the segment objects based on the specified components and sgroups.
     * The final segment objects consist of the molecular components and the super atom sgroups.
     *
     * @param components the specified components collected from all the segment's objects
     * @param sgroups    the specified super atom sgroups from the molecule
     * @param objects    a list of the segment's objects
     * @return a list of the final segment's objects
     * @see #getAllComponentsFromObjects(java.util.List)
     */
    public List<Object> getFinalTopObjectsOfSegment(List<List<MolAtom>> components, List<Sgroup> sgroups, List<Object> objects) {
        Map<List<MolAtom>, List<Sgroup>> map = new HashMap<List<MolAtom>, List<Sgroup>>();
        List<List<MolAtom>> matchedComponents = new ArrayList<List<MolAtom>>();
        int componentSize = components.size();
        for (int i = 0; i < componentSize; i++) {
            List<MolAtom> component = components.get(i);
            for (int j = 0; j < sgroups.size(); j++) {
                Sgroup sgroup = sgroups.get(j);

                // Count the sgroup atoms contained in the specified component
                int matchedAtomCount = 0;
                MolAtom[] atoms = sgroup.getAtomArray();
                for (MolAtom atom : atoms) {
                    if (component.contains(atom)) {
                        matchedAtomCount++;
                    }
                }
                // Requires the whole sgroup to lie inside the component: 4 of 4 atoms matches,
                // while 3 of 4 does not. An sgroup with no atoms never matches.
                if (matchedAtomCount != 0 && matchedAtomCount == atoms.length) {
                    if (map.containsKey(component)) {
                        map.get(component).add(sgroup);
                    } else {
                        List<Sgroup> superatomSgroups = new ArrayList<Sgroup>();
                        superatomSgroups.add(sgroup);
                        map.put(component, superatomSgroups);
                        matchedComponents.add(component);
                    }
                }
            }
        }

        List<Object> topObjectsOfSegment = new ArrayList<Object>();
        // Components with no whole sgroup inside add nothing to the result. The rest appear in the
        // order in which they were first matched.
        if (!map.isEmpty()) {
            for (int i = 0; i < matchedComponents.size(); i++) {
                List<MolAtom> key = matchedComponents.get(i);
                List<Sgroup> superatomSgroups = map.get(key);
                List<Object> objectsOfSegment = buildComponentObjects(key, superatomSgroups, objects);
                topObjectsOfSegment.addAll(objectsOfSegment);
            }
        }

        return topObjectsOfSegment;
    }

    /**
     * Returns the list of super atoms of the specified selection.
     *
     * @param selection  the specified selection
     * @param selections all the selections in the sketcher editor
     * @param molecule   the molecule that is ready to be sketched in the sketcher editor
     * @return the list of super atoms of the specified selection
     */
    public List<Sgroup> getSuperSgroupsOfSeleMole(SelectionMolecule selection, SelectionMolecule[] selections, Molecule molecule) {
        if (selections != null && selections.length > 0) {
            for (SelectionMolecule selectionMolecule : selections) {
                mapSelectionToSgroups(selectionMolecule, molecule);
            }
        }

        List<Sgroup> superatomSgroups = null;
        // Entries stay in selectionSgroups across calls, so a selection that no longer matches
        // keeps any list stored for it earlier.
        if (!selectionSgroups.isEmpty() && selectionSgroups.containsKey(selection)) {
            superatomSgroups = selectionSgroups.get(selection);
        }

        return superatomSgroups;
    }

    /**
     * Returns the components from the selection molecule.
     * The components only contain the <code>MolAtom</code> objects.
     *
     * @param graphs            an array of the molecular structures from the selection
     * @param wholeMolGraph     the molecular structure of the selection's full molecule
     * @return a map whose key is the molecular structure and value is a list of the components
     */
    public Map<MoleculeGraph, List<List<MolAtom>>> getComponentsOfSeleMolecule(MoleculeGraph[] graphs, Molecule wholeMolGraph) {
        Map<MoleculeGraph, List<List<MolAtom>>> allComponents = new HashMap<MoleculeGraph, List<List<MolAtom>>>();
        List<MolAtom> allCollectedAtoms = new ArrayList<MolAtom>();
        if (graphs != null && graphs.length > 0) {
            // For an RgMolecule, only the atoms of its root are used.
            for (MoleculeGraph moleculeGraph : graphs) {
                // Collect the atoms from the MoleculeGraph object
                MolAtom[] atoms = moleculeGraph instanceof RgMolecule ? ((RgMolecule) moleculeGraph).getRoot().getAtomArray() : moleculeGraph.getAtomArray();

                List<List<MolAtom>> components = new ArrayList<List<MolAtom>>();
                if (atoms != null && atoms.length != 0) {
                    // allCollectedAtoms is shared by all graphs, so an atom already placed in a
                    // component of an earlier graph is left out of later graphs. Atoms are scanned
                    // from last to first.
                    for (int i = atoms.length - 1; i >= 0; i--) {
                        MolAtom atom = atoms[i];
                        if (!containsAtom(allCollectedAtoms, atom)) {
                            List<MolAtom> component = new ArrayList<MolAtom>();
                            collectComponent(atom, component, allCollectedAtoms);
                            components.add(component);
                        }
                    }
                }
                allComponents.put(moleculeGraph, components);
            }
        }

        return allComponents;
    }

    /**
     * Recursively rebuild the super atom sgroups of the specified segment's objects based on
     * the molecular components of some whole segments.
     *
     * @param segment    a segment that may contain sub segments
     * @param components the molecular components collected from all the segment
     * @see #getAllComponentsFromObjects(java.util.List)
     */
    public void rebuildSpecialSuperSgroup(Segment segment, List<List<MolAtom>> components) {
        List<Object> objects = segment.getObjects();
        List<Sgroup> sgroups = findSpecialSgroups(objects, components);
        // When this level has sgroups to move, child segments are not visited.
        if (sgroups != null && !sgroups.isEmpty()) {
            moveSgroupsIntoSegments(segment, sgroups);
        } else {
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);
                if (object instanceof Segment) {
                    rebuildSpecialSuperSgroup((Segment) object, components);
                }
            }
        }
    }


    // **********************************
    // *
    // *   private functional method 
    // *
    // **********************************


    private void mapSelectionToSgroups(SelectionMolecule selectionMolecule, Molecule wholeMolecule) {
        Sgroup[] sgroups = wholeMolecule.getSgroupArray();
        List<Sgroup> expandedSgroups = new ArrayList<Sgroup>();
        if (sgroups != null && sgroups.length > 0) {
            for (Sgroup sgroup : sgroups) {
                // Only handle the Expanded super atom 
                boolean isMatched = false;
                if (sgroup.getType() == EXPANDED) {
                    MolAtom sgroupAtoms[] = sgroup.getAtomArray();
                    for (MolAtom atom : sgroupAtoms) {
                        // One shared atom is enough to tie the sgroup to the selection.
                        isMatched = selectionMolecule.contains(atom);
                        if (isMatched) {
                            break;
                        }
                    }
                } else {
                    continue;
                }

                if (isMatched) {
                    expandedSgroups.add(sgroup);
                }
            }
        }

        // Only selections that touch at least one expanded sgroup get an entry, so
        // getSuperSgroupsOfSeleMole returns either null or a non-empty list.
        if (!expandedSgroups.isEmpty()) {
            selectionSgroups.put(selectionMolecule, expandedSgroups);
        }
    }

    /**
     * Return a list of the molecular components from the specified molecule.
     */
    private List<List<MolAtom>> findComponents(List<MolAtom> atoms) {
        List<MolAtom> atomTracker = new ArrayList<MolAtom>(); // track accessed atoms
        List<List<MolAtom>> components = new ArrayList<List<MolAtom>>();
        if (atoms != null && !atoms.isEmpty()) {
            // Because scanning starts at the last atom, the first component is the one that holds
            // the last atom.
            for (int i = atoms.size() - 1; i >= 0; i--) {
                MolAtom atom = atoms.get(i);
                // collect the molecule's components
                if (!containsAtom(atomTracker, atom)) {
                    List<MolAtom> component = new ArrayList<MolAtom>();
                    collectComponent(atom, component, atomTracker);
                    components.add(component);
                }
            }
        }

        return components;
    }

    private List<Object> buildComponentObjects(List<MolAtom> component, List<Sgroup> sgroups, List<Object> segObj) {
        // "0" Expanded, "1" Contracted, "2" Expanded and Contracted
        int type = classifySgroupType(sgroups);// 0:Expanded,1:Contract, 2:Mix

        List<Object> objects = new ArrayList<Object>();
        // Contracted and mixed components take the same path. classifySgroupType returns only
        // these three codes.
        switch (type) {
            case EXPANDED:
                // Returns the final segment objects that rebuild all the super atoms in the molecular component 
                objects = buildSingleTypeObjects(component, sgroups);
                break;
            case CONTRACT:
            case EXPANDED_AND_CONTRACT:
                // This call also fills bondSgroups, which buildMultiSgroupObjects reads for every
                // returned bond, so it has to run first.
                List<MolBond> bonds = getBondsBetweenSgroups(component, sgroups);
                objects = buildMultiSgroupObjects(component, sgroups, segObj, bonds);
                break;
        }

        return objects;
    }

    /**
     * Returns the segment objects based on the single expand type of the specified molecular component and its super atom sgroups.
     *
     * @param component the specified molecular component
     * @param sgroups   the super atom sgroups that belong to the molecular component
     * @return a list of the segment objects
     */
    private List<Object> buildSingleTypeObjects(List<MolAtom> component, List<Sgroup> sgroups) {
        List<Object> componentObjects = new ArrayList<Object>();

        // With two or more sgroups the component stays whole: its atoms, every bond of those
        // atoms, then the sgroups.
        if (sgroups.size() >= 2) {
            List<MolBond> bonds = getBondsOfAtoms(component);

            componentObjects.addAll(component);
            componentObjects.addAll(bonds);
            componentObjects.addAll(sgroups);
        } else { // (sgroups.size() == 1)
            Sgroup sgroup = sgroups.get(0);
            List<MolAtom> sgroupAtoms = Arrays.asList(sgroup.getAtomArray());
            // True when the sgroup covers every atom of the component; its atoms and their bonds
            // then go into one new segment. getBondsOfAtoms also returns bonds that lead out of
            // the sgroup.
            boolean isInclude = allAtomsIn(component, sgroupAtoms);
            if (!isInclude) {
                List<MolBond> bonds = getBondsOfAtoms(component);

                componentObjects.addAll(component);
                componentObjects.addAll(bonds);

                componentObjects.addAll(sgroups);
            } else {
                List<MolBond> bonds = getBondsOfAtoms(sgroupAtoms);

                Segment tempSegement = new Segment();
                tempSegement.getObjects().addAll(sgroupAtoms);
                tempSegement.getObjects().addAll(bonds);
                componentObjects.add(tempSegement);
                componentObjects.addAll(sgroups);
            }
        }

        return componentObjects;
    }

    /**
     * Return the average type of the specified super atoms according to the "Expanded" and "Contract"
     *
     * @return "0" Expanded, "1" Contracted, "2" Expanded and Contracted
     */
    private int classifySgroupType(List<Sgroup> sgroups) {
        int expanded = 0, contract = 0, type = 0;
        int size = sgroups.size();
        for (int i = 0; i < size; i++) {
            Sgroup sgroup = sgroups.get(i);
            // Every sgroup here needs an entry in sgroupMarks, with true counted as expanded and
            // false as contracted. A missing entry fails when unboxed, unlike in isMarked, which
            // reads it as false.
            if (sgroupMarks.get(sgroup)) {
                expanded++;
            } else {
                contract++;
            }
        }

        // An empty list leaves type at 0, the value of EXPANDED.
        if (expanded > 0 && contract > 0) {
            type = EXPANDED_AND_CONTRACT;
        } else if (expanded > 0) {
            type = EXPANDED;
        } else if (contract > 0) {
            type = CONTRACT;
        }

        return type;
    }

    /**
     * Returns a list of bonds whose including atoms belong to the specified atoms.
     */
    private List<MolBond> getBondsOfAtoms(List<MolAtom> component) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (MolAtom atom : component) {
            int bondCount = atom.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                MolBond bond = atom.getBond(j);
                if (!bonds.contains(bond)) {
                    bonds.add(bond);
                }
            }
        }

        return bonds;
    }

    /**
     * Returns <code>true</code> if the atoms of the second list found in the first one
     * are as many as the atoms of the first list, otherwise <code>false</code>
     */
    private boolean allAtomsIn(List<MolAtom> first, List<MolAtom> second) {
        boolean isInclude = false;
        int count = 0;
        for (MolAtom molAtom : second) {
            if (first.contains(molAtom)) {
                count++;
            }
        }

        // This compares with the size of first: the result is true when the atoms of second found
        // in first are as many as first holds. With first of 3 atoms and second of 5 atoms that
        // include those 3, the result is true; with a second list holding only 2 of them, it is
        // false. An empty first always gives false.
        if (count != 0 && count == first.size()) {
            isInclude = true;
        }

        return isInclude;
    }

    /**
     * Returns the final segment objects that rebuild all the super atoms in the molecular component.
     *
     * @param component a list of the atoms that belong to the molecular component
     * @param sgroups   a list of the super atom sgroups that belong to the molecular component
     * @param segObj    a list of the segment's objects
     * @param bonds     a list of bonds where the bond's <code>Sgroup</code> atoms contain both two atoms.
     * @return a list of the segment's objects
     */
    private List<Object> buildMultiSgroupObjects(List<MolAtom> component, List<Sgroup> sgroups, List<Object> segObj, List<MolBond> bonds) {
        List<Object> objects = new ArrayList<Object>();

        List<MolAtom> allAtoms = new ArrayList<MolAtom>();
        List<MolBond> allBonds = new ArrayList<MolBond>();

        // a list of super atoms 
        List<MolAtom> superAtoms = new ArrayList<MolAtom>();

        List<MolAtom> allSgroupAtoms = new ArrayList<MolAtom>();
        for (Sgroup sgroup : sgroups) {
            if (!isMarked(sgroup)) {
                List<MolAtom> atoms = Arrays.asList(sgroup.getAtomArray());
                allSgroupAtoms.addAll(atoms);
            }
        }

        Map<Sgroup, MolAtom> superAtomBySgroupMap = new HashMap<Sgroup, MolAtom>();
        List<Sgroup> remainedSuperSgroups = new ArrayList<Sgroup>();
        for (int sgroupIndex = 0; sgroupIndex < sgroups.size(); sgroupIndex++) {
            Sgroup sgroup = sgroups.get(sgroupIndex);
            if (!isMarked(sgroup)) {
                // Unmarked sgroups must be SuperatomSgroup instances for this cast. Each one also
                // needs an entry in coordinates, because the new super atom is placed at that x
                // and y.
                SgroupAtom expandedSgroup = ((SuperatomSgroup) sgroup).getSuperAtom();
                // Handle the atom objects where their bonds is linked to the super atoms
                // Rebuild the super atom according its general MolAtom
                DPoint3 sgroupCoord = coordinates.get(sgroup);

                // Build the super atom as the MolAtom
                MolAtom superAtom = new MolAtom(sgroupCoord.x, sgroupCoord.y);
                superAtom.setAtno(272);// be set as super atom
                superAtom.setAliasstr(expandedSgroup.getSymbol());// set the super atom label/text

                superAtoms.add(superAtom);
                superAtomBySgroupMap.put(sgroup, superAtom);
            }

            for (int j = 0; j < component.size(); j++) {
                MolAtom atom = component.get(j);
                // Keeps only the component atoms that lie outside every unmarked sgroup, together
                // with all their bonds. This includes bonds into sgroups, which are rewired to
                // super atoms later. Atoms already collected are skipped, so repeating this for
                // each sgroup still adds each atom once.
                if (!allSgroupAtoms.contains(atom)) {
                    if (!allAtoms.contains(atom)) {
                        allAtoms.add(atom);

                        addBonds(atom, allBonds);
                    }
                }
            }
            // Every sgroup starts as remaining. Those joined to another sgroup by a bond are
            // removed in the next loop and handled there instead.
            remainedSuperSgroups.add(sgroup);
        }

        MolBond prevBond = null, prevClonedBond = null;
        Map<MolBond, MolBond> clonedBondByOuter = new HashMap<MolBond, MolBond>();
        // Handle the bond objects where their bonds link the Sgroups together
        int size = bonds.size();
        for (int index = 0; index < size; index++) {
            MolBond bond = bonds.get(index);
            List<Sgroup> sgroupsOfBond = bondSgroups.get(bond);
            // Every bond in bonds was stored in bondSgroups by registerBondSgroups with at least
            // two sgroups, so both get calls succeed. Only the first two sgroups become the ends
            // of the cloned bond.
            Sgroup sgroup1 = sgroupsOfBond.get(0);
            Sgroup sgroup2 = sgroupsOfBond.get(1);

            remainedSuperSgroups.remove(sgroup1);
            remainedSuperSgroups.remove(sgroup2);

            MolAtom superAtom1 = superAtomBySgroupMap.get(sgroup1);
            MolAtom superAtom2 = superAtomBySgroupMap.get(sgroup2);

            // Both sgroups are unmarked, since registerBondSgroups skips marked ones, so each has
            // a super atom created in the loop above.
            MolBond clonedBond = bond.cloneBond(superAtom1, superAtom2);
            allBonds.add(clonedBond);
            clonedBondByOuter.put(bond, clonedBond);

            // For every bond but the last, only the first sgroup of the bond is handled here (see
            // the break below); the last bond handles all of its sgroups. With bonds A-B then B-C,
            // the first pass fills superAtomMap for A only, and the second fills it for B and C.
            boolean isLast = (index + 1) == size;

            // Handle one or two super atoms from the bond
            for (int sgIndex = 0; sgIndex < sgroupsOfBond.size(); sgIndex++) {
                Sgroup sgroup = sgroupsOfBond.get(sgIndex);
                MolAtom superAtom = superAtomBySgroupMap.get(sgroup);
                List<MolAtom> atoms = Arrays.asList(sgroup.getAtomArray());
                List<MolBond> csBonds = new ArrayList<MolBond>();

                List<MolBond> sourceBonds = new ArrayList<MolBond>();// gets the bond's collection that link to the super atom
                if (allBonds.size() > 0) {
                    for (int i = 0; i < allBonds.size(); i++) {
                        MolBond bondTemp = allBonds.get(i);
                        MolAtom a1 = bondTemp.getAtom1();
                        MolAtom a2 = bondTemp.getAtom2();

                        /* Change the visual effect for linking to the super atom */
                        /* Note: the bond-position's property maybe changes or leave it automatic */
                        if (atoms.contains(a1) && !atoms.contains(a2)) {
                            // A bond with exactly one end in the sgroup is replaced in place by a
                            // clone that ends at the super atom. Because set keeps the index, the
                            // loop continues over the same positions. The original bond is kept in
                            // sourceBonds.
                            MolBond clonedBond_his_1 = bondTemp.cloneBond(a2, superAtom);
                            csBonds.add(clonedBond_his_1);
                            allBonds.set(i, clonedBond_his_1);
                            sourceBonds.add(bondTemp);
                        } else if (atoms.contains(a2) && !atoms.contains(a1)) {
                            MolBond clonedBond_his_1 = bondTemp.cloneBond(a1, superAtom);
                            csBonds.add(clonedBond_his_1);
                            allBonds.set(i, clonedBond_his_1);
                            sourceBonds.add(bondTemp);
                        } else {
                            // A bond with both ends or neither end in the sgroup adds the current
                            // between-sgroup bond, and the one handled before it if any, to the
                            // source and cloned lists, each at most once.
                            if (prevBond != null && prevClonedBond != null) {
                                if (sourceBonds.isEmpty() || !sourceBonds.contains(prevBond)) {
                                    sourceBonds.add(prevBond);
                                }

                                if (csBonds.isEmpty() || !csBonds.contains(prevClonedBond)) {
                                    csBonds.add(prevClonedBond);
                                }
                            }

                            if (sourceBonds.isEmpty() || !sourceBonds.contains(bond)) {
                                sourceBonds.add(bond);
                            }

                            if (csBonds.isEmpty() || !csBonds.contains(clonedBond)) {
                                csBonds.add(clonedBond);
                            }
                        }
                    }
                }

                if (sourceBonds != null && sourceBonds.size() > 0) {
                    // The external atoms may not exist and nothing implement.
                    List<Object> csSgroups = buildSgroupAtomObjects(sgroup, atoms, sourceBonds);
                    superAtomMap.put(superAtom, csSgroups);
                } else {
                    // With no bond touching the sgroup, the super atom maps to one segment holding
                    // all of the segment's atoms and bonds, followed by its other objects.
                    List<Object> childSegs = splitIntoSegment(segObj);
                    superAtomMap.put(superAtom, childSegs);
                }

                if (!isLast) {
                    break;
                }
            }

            prevBond = bond;
            prevClonedBond = clonedBond;
        }

        // Gives each new super atom the clones of every bond in bondSgroups that lists its sgroup.
        linkAcrossBonds(superAtomBySgroupMap, clonedBondByOuter);

        Map<MolBond, MolBond> abbrBonds = new HashMap<MolBond, MolBond>();

        List<Sgroup> markSgroups = new ArrayList<Sgroup>();  // handle sgroup of bond that linking the marked sgroup

        // Handle the atom objects of sgroups
        if (!remainedSuperSgroups.isEmpty()) {
            for (Sgroup sgroup1 : remainedSuperSgroups) {
                // Marked sgroups get no super atom, and their atoms stay in allAtoms because only
                // unmarked sgroups feed allSgroupAtoms. They are collected here and added as
                // Sgroup objects at the end.
                if (sgroupMarks.get(sgroup1)) {
                    markSgroups.add(sgroup1);
                    continue;
                }

                MolAtom superAtom1 = superAtomBySgroupMap.get(sgroup1);
                List<MolAtom> atoms = Arrays.asList(sgroup1.getAtomArray());
                List<MolBond> bonds1 = new ArrayList<MolBond>();
                List<MolBond> sourceBonds = new ArrayList<MolBond>();// gets the bond's collection that link to the super atom
                if (!allBonds.isEmpty()) {
                    for (int i = 0; i < allBonds.size(); i++) {
                        MolBond bond = allBonds.get(i);
                        MolAtom a1 = bond.getAtom1();
                        MolAtom a2 = bond.getAtom2();

                        /* Change the visual effect for linking to the super atom */
                        /* Note: the bond-position's property maybe changes or leave it automatic */
                        if (atoms.contains(a1) && !atoms.contains(a2)) {
                            MolBond clonedBond_his_1 = bond.cloneBond(a2, superAtom1);
                            bonds1.add(clonedBond_his_1);
                            allBonds.set(i, clonedBond_his_1);
                            // abbrBonds maps each original outer bond to its replacement; only the
                            // entries for marked sgroups are published below.
                            abbrBonds.put(bond, clonedBond_his_1);
                            sourceBonds.add(bond);
                        } else if (atoms.contains(a2) && !atoms.contains(a1)) {
                            MolBond clonedBond_his_1 = bond.cloneBond(superAtom1, a1);
                            bonds1.add(clonedBond_his_1);
                            allBonds.set(i, clonedBond_his_1);
                            abbrBonds.put(bond, clonedBond_his_1);
                            sourceBonds.add(bond);
                        }
                    }
                }

                if (sourceBonds != null && sourceBonds.size() > 0) {
                    // The external atoms may not exist and nothing implement.
                    List<Object> csSgroups = buildSgroupAtomObjects(sgroup1, atoms, sourceBonds);
                    superAtomMap.put(superAtom1, csSgroups);
                } else {
                    List<Object> childSegs = splitIntoSegment(segObj);
                    superAtomMap.put(superAtom1, childSegs);
                    // This runs after linkAcrossBonds, so it replaces the entry that call stored
                    // for superAtom1.
                    superatomAcrossBonds.put(superAtom1, bonds1);
                }
            }
        }

        // Each collected atom needs an entry in coordinates, and its position is overwritten from
        // it. Walking backwards adds the atoms in reverse order of collection.
        for (int j = allAtoms.size() - 1; j >= 0; j--) {
            MolAtom atom = allAtoms.get(j);
            DPoint3 atomCoord = coordinates.get(atom);
            atom.setXYZ(atomCoord.x, atomCoord.y, atomCoord.z);
            objects.add(atom);
        }

        // The resulting order is plain atoms, bonds, new super atoms, then marked sgroups.
        objects.addAll(allBonds);

        // Only outer bonds of marked sgroups that were rewired to a super atom above get an entry
        // in abbreviationBonds.
        if (!markSgroups.isEmpty()) {
            List<MolBond> outerBonds = getOuterBonds(markSgroups);
            for (MolBond outerBond : outerBonds) {
                if (abbrBonds.containsKey(outerBond)) {
                    abbreviationBonds.put(outerBond, abbrBonds.get(outerBond));
                }
            }
        }

        objects.addAll(superAtoms);

        if (!markSgroups.isEmpty()) {
            for (Sgroup sgroup : markSgroups) {
                objects.add(sgroup);
            }
        }

        return objects;
    }

    /**
     * Links the across bonds to its corresponding super atoms.
     */
    private void linkAcrossBonds(Map<Sgroup, MolAtom> superAtomBySgroupMap, Map<MolBond, MolBond> clonedBondByOuter) {
        for (Sgroup sgroup : superAtomBySgroupMap.keySet()) {
            List<MolBond> sgroupBonds = new ArrayList<MolBond>();
            for (MolBond bond : bondSgroups.keySet()) {
                List<Sgroup> sgroups = bondSgroups.get(bond);
                if (sgroups.contains(sgroup)) {
                    MolBond clonedBond = clonedBondByOuter.get(bond);
                    sgroupBonds.add(clonedBond);
                }
            }
            superatomAcrossBonds.put(superAtomBySgroupMap.get(sgroup), sgroupBonds);
        }
    }

    /**
     * Returns a list of the bonds which link between the super atoms and the external atoms.
     */
    private List<MolBond> getOuterBonds(List<Sgroup> sgroups) {
        List<MolBond> outerBonds = new ArrayList<MolBond>();
        if (!sgroups.isEmpty()) {
            for (Sgroup sgroup : sgroups) {
                List<MolAtom> atoms = Arrays.asList(sgroup.getAtomArray());
                for (MolAtom atom : atoms) {
                    int bondCount = atom.getBondCount();
                    for (int bondIndex = 0; bondIndex < bondCount; bondIndex++) {
                        MolBond bond = atom.getBond(bondIndex);
                        MolAtom otherAtom = bond.getOtherAtom(atom);
                        if (!atoms.contains(otherAtom)) {
                            if (!outerBonds.contains(bond)) {
                                outerBonds.add(bond);
                            }
                        }
                    }
                }
            }
        }

        return outerBonds;
    }

    /**
     * Returns a segment containing the atoms and bonds, followed by the remaining objects.
     */
    private List<Object> splitIntoSegment(List<Object> childObjects) {
        List<Object> objects = new ArrayList<Object>();

        Segment segment1 = new Segment(), segment2 = new Segment();
        // Handle the bonds and atoms which are in the origin group
        for (Object object : childObjects) {
            if (object instanceof MolAtom || object instanceof MolBond) {
                segment1.getObjects().add(object);
            } else {
                segment2.getObjects().add(object);
            }
        }

        objects.add(segment1);// add one segment to contain all atoms and bonds
        objects.addAll(segment2.getObjects());
        return objects;
    }

    /**
     * Judge the specified sgroup whether need to be expanded.
     */
    private boolean isMarked(Sgroup sgroup) {
        boolean marked = false;
        if (sgroupMarks.get(sgroup) != null) {
            marked = sgroupMarks.get(sgroup);
        }

        return marked;
    }

    /**
     * Returns a list of bonds which link the super atoms.
     *
     * @param component a list of the atoms that belong to the molecular component
     * @param sgroups   a list of the super atom sgroups that belong to the molecular component
     */
    private List<MolBond> getBondsBetweenSgroups(List<MolAtom> component, List<Sgroup> sgroups) {
        List<MolBond> accessedBonds = new ArrayList<MolBond>();
        List<MolBond> tempBonds = new ArrayList<MolBond>();
        for (int i = 0; i < component.size(); i++) {
            MolAtom atom = component.get(i);
            int bondsCount = atom.getBondCount();
            for (int j = 0; j < bondsCount; j++) {
                MolBond bond = atom.getBond(j);
                if (!tempBonds.contains(bond)) {
                    // judge the bond whether link to the super atoms and register bondSgroups map
                    boolean isMatch = registerBondSgroups(bond, sgroups);
                    // Each bond is seen from both of its atoms; the contains check keeps it only
                    // once.
                    if (isMatch && !accessedBonds.contains(bond)) {
                        accessedBonds.add(bond);
                    }
                }
            }
        }

        int size = sgroups.size();
        // sgroups must not be empty: a size of 0 would give an initial capacity of -1, which
        // ArrayList rejects with IllegalArgumentException. Both callers pass at least one sgroup.
        List<MolBond> toRebuildBonds = new ArrayList<MolBond>(size - 1);
        if (!accessedBonds.isEmpty()) {
            for (int i = 0; i < size; i++) {
                Sgroup sgroup = sgroups.get(i);
                for (MolBond bond : accessedBonds) {
                    List<MolBond> bonds = getSgroupBonds(sgroup);
                    if (bonds.contains(bond) && !toRebuildBonds.contains(bond)) {
                        toRebuildBonds.add(bond);
                    }
                }
            }
        }

        return toRebuildBonds;
    }

    /**
     * Get the specified container's bonds
     */
    private List<MolBond> getSgroupBonds(Sgroup sgroup){
        List<MolBond> bonds = new ArrayList<MolBond>();
        MolAtom[] atoms = sgroup.getAtomArray();
        for(MolAtom atom : atoms){
            int count = atom.getBondCount();
            for(int i = 0; i < count; i++){
                MolBond bond = atom.getBond(i);
                if(!bonds.contains(bond)){
                    bonds.add(bond);
                }
            }
        }

        return bonds;
    }

    /**
     * Returns whether two super atoms contain at least one same bond.
     * Method logic:
     * one of the bond's atom belongs to all super atoms then get the bond into the map.
     * so the bond list size should be equal or large than 2.
     *
     * @param bond     bond
     * @param sgroups1 a list of the super atom sgroups that belong to the molecular components
     */
    private boolean registerBondSgroups(MolBond bond, List<Sgroup> sgroups1) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        boolean isMatched = false;
        int matchCount = 0;

        List<Sgroup> matchedSgroups = new ArrayList<Sgroup>();
        for (int index = 0; index < sgroups1.size(); index++) {
            Sgroup sgroup = sgroups1.get(index);
            List<MolAtom> sgroupAtoms = Arrays.asList(sgroup.getAtomArray());
            // if the super atom contains special relation , neglect Judging
            if (!isLinkedToAny(sgroup, sgroups1)) {
                // judge the bond whether link to both super atoms
                if (sgroupAtoms.contains(atom1) || sgroupAtoms.contains(atom2)) {
                    // Neglect the marked super atom 
                    if (!isMarked(sgroup)) {
                        matchCount++;

                        matchedSgroups.add(sgroup);
                    }
                }
            }
        }

        // A bond counts only when at least two unmarked, non-nested sgroups each contain one of
        // its end atoms. A bond from an atom of A to an atom of B gives two; a bond touching only
        // A gives one and is not stored. matchedSgroups keeps the order of sgroups1.
        isMatched = matchCount >= 2;
        if (isMatched) {
            bondSgroups.put(bond, matchedSgroups);
        }

        return isMatched;
    }

    /**
     * True when the sgroup's parent or any of its children is also in the list.
     * registerBondSgroups then leaves the sgroup out, so nested super atoms never form a
     * between-sgroup bond.
     */
    private boolean isLinkedToAny(Sgroup sgroup, List<Sgroup> sgroups1) {
        boolean isMatched = false;
        // Get the parent sgroup from the super atom context tree
        Sgroup parentSgroup = sgroup.getParentSgroup();
        int matchCount = 0;
        // Get the child sgroup from the super atom context tree
        int childCount = sgroup.getChildSgroupCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                Sgroup childSgroup = sgroup.getChildSgroup(i);
                if (sgroups1.contains(childSgroup)) {
                    matchCount++;
                    break;
                }
            }
        }

        isMatched = matchCount != 0;
        if (!isMatched) {
            // A null parent matches only if the list itself holds null.
            isMatched = sgroups1.contains(parentSgroup) ? true : false;
        }

        return isMatched;
    }

    /**
     * Separate the specified molecular component from the external molecule where the molecule links the external super atom.
     *
     * @param sgroup the specified super atom
     * @param atoms  a list of the atoms whose bonds link to the external super atom
     * @param bonds  a list of the bonds whose atoms belong to the specified super atom
     * @return a list of the independent bonds and expanded super atoms
     */
    private List<Object> buildSgroupAtomObjects(Sgroup sgroup, List<MolAtom> atoms, List<MolBond> bonds) {
        // Objects come out as independent bonds, then each outer atom followed by its bond, then
        // the sgroup atoms, then the sgroup itself. An empty bonds list gives an empty result.
        List<Object> sgroupObjects = new ArrayList<Object>();

        if (!bonds.isEmpty()) {
            List<MolAtom> sgroupAtoms = new ArrayList<MolAtom>();
            List<MolBond> independentBonds = new ArrayList<MolBond>();
            for (int i = 0; i < atoms.size(); i++) {
                MolAtom atom = atoms.get(i);
                sgroupAtoms.add(atom);
                // Add self bonds
                int bondCount = atom.getBondCount();
                for (int j = 0; j < bondCount; j++) {
                    MolBond bond = atom.getBond(j);
                    if (!independentBonds.contains(bond)) {
                        independentBonds.add(bond);
                    }
                }
            }

            // Get the external bonds where some of its atoms link the super atom
            Map<MolAtom, MolBond> outerBonds = new HashMap<MolAtom, MolBond>();
            Map<MolAtom, MolAtom> outerAtoms = new HashMap<MolAtom, MolAtom>();
            List<MolAtom> outerAtomsList = new ArrayList<MolAtom>();
            for (int i = 0; i < bonds.size(); i++) {
                MolBond bond = bonds.get(i);
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                // A bond with exactly one end in the sgroup gives its outer atom, which is mapped
                // both to that bond and to the inner atom it joins.
                if (!sgroupAtoms.contains(atom1) && sgroupAtoms.contains(atom2)) {
                    outerBonds.put(atom1, bond);
                    outerAtomsList.add(atom1);

                    outerAtoms.put(atom1, atom2);
                }

                if (!sgroupAtoms.contains(atom2) && sgroupAtoms.contains(atom1)) {
                    outerBonds.put(atom2, bond);
                    outerAtomsList.add(atom2);

                    outerAtoms.put(atom2, atom1);
                }
                // Every given bond is removed, so independentBonds keeps only those bonds of the
                // sgroup atoms that were not passed in, such as bonds inside the sgroup.
                independentBonds.remove(bond);
            }

            // Process the bond + atom + super atom
            sgroupObjects.addAll(independentBonds);

            if (!outerBonds.isEmpty()) {
                // Each outer bond is also mapped to itself in abbreviationBonds, so
                // getAbbreviationBond returns that same bond.
                for (MolAtom outerAtom : outerAtomsList) {
                    sgroupObjects.add(outerAtom);
                    MolBond outerBond = outerBonds.get(outerAtom);
                    sgroupObjects.add(outerBond);
                    // The external abbreviation bond should be expanded normally not twice
                    abbreviationBonds.put(outerBond, outerBond);
                }
            }

            for (int i = 0; i < sgroupAtoms.size(); i++) {
                sgroupObjects.add(sgroupAtoms.get(i));
            }

            sgroupObjects.add(sgroup);
        }

        return sgroupObjects;
    }

    private void addBonds(MolAtom atom, List<MolBond> bonds) {
        int bondCount = atom.getBondCount();
        for (int bondIndex = 0; bondIndex < bondCount; bondIndex++) {
            MolBond bond = atom.getBond(bondIndex);
            if (!bonds.contains(bond)) {
                bonds.add(bond);
            }
        }
    }

    private boolean containsAtom(List<MolAtom> containers, MolAtom atom) {
        boolean contains = false;
        // A null or empty list contains nothing.
        if (containers != null && containers.size() != 0) {
            contains = containers.contains(atom);
        }

        return contains;
    }

    // recursion 
    private List<MolAtom> collectComponent(MolAtom molAtom, List<MolAtom> component, List<MolAtom> tracker) {
        // The tracker is shared across calls, so an atom already placed in any component is never
        // added again. The same list is returned and reassigned.
        if (molAtom != null && !component.contains(molAtom) && !tracker.contains(molAtom)) {
            component.add(molAtom);
            tracker.add(molAtom);
            for (int i = 0; i < molAtom.getBondCount(); i++) {
                MolBond bond = molAtom.getBond(i);
                MolAtom otherAtom = bond.getOtherAtom(molAtom);
                component = collectComponent(otherAtom, component, tracker);
            }
        }

        return component;
    }

    private List<Sgroup> findSpecialSgroups(List<Object> objects, List<List<MolAtom>> components) {
        List<Sgroup> toMovedSgroups = new ArrayList<Sgroup>();
        for (Object object : objects) {
            if (object instanceof Sgroup) {
                Sgroup sgroup = (Sgroup) object;
                // Compares the type with 0, the same value as EXPANDED used elsewhere in this
                // class.
                if (sgroup.getType() == 0 && coversAnyComponent(sgroup, components)) {
                    toMovedSgroups.add(sgroup);
                }
            }
        }

        return toMovedSgroups;
    }

    /**
     * Judge the specified sgroup whether covers any component.
     *
     * @param sgroup     specified sgroup
     * @param components original components collected from segment's objects
     * @return return true if the sgroup covers any component, otherwise false
     */
    private boolean coversAnyComponent(Sgroup sgroup, List<List<MolAtom>> components) {
        boolean matched = false;
        MolAtom[] sgroupAtoms = sgroup.getAtomArray();
        for (List<MolAtom> component : components) {
            int matchedCount = 0;
            for (MolAtom atom : sgroupAtoms) {
                if (component.contains(atom)) {
                    matchedCount++;
                }
            }

            // This compares with the component's size, so it holds when the sgroup's atoms inside
            // the component are as many as the component has. A 2-atom component whose atoms both
            // belong to a 5-atom sgroup matches.
            if (matchedCount != 0 && matchedCount == component.size()) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    private void moveSgroupsIntoSegments(Segment segment, List<Sgroup> sgroups) {
        for (Object object : new ArrayList<Object>(segment.getObjects())) {
            if (object instanceof Segment) {
                Segment childSegment = (Segment) object;
                moveSgroupsIntoSegment(segment, childSegment, sgroups);
            }
        }
    }

    private void moveSgroupsIntoSegment(Segment parentSegment, Segment childSegment, List<Sgroup> sgroups) {
        List<MolAtom> childMolAtoms = childSegment.getMolAtoms();
        for (Sgroup sgroup : sgroups) {
            // Count the sgroup atoms contained in the child segment
            MolAtom[] atoms = sgroup.getAtomArray();
            int matchedAtomCount = 0;
            for (MolAtom atom : atoms) {
                if (childMolAtoms.contains(atom)) {
                    matchedAtomCount++;
                }
            }

            // The sgroup moves into the child when the sgroup's atoms found in the child are as
            // many as the child's atoms.
            if (matchedAtomCount != 0 && matchedAtomCount == childMolAtoms.size()) {
                childSegment.getObjects().add(sgroup);
                // Removing the sgroup from the parent's objects leaves it in the child only.
                parentSegment.getObjects().remove(sgroup);
            }
        }
    }
}
