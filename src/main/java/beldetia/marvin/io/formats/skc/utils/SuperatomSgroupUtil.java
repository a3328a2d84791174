package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for rebuilding superatom Sgroups.
 */
public class SuperatomSgroupUtil {
    /**
     * Crossing bond to the non-special sgroups holding either of its atoms. registerCrossingBond
     * fills it and nothing clears it, so entries from earlier calls on this instance stay.
     */
    private Map bondToSgroups = new HashMap();
    /**
     * New superatom to the bonds attached to it. linkSuperatomBonds writes it first, and the
     * remained-sgroup pass may overwrite entries.
     */
    private Map superatomAndAcrossBondMap = new HashMap();
    /**
     * New superatom to the object list describing its enclosed structure.
     */
    private Map superAtomMap = new HashMap();
    /**
     * SelectionMolecule to the type 0 sgroups having at least one atom in it; it grows across
     * calls.
     */
    private Map selectionSgroups = new HashMap();
    /**
     * Sgroup to its Boolean special flag; isSpecialSgroup reads a missing key as non-special.
     */
    private Map specialSgroupFlags = new HashMap();
    /**
     * Original bond to the bond standing for it after rebuilding; boundary bonds kept inside a
     * sgroup segment map to themselves.
     */
    private Map abbreviationBonds = new HashMap();
    /**
     * Keyed both by Sgroup, giving the superatom position, and by MolAtom, giving the position
     * restored on kept atoms.
     */
    private Map sgroupCoordinates = new HashMap();

    private static final int ALL_SPECIAL = 0;
    private static final int NONE_SPECIAL = 1;
    private static final int MIXED = 2;

    /**
     * Leaves the flag and coordinate maps empty, so every sgroup counts as non-special and no
     * coordinate can be looked up.
     */
    public SuperatomSgroupUtil() {
    };

    /**
     * Creates a superatom Sgroup utility helper.
     *
     * @param specialSgroupFlags sgroups' enclosed structure special declaration
     * @param sgroupCoordinates coordinates of sgroups
     */
    public SuperatomSgroupUtil(Map specialSgroupFlags, Map sgroupCoordinates) {
        // Both maps are held by reference, so later changes by the caller are seen here.
        this.specialSgroupFlags = specialSgroupFlags;
        this.sgroupCoordinates = sgroupCoordinates;
    }

    /**
     * Gets the related abbreviation bond for superatom bond.
     * @param bond the original bond
     * @return the abbreviation bond
     */
    public MolBond getAbbreviationBond(MolBond bond) {
        // Returns null for a bond with no recorded abbreviation.
        return (MolBond) abbreviationBonds.get(bond);
    }

    /**
     * Returns the map containing data for superatom sgroup and crossing bond pairs.
     * @return the map
     */
    public Map getSuperatomAndAcrossBondMap() {
        // The live map is returned, so callers' changes affect this helper.
        return superatomAndAcrossBondMap;
    }

    /**
     * Returns the map containing data for the enclosed components of superatom sgroups.
     * @return the map
     */
    public Map getSuperAtomMap() {
        return superAtomMap;
    }

    /**
     * Queries the entities to compose the molecule components.
     *
     * @param objects entities defining a molecule
     *
     * @return the list containing atom lists defining the molecule components
     */
    public List getAllComponentsFromObjects(List objects) {
        // Non-atom entries are skipped; a null or empty list yields an empty component list.
        List atoms = new ArrayList();
        if (objects != null && !objects.isEmpty()) {
            for (Object obj : objects) {
                if (obj instanceof MolAtom)
                    atoms.add((MolAtom) obj);
            }
        }
        return collectConnectedComponents(atoms);
    }

    /**
     * Verifies the molecule is needed to be cleaned. The molecule needs to be
     * cleaned if any of its components has crossing bonds between superatom sgroups.
     *
     * @param structure the structure to verify
     * @return true if the structure needs to be cleaned, otherwise false
     */
    public boolean isNeedCleanMolecule(Molecule structure) {
        boolean result = false;
        List components = collectConnectedComponents(Arrays.asList(structure.getAtomArray()));
        if (structure.getSgroupCount() > 0) {
            List sgroups = new ArrayList();
            for (Sgroup sg : structure.getSgroupArray()) {
                // Only sgroups of type 0 take part.
                if (sg.getType() == 0) {
                    sgroups.add(sg);
                }
            }
            if (!sgroups.isEmpty()) {
                for (Object component : components) {
                    // findCrossingBonds also registers every found bond in bondToSgroups, so this
                    // check changes the helper's state.
                    List crossingBonds = findCrossingBonds((List) component, sgroups);
                    if (crossingBonds != null && !crossingBonds.isEmpty()) {
                        result = true;
                        // One component with a crossing bond is enough.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds the list of data for the given components whose sgroups are in the parameter list.
     * If a component does not have superatom sgroups, then does nothing.
     *
     * @param components list of list of atoms
     * @param sgroups list of sgroups of the arrived molecule
     * @param objects entities defining the molecule
     *
     * @return the list containing all objects should arrive the original molecule
     */
    public List getFinalTopObjectsOfSegment(List components, List sgroups, List objects) {
        Map map = new HashMap();
        List compsOfTopSgroups = new ArrayList();

        // A sgroup is attached to a component only when all its atoms lie in it. A sgroup spanning
        // two components, or with no atoms, is attached to none and is left out of the result.
        for (int j = 0; j < components.size(); j++) {
            List component = (List) components.get(j);
            for (int k = 0; k < sgroups.size(); k++) {
                Sgroup sg = (Sgroup) sgroups.get(k);
                int containedAtoms = 0;
                int neededAtoms = 0;
                MolAtom[] atoms = sg.getAtomArray();
                neededAtoms = atoms.length;
                for (MolAtom a : atoms) {
                    if (component.contains(a)) {
                        containedAtoms++;
                    }
                }
                if (containedAtoms != 0 && containedAtoms == neededAtoms) {
                    // Keys are the component lists themselves, hashed by content, so they must not
                    // change while in the map. compsOfTopSgroups keeps the first-seen order that
                    // the HashMap would lose.
                    if (map.containsKey(component)) {
                        ((List) map.get(component)).add(sg);
                    } else {
                        List topSgroups = new ArrayList();
                        topSgroups.add(sg);
                        map.put(component, topSgroups);
                        compsOfTopSgroups.add(component);
                    }
                }
            }
        }
        List resultList = new ArrayList();

        /*
         * Every component containing whole sgroups is rebuilt depending on
         * whether its sgroups are special, not special or mixed.
         */
        if (!map.isEmpty()) {
            for (int i = 0; i < compsOfTopSgroups.size(); i++) {
                List component = (List) compsOfTopSgroups.get(i);
                resultList.addAll(rebuildByKind(component,
                        (List) map.get(component),
                        objects));
            }
        }
        return resultList;
    }

    /**
     * Gets the superatom sgroups of the SelectionMolecule argument.
     *
     * @param seleMol a selection of a molecule
     * @param seleMols selections of molecules actually added to the mutual graph of the molecule
     * @param mol the molecule containing the sgroups
     *
     * @return the list containing sgroups of the selection
     */
    public List getSuperSgroupsOfSeleMole(SelectionMolecule seleMol,
                                          SelectionMolecule[] seleMols, Molecule mol) {
        // Every selection is recorded on each call, so seleMol may also be found from an earlier
        // call even when it is not in seleMols.
        if (seleMols != null && seleMols.length > 0) {
            for (SelectionMolecule sm : seleMols) {
                recordSelectionSgroups(sm, mol);
            }
        }
        // Stays null, not an empty list, when no type 0 sgroup touches seleMol.
        List result = null;
        if (!selectionSgroups.isEmpty() && selectionSgroups.containsKey(seleMol)) {
            result = (List) selectionSgroups.get(seleMol);
        }
        return result;
    }

    /**
     * Collects components of a preliminary split molecule argument.
     *
     * @param graphs an array containing SelectionMolecule objects
     * @param mol the molecule containing the selections
     *
     * @return the map containing selection and components
     */
    public Map getComponentsOfSeleMolecule(MoleculeGraph[] graphs, Molecule mol) {
        List
                component = null;
        // This list is shared across all graphs. An atom reached from an earlier graph starts no
        // component in a later one, so a graph may map to an empty list.
        List collectedAtoms = new ArrayList();
        MolAtom[] atoms = null;
        Map map = new HashMap();
        if (graphs != null && graphs.length > 0) {
            for (int j = 0; j < graphs.length; j++) {
                MoleculeGraph m = graphs[j];
                atoms = m.getAtomArray();
                component = new ArrayList();
                if (atoms != null && atoms.length != 0) {
                    // Atoms are visited from last to first. collectConnectedAtoms follows bonds
                    // without checking graph membership, so a component can reach atoms outside
                    // the selection.
                    for (int i = atoms.length - 1; i >= 0; i--) {
                        MolAtom a = atoms[i];
                        if (!listContainsAtom(collectedAtoms, a)) {
                            List mAtoms = new ArrayList();
                            mAtoms = collectConnectedAtoms(a, mAtoms, collectedAtoms);
                            component.add(mAtoms);
                        }
                    }
                }
                map.put(m, component);
            }
        }
        return map;
    }

    /**
     * Recursively searches the segment for top superatom Sgroups
     * and moves them into the child segments covering their atoms.
     * @param segm the segment to process
     * @param components atom lists of the molecule components
     */
    public void rebuildSpecialSuperSgroup(Segment segm, List components) {
        List objects = segm.getObjects();
        // Descends into child segments only while no top sgroup is found here; once one is found,
        // deeper segments are not searched.
        List sgroups = findTopSgroups(objects, components);

        if (sgroups == null || sgroups.isEmpty()) {
            for (int i = 0; i < objects.size(); i++) {
                Object obj = objects.get(i);
                if (obj instanceof Segment) {
                    rebuildSpecialSuperSgroup((Segment) obj, components);
                }
            }
        } else {
            moveSgroupsIntoSegments(segm, sgroups);
        }
    }

    // private methods ---------------------------------------------------------

    /**
     * Collects the sgroups belonging to the SelectionMolecule object to the map.
     *
     * @param selectionMol the object defining a selection of a molecule
     * @param molecule the parent molecule of the selection
     */
    private void recordSelectionSgroups(SelectionMolecule selectionMol, Molecule molecule) {
        Sgroup[] sgroups = molecule.getSgroupArray();
        List sgroupArguments = new ArrayList();

        if (sgroups != null && sgroups.length > 0) {
            for (Sgroup sg : sgroups) {
                boolean met = false;
                if (sg.getType() == 0) {
                    MolAtom[] atomArray = sg.getAtomArray();
                    for (MolAtom a : atomArray) {
                        // One shared atom is enough for the sgroup to count for the selection.
                        if (selectionMol.contains(a)) {
                            met = true;
                            break;
                        }
                    }
                    if (met) {
                        sgroupArguments.add(sg);
                        met = false;
                    }
                }
            }
        }
        // An empty result leaves any earlier entry for this selection in place.
        if (!sgroupArguments.isEmpty()) {
            selectionSgroups.put(selectionMol, sgroupArguments);
        }
    }

    /**
     * Clusters every atom into group, which are connected of each other. The
     * atom lists represent molecule components in the original molecule.
     *
     * @param atoms atoms of the molecule
     *
     * @return list containing atom lists of molecule components
     */
    private List collectConnectedComponents(List atoms) {
        List component = null;
        List collectedAtoms = new ArrayList();
        List resultList = new ArrayList();
        if (atoms != null && !atoms.isEmpty()) {
            // Walking backwards makes the last unvisited atom the seed of each component;
            // collectedAtoms keeps every atom in one component only.
            for (int i = atoms.size() - 1; i >= 0; i--) {
                MolAtom a = (MolAtom) atoms.get(i);
                if (!listContainsAtom(collectedAtoms, a)) {
                    component = new ArrayList();
                    collectConnectedAtoms(a, component, collectedAtoms);
                    resultList.add(component);
                }
            }
        }
        return resultList;
    }

    /**
     * Builds list of new entities in case when all sgroups associated with
     * the component argument are special.
     *
     * @param component list containing atoms of the component
     * @param sgroups list containing sgroups of the structure related to the component
     *
     * @return list containing the new structure entities
     */
    private List buildSimpleSegment(List component, List sgroups) {
        List resultList = new ArrayList();
        // With two or more sgroups the component stays flat: its atoms, then its bonds, then its
        // sgroups.
        if (sgroups.size() >= 2) {
            List bonds = getBondsOfAtoms(component);
            resultList.addAll(component);
            resultList.addAll(bonds);
            resultList.addAll(sgroups);
        } else {
            // Callers pass at least one sgroup; an empty list would fail here at get(0).
            MolAtom[] atomArray = ((Sgroup) sgroups.get(0)).getAtomArray();
            List sAtomsList = Arrays.asList(atomArray);
            // A single sgroup covering the whole component gets its atoms and bonds wrapped in one
            // Segment; the sgroup itself still follows it in the result.
            if (containsAllAtoms(component, sAtomsList)) {
                List bonds = getBondsOfAtoms(sAtomsList);
                Segment sSegment = new Segment();
                sSegment.getObjects().addAll(sAtomsList);
                sSegment.getObjects().addAll(bonds);
                resultList.add(sSegment);
            } else {
                List bonds = getBondsOfAtoms(component);
                resultList.addAll(component);
                resultList.addAll(bonds);
            }
            resultList.addAll(sgroups);
        }
        return resultList;
    }

    /**
     * Examines the sgroups list to characterize its members.
     * If all sgroups are marked special, ALL_SPECIAL flag is returned.
     * If none of sgroups marked special than NONE_SPECIAL flag is returned.
     * In case when special and non special sgroups are mixed
     * than MIXED flag is returned.
     * @param sgroups
     * @return
     */
    private int classifySgroups(List sgroups) {
        int nSpecial = 0;
        int nNonSpecial = 0;
        // When both counters are zero, as for an empty list, the result is ALL_SPECIAL.
        int result = ALL_SPECIAL;
        for (int m = 0; m < sgroups.size(); m++) {
            Sgroup sg = (Sgroup) sgroups.get(m);
            // Every sgroup must have a flag here, because unboxing a missing entry throws
            // NullPointerException.
            boolean isSpecial = (Boolean) specialSgroupFlags.get(sg);
            if (isSpecial) {
                nSpecial++;
            } else {
                nNonSpecial++;
            }
        }
        if (nSpecial > 0 && nNonSpecial > 0) {
            result = MIXED;
        } else if (nNonSpecial > 0) {
            result = NONE_SPECIAL;
        } else {
            result = ALL_SPECIAL;
        }
        return result;
    }

    /**
     * Rebuilds structure for the actual component depending on the provided sgroup classification
     * flag.
     * @param component
     * @param sgroups
     * @param objects
     * @return
     */
    private List rebuildByKind(List component, List sgroups, List objects) {
        int flag = classifySgroups(sgroups);
        List result = new ArrayList();
        switch (flag) {
            case ALL_SPECIAL:
                result = buildSimpleSegment(component, sgroups);
                break;
            case NONE_SPECIAL:
            case MIXED:
                // findCrossingBonds runs first because it fills bondToSgroups, which
                // buildSuperatomSgroups reads for each crossing bond. Mixed and non-special lists
                // share this path, and any special sgroups there are preserved.
                result = buildSuperatomSgroups(component, sgroups, objects,
                        findCrossingBonds(component, sgroups));
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns unique bonds of atoms argument.
     * @param atoms
     * @return
     */
    private List getBondsOfAtoms(List atoms) {
        // Includes bonds leading out of the list, each only once.
        List bonds = new ArrayList();
        for (Object obj : atoms) {
            MolAtom atom = (MolAtom) obj;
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
     * Query method, which examines whether or not a component contains a whole
     * set of atoms which bind to a sgroup.
     * @param component
     * @param sgroup
     * @return
     */
    private boolean containsAllAtoms(List component, List sgroup) {
        // Counts sgroup atoms found in the component and compares the count with the component
        // size. True means the sgroup covers every component atom, for example a 3-atom component
        // inside a 5-atom sgroup. No shared atom gives false.
        boolean b = false;
        int sharedAtoms = 0;
        for (Object obj : sgroup) {
            MolAtom atom = (MolAtom) obj;
            if (component.contains(atom)) {
                sharedAtoms++;
            }
        }
        if (sharedAtoms != 0 && sharedAtoms == component.size()) {
            b = true;
        }
        return b;
    }

    /**
     * Replaces enclosed structure of sgroups with super atom. Special sgroups
     * are not replaced, they are added to the end of result list.
     * @param component
     * @param sgroups
     * @param objects
     * @param crossingBonds
     * @return
     */
    private List buildSuperatomSgroups(List component, List sgroups, List objects, List crossingBonds) {

        // Result order: kept atoms, bonds with superatom clones, new superatoms, preserved special
        // sgroups.
        List result = new ArrayList();
        List components = new ArrayList();
        List bonds = new ArrayList();
        List superAtoms = new ArrayList();
        List atomsGroupedBySSgroup = new ArrayList();
        Map realAndSuperMap = new HashMap();
        List preservedSgroups = new ArrayList();

        // atoms of non-special sgroups are replaced by superatoms
        for (Sgroup sgroup : (List<Sgroup>) sgroups) {
            if (!isSpecialSgroup(sgroup)) {
                // Atoms of non-special sgroups leave the result, and their superatom stands for
                // them.
                atomsGroupedBySSgroup.addAll(Arrays.asList(sgroup.getAtomArray()));
            }
        }

        // sgroups not yet handled by the crossing bonds
        List remainedSgroups = new ArrayList();

        //Collect atoms, which are not member of any non-special sgroups in
        //one component
        for (int m = 0; m < sgroups.size(); m++) {
            Sgroup sg = (Sgroup) sgroups.get(m);
            boolean isSpecial = isSpecialSgroup(sg);
            //if sgroup is not special, create its superatom in the superAtoms list
            if (!isSpecial) {
                // Non-special sgroups must be SuperatomSgroup instances and have a coordinate
                // entry, or the cast or the point lookup fails.
                SuperatomSgroup ssSg = (SuperatomSgroup) sg;
                SgroupAtom superAtom = ssSg.getSuperAtom();
                DPoint3 point = (DPoint3) sgroupCoordinates.get(sg);
                MolAtom ma = new MolAtom(point.x, point.y);
                ma.setAtno(272);
                ma.setAliasstr(superAtom.getSymbol());
                superAtoms.add(ma);
                //maps the sgroup to its new superatom
                realAndSuperMap.put(sg, ma);
            }

            //every atom which
            //1. is not member of any non-special sgroups
            //2. is not added already
            //is collected with its bonds
            for (int k = 0; k < component.size(); k++) {
                MolAtom atom = (MolAtom) component.get(k);
                // The contains check keeps each atom once, although the pass repeats for every
                // sgroup. All bonds of kept atoms are taken, including those leading into sgroups,
                // which are later swapped for clones.
                if (!atomsGroupedBySSgroup.contains(atom) && !components.contains(atom)) {
                    components.add(atom);
                    addBondsOfAtom(atom, bonds);
                }
            }
            // Sgroups on a crossing bond are removed again below; the rest are handled after
            // linkSuperatomBonds.
            remainedSgroups.add(sg);
        }

        int crossCount = crossingBonds.size();
        int j = 0;
        //associates the original crossing bonds with the new bonds
        //connecting the superatoms
        MolBond firstCross = null;
        MolBond neighCross = null;
        Map crossingMap = new HashMap();
        for (j = 0; j < crossingBonds.size(); j++) {
            MolBond bond = (MolBond) crossingBonds.get(j);
            // Only the first two registered sgroups of the bond are used. Both are non-special, so
            // both have superatoms.
            List sgrs = (List) bondToSgroups.get(bond);
            Sgroup sg1 = (Sgroup) sgrs.get(0);
            Sgroup sg2 = (Sgroup) sgrs.get(1);
            remainedSgroups.remove(sg1);
            remainedSgroups.remove(sg2);

            // The crossing bond is copied between the two superatoms.
            MolBond cloneBond = bond.cloneBond(
                    (MolAtom) realAndSuperMap.get(sg1),
                    (MolAtom) realAndSuperMap.get(sg2));

            bonds.add(cloneBond);
            crossingMap.put(bond, cloneBond);

            // True only for the last crossing bond. Before that, the inner loop stops after the
            // first sgroup of the pair, so only the last bond records a superatom entry for its
            // second sgroup.
            boolean lastIteration = (false || (j + 1) == crossCount) ? true : false;

            for (int i = 0; i < sgrs.size(); i++) {
                Sgroup sgr = (Sgroup) sgrs.get(i);
                MolAtom sgrAtom = (MolAtom) realAndSuperMap.get(sgr);
                MolBond clonedBond = null;
                List sgrAtoms = Arrays.asList(sgr.getAtomArray());

                List sAcrossBonds = new ArrayList();
                List acrossBonds = new ArrayList();

                // bonds.set swaps each boundary bond for its clone in place, so later passes see
                // the superatom as one end.
                if (bonds.size() > 0) {
                    for (int i2 = 0; i2 < bonds.size(); i2++) {
                        MolBond b = (MolBond) bonds.get(i2);
                        MolAtom a1 = b.getAtom1();
                        MolAtom a2 = b.getAtom2();
                        //if one of the atoms is in the sgroup
                        //and the other one is not, than clone the original bond
                        if (sgrAtoms.contains(a1) && !sgrAtoms.contains(a2)) {
                            clonedBond = b.cloneBond(a2, sgrAtom);
                            sAcrossBonds.add(clonedBond);
                            bonds.set(i2, clonedBond);
                            acrossBonds.add(b);
                        } else if (sgrAtoms.contains(a2) && !sgrAtoms.contains(a1)) {
                            clonedBond = b.cloneBond(a1, sgrAtom);
                            sAcrossBonds.add(clonedBond);
                            bonds.set(i2, clonedBond);
                            acrossBonds.add(b);
                        } else {
                            // A bond fully inside or outside the sgroup pulls in the previous
                            // crossing bond and its clone, and the current ones, each held once
                            // per list.
                            if (firstCross != null && neighCross != null) {
                                //the previous crossing bond and its clone are also collected
                                if (acrossBonds.isEmpty() || !acrossBonds.contains(firstCross)) {
                                    acrossBonds.add(firstCross);
                                }
                                if (sAcrossBonds.isEmpty() || !sAcrossBonds.contains(neighCross)) {
                                    sAcrossBonds.add(neighCross);
                                }
                            }

                            if (acrossBonds.isEmpty() || !acrossBonds.contains(bond)) {
                                acrossBonds.add(bond);
                            }
                            if (sAcrossBonds.isEmpty() || !sAcrossBonds.contains(cloneBond)) {
                                sAcrossBonds.add(cloneBond);
                            }
                        }
                    }
                }
                // Without collected bonds, the superatom gets the whole object list wrapped by
                // wrapInSegments.
                if (acrossBonds != null && acrossBonds.size() > 0) {
                    List segmentObjects = buildSgroupSegment(sgr, sgrAtoms,
                            acrossBonds);
                    superAtomMap.put(sgrAtom, segmentObjects);
                } else {
                    superAtomMap.put(sgrAtom, wrapInSegments(objects));
                }
                if (!lastIteration) {
                    break;
                }
            }
            // Carried into the next crossing bond's lists.
            firstCross = bond;
            neighCross = cloneBond;
        }
        // Must run before the remained-sgroup pass, which may overwrite entries of
        // superatomAndAcrossBondMap for the same superatoms.
        linkSuperatomBonds(realAndSuperMap, crossingMap);
        //next step is to collect every bond which were not collected yet
        Map abbreviationMap = new HashMap();
        if (!remainedSgroups.isEmpty()) {
            for (int i = 0; i < remainedSgroups.size(); i++) {
                Sgroup sgr = (Sgroup) remainedSgroups.get(i);
                // Special sgroups are kept whole, and only their boundary bonds are recorded
                // below.
                boolean isSpecial = (Boolean) specialSgroupFlags.get(sgr);
                //special sgroups are preserved in the structure
                if (isSpecial) {
                    preservedSgroups.add(sgr);
                    continue;
                }
                //collect the bonds and reference them to superatoms
                MolAtom superAtom = (MolAtom) realAndSuperMap.get(sgr);
                List subloopBonds = new ArrayList();

                List sAtoms = Arrays.asList(sgr.getAtomArray());
                List sbonds = new ArrayList();
                if (!bonds.isEmpty()) {
                    for (j = 0; j < bonds.size(); j++) {
                        MolBond b = (MolBond) bonds.get(j);
                        MolAtom a1 = b.getAtom1();
                        MolAtom a2 = b.getAtom2();
                        //if one of the atoms is in the sgroup
                        //and the other one is not, than clone the original bond
                        if (sAtoms.contains(a1) && !sAtoms.contains(a2)) {
                            MolBond clonedBond = b.cloneBond(a2, superAtom);
                            subloopBonds.add(clonedBond);
                            bonds.set(j, clonedBond);
                            sbonds.add(b);
                            // Original boundary bond to its clone, read back later for preserved
                            // special sgroups.
                            abbreviationMap.put(b, clonedBond);
                        } else if (sAtoms.contains(a2) && !sAtoms.contains(a1)) {
                            MolBond clonedBond = b.cloneBond(superAtom, a1);
                            subloopBonds.add(clonedBond);
                            bonds.set(j, clonedBond);
                            sbonds.add(b);
                            abbreviationMap.put(b, clonedBond);
                        }
                    }
                }
                if (sbonds != null && sbonds.size() > 0) {
                    List segmentObjects = buildSgroupSegment(sgr, sAtoms, sbonds);
                    superAtomMap.put(superAtom, segmentObjects);
                } else {
                    // A sgroup with no boundary bond gets the whole object list, and its possibly
                    // empty clone list as its across bonds.
                    superAtomMap.put(superAtom, wrapInSegments(objects));
                    superatomAndAcrossBondMap.put(superAtom,
                            subloopBonds);
                }

            }

        }
        /*
         * Finally let's finish rebuilding structure.
         * First adding not grouped atoms and bonds.
         */
        for (int i = components.size() - 1; i >= 0; i--) {
            MolAtom a = (MolAtom) components.get(i);
            DPoint3 point = (DPoint3) sgroupCoordinates.get(a);
            a.setXYZ(point.x, point.y, point.z);
            result.add(a);
        }
        result.addAll(bonds);

        List abbrActualBonds = new ArrayList();
        if (!preservedSgroups.isEmpty()) {
            // Only boundary bonds of preserved special sgroups that were cloned in this call get
            // an abbreviation entry.
            abbrActualBonds = getBoundaryBonds(preservedSgroups);
            for (Object obj : abbrActualBonds) {
                MolBond bond = (MolBond) obj;
                if (abbreviationMap.containsKey(bond)) {
                    MolBond newBond = (MolBond) abbreviationMap.get(bond);
                    abbreviationBonds.put(bond, newBond);
                }
            }
        }

        result.addAll(superAtoms);

        if (!preservedSgroups.isEmpty()) {
            for (Object obj : preservedSgroups) {
                result.add((Sgroup) obj);
            }
        }



        return result;
    }

    /**
     * Keys of atomAndSgroupMap are sgroups and values are their superatoms. For each sgroup, this
     * collects the clones of all registered crossing bonds naming it and stores them under its
     * superatom.
     */
    private void linkSuperatomBonds(Map atomAndSgroupMap, Map crossingBondMap) {
        Set sgroups = atomAndSgroupMap.keySet();
        for (Iterator it = sgroups.iterator(); it.hasNext();) {
            Sgroup elem = (Sgroup) it.next();
            List bonds = new ArrayList();
            Set cBonds = bondToSgroups.keySet();
            for (MolBond b : (Set<MolBond>) cBonds) {
                List sgs = (List) bondToSgroups.get(b);
                if (sgs.contains(elem)) {
                    bonds.add(crossingBondMap.get(b));
                }
            }
            superatomAndAcrossBondMap.put(atomAndSgroupMap.get(elem), bonds);

        }
    }

    /**
     * Bonds with exactly one atom in a sgroup, each listed once across all sgroups.
     */
    private List getBoundaryBonds(List sgroups) {
        List resultBonds = new ArrayList();
        if (!sgroups.isEmpty()) {
            for (int i = 0; i < sgroups.size(); i++) {
                Sgroup sg = (Sgroup) sgroups.get(i);
                List sgatoms = Arrays.asList(sg.getAtomArray());
                for (MolAtom atom : (List<MolAtom>) sgatoms) {
                    int bondCount = atom.getBondCount();
                    for (int j = 0; j < bondCount; j++) {
                        MolBond bond = atom.getBond(j);
                        MolAtom neigh = bond.getOtherAtom(atom);
                        if (!sgatoms.contains(neigh)) {
                            if (!resultBonds.contains(bond)) {
                                resultBonds.add(bond);

                            }
                        }
                    }
                }
            }
        }
        return resultBonds;
    }

    /**
     * Groups objects into segments (molecular objects in one segment).
     *
     * @param objective list containing objects
     * @return list of objects and segments
     */
    private List wrapInSegments(List objective) {
        // Atoms and bonds go into one new Segment placed first; all other objects follow one by
        // one, unwrapped.
        List resultList = new ArrayList();
        Segment mol = new Segment();
        Segment sgrSegment = new Segment();

        for (Object obj : objective) {
            if (obj instanceof MolAtom || obj instanceof MolBond) {
                mol.getObjects().add(obj);
            } else {
                sgrSegment.getObjects().add(obj);
            }
        }
        resultList.add(mol);
        resultList.addAll(sgrSegment.getObjects());
        return resultList;
    }

    /**
     * Queries the special attribute of a sgroup.
     * @param sg
     * @return
     */
    private boolean isSpecialSgroup(Sgroup sg) {
        // A sgroup without a flag counts as non-special.
        boolean result = false;
        if ((specialSgroupFlags.get(sg)) != null) {
            result = (Boolean) specialSgroupFlags.get(sg);
        }
        return result;
    }


    /**
     * Finds the crossing bonds of the component: bonds whose atoms belong to at
     * least two non-special sgroups. The found bonds are registered in the
     * bond to sgroups map.
     *
     * @param component     list containing the component's atoms
     * @param sgroups list containing sgroups of the structure related to the component
     * @return list of crossing bonds
     */
    private List findCrossingBonds(List component, List sgroups) {
        List result = new ArrayList(); //finally this list will contains the crossingBonds
        List visitedBonds = new ArrayList(); //a helper list
        List crossingBonds = new ArrayList(); //first all the crossing bond must be collected without any restriction

        for (int i = 0; i < component.size(); i++) {
            MolAtom ma = (MolAtom) component.get(i);
            int bondCount = ma.getBondCount();
            for (int j = 0; j < bondCount; j++) {
                MolBond bond = ma.getBond(j);
                if (!visitedBonds.contains(bond)) {
                    // Every bond touching two non-special sgroups is registered, even when it is
                    // already in the list.
                    if (registerCrossingBond(bond, sgroups) &&
                            !crossingBonds.contains(bond)) {
                        crossingBonds.add(bond);
                    }
                }
            }
        }
        int originalSize = sgroups.size();
        // sgroups must be non-empty, because a capacity of -1 makes the ArrayList constructor
        // throw.
        result = new ArrayList(originalSize - 1);
        if (!crossingBonds.isEmpty()) {
            // Every registered bond touches a listed sgroup, so this pass keeps them all and
            // orders them by sgroup, with bonds of the first sgroup first.
            for (int i = 0; i < originalSize; i++) {
                Sgroup sgroup = (Sgroup) sgroups.get(i);
                List sgroupBonds = getBondsOfSgroup(sgroup);
                for (MolBond bond : (List<MolBond>) crossingBonds) {
                    if (sgroupBonds.contains(bond)) {
                        if (!result.contains(bond)) {
                            result.add(bond);
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Unique bonds of the sgroup atoms, including bonds leaving the sgroup.
     */
    private List getBondsOfSgroup(Sgroup sgroup) {
        List bonds = new ArrayList();
        for (MolAtom atom : sgroup.getAtomArray()) {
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
     * Example: a bond from an atom of A to an atom of B, both non-special and neither with a
     * listed parent or child, counts 2 and is registered with [A, B]. A bond inside A alone counts
     * 1. A later registration of the same bond replaces its list.
     */
    private boolean registerCrossingBond(MolBond key, List sgroups) {
        boolean result = false;
        //a cross bond is registered to the bond to group map only if its atoms are member of
        //at least two non-special sgroups
        MolBond a1 = key;
        MolAtom atom1 = a1.getAtom1();
        MolAtom atom2 = a1.getAtom2();
        int sgCount = 0;
        List sgs = new ArrayList();

        for (int x = 0; x < sgroups.size(); x++) {
            Sgroup sg1 = (Sgroup) sgroups.get(x);
            List atoms1 = Arrays.asList(sg1.getAtomArray());
            // sgroups whose parent or child is also in the list are skipped
            if (!touchesSgroups(sg1, sgroups) &&
                    (atoms1.contains(atom1) ||
                            atoms1.contains(atom2))) {
                if (!isSpecialSgroup(sg1)) {
                    sgCount++;
                    sgs.add(sg1);
                }

            }
        }
        result = sgCount >= 2;
        if (result) {
            bondToSgroups.put(key, sgs);
        }
        return result;
    }

    /**
     * True when any child, or the parent, of the sgroup is in the list; a null parent matches only
     * a null entry.
     */
    private boolean touchesSgroups(Sgroup sgroup, List sgroups) {
        boolean committed = false;
        Sgroup parent = sgroup.getParentSgroup();
        int nChilren = sgroup.getChildSgroupCount();
        for (int j = 0; j < nChilren; j++) {
            Sgroup child = sgroup.getChildSgroup(j);
            if (sgroups.contains(child)) {
                committed = true;
                break;
            }
        }
        return committed || sgroups.contains(parent);
    }

    /**
     * Creates a segment containing
     * sgroup atoms boundary bonds and atoms which are not enclosed the segment
     * but related with the boundary bonds
     *
     * @param sgr sgroup
     * @param sAtoms list containing sgroup atoms
     * @param acrossBonds list containing sgroup related proper bonds
     *
     * @return the list containing the given sgroup and the list of boundary bonds
     */
    private List buildSgroupSegment(Sgroup sgr, List sAtoms, List acrossBonds) {
        // An empty acrossBonds gives an empty list.
        List resultList = new ArrayList();

        if (!acrossBonds.isEmpty()) {
            List groupAtoms = new ArrayList();
            List allRelatedBonds = new ArrayList();
            MolAtom a = null;
            //Collect the atoms and bonds of sAtoms
            for (int i = 0; i < sAtoms.size(); i++) {
                a = (MolAtom) sAtoms.get(i);
                groupAtoms.add(a);

                int sb = a.getBondCount();
                for (int j = 0; j < sb; j++) {
                    MolBond mb = a.getBond(j);
                    if (!allRelatedBonds.contains(mb)) {
                        allRelatedBonds.add(mb);
                    }
                }
            }
            // maps and lists of the neighbor atoms outside of the sgroup
            Map neighAtomToBond = new HashMap();
            Map neighAtomToAtom = new HashMap();
            List bondaries = new ArrayList();
            for (int j = 0; j < acrossBonds.size(); j++) {
                MolBond bond = (MolBond) acrossBonds.get(j);
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();

                // Only a bond with exactly one end in the group yields an outside neighbour, yet
                // every listed bond is dropped from the internal bond list.
                if (!groupAtoms.contains(atom1) && groupAtoms.contains(atom2)) {
                    neighAtomToBond.put(atom1, bond);
                    bondaries.add(atom1);
                    neighAtomToAtom.put(atom1, atom2);
                }

                if (!groupAtoms.contains(atom2) && groupAtoms.contains(atom1)) {
                    neighAtomToBond.put(atom2, bond);
                    bondaries.add(atom2);
                    neighAtomToAtom.put(atom2, atom1);
                }
                //remove the boundary bond
                allRelatedBonds.remove(bond);
            }
            /*
           * First step: bonds not crossing the sgroup boundary are added.
           * Second step: the boundary atoms situated outside of the sgroup
           * and their boundary bonds.
           * Third step: at the last the sgroup's atoms and then itself are included
           * in the segment.
           */
            resultList.addAll(allRelatedBonds);
            if (!neighAtomToBond.isEmpty()) {
                for (MolAtom abrA : (List<MolAtom>) bondaries) {
                    resultList.add(abrA);
                    MolBond abbrB = (MolBond) neighAtomToBond.get(abrA);
                    resultList.add(abbrB);
                    // A boundary bond kept in the segment stands for itself.
                    abbreviationBonds.put(abbrB, abbrB);
                }
            }
            for (int k = 0; k < groupAtoms.size(); k++) {
                resultList.add(groupAtoms.get(k));
            }
            resultList.add(sgr);
        }

        return resultList;

    }

    private void addBondsOfAtom(MolAtom atom, List bonds) {
        int size = atom.getBondCount();
        for (int i = 0; i < size; i++) {
            MolBond b = atom.getBond(i);
            if (!bonds.contains(b)) {
                bonds.add(b);
            }
        }
    }

    private boolean listContainsAtom(List collectedAtoms, MolAtom atom) {
        if (collectedAtoms == null || collectedAtoms.size() == 0) {
            return false;
        }
        return collectedAtoms.contains(atom);
    }

    // auxiliary method for activities of searching components

    private List collectConnectedAtoms(MolAtom a, List list, List collected) {
        // Depth-first walk whose recursion depth grows with the length of the bond path. An atom
        // already in collected is not added again, so it belongs to the first component that
        // reaches it. Returns the list passed in.
        if (a == null) {
            return list;
        }
        if (list.contains(a)) {
            return list;
        }

        if (!collected.contains(a)) {
            list.add(a);
            collected.add(a);

            int count = a.getBondCount();
            for (int i = 0; i < count; i++) {
                MolBond b1 = a.getBond(i);
                MolAtom neighbor = b1.getOtherAtom(a);
                collectConnectedAtoms(neighbor, list, collected);
            }
        }
        return list;
    }

    /**
     * Collects objects representing superatom Sgroups.
     *
     * @param objects objects defining a molecule
     * @param components the components of the molecule
     *
     * @return the sgroups in list
     */
    private List findTopSgroups(List objects, List components) {
        // Keeps the type 0 sgroups of this segment that cover all atoms of some component.
        List topSgroups = new ArrayList();
        for (Object obj : objects) {
            if (!(obj instanceof Sgroup)) {
                continue;
            }
            Sgroup sg = (Sgroup) obj;
            if (sg.getType() == 0) {
                if (coversAnyAtomSet(sg, components)) {
                    topSgroups.add(sg);
                }
            }
        }
        return topSgroups;
    }

    /**
     * Queries the atom-set coverage of the Sgroup object.
     *
     * @param sgroup the superatom Sgroup to investigate
     * @param sets atom collections to investigate
     *
     * @return true if the Sgroup atoms are supersetting of any atom sets otherwise false
     */
    private boolean coversAnyAtomSet(Sgroup sgroup, List sets) {
        boolean b = false;

        MolAtom[] atomArray = sgroup.getAtomArray();
        for (Object atoms : sets) {
            int sharedAtoms = 0;
            for (MolAtom atom : atomArray) {
                if (((List) atoms).contains(atom)) {
                    sharedAtoms++;
                }
            }
            // A count equal to the set size means every atom of the set is in the sgroup, for
            // example a 4-atom sgroup over a set of 3 of those atoms. An empty set never matches.
            if (sharedAtoms != 0 && sharedAtoms == ((List) atoms).size()) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Moves Sgroups into the child segments of a Segment object.
     *
     * @param staticGroup the segment to move the Sgroups
     * @param sgroups the sgroups to move
     */
    private void moveSgroupsIntoSegments(Segment staticGroup, List sgroups) {
        // Each child segment is checked against all the given sgroups.
        for (Object obj : new ArrayList(staticGroup.getObjects())) {
            if (!(obj instanceof Segment)) {
                continue;
            }
            Segment sm = (Segment) obj;
            moveSgroupsIntoSegment(staticGroup, sm, sgroups);
        }
    }

    /**
     * Rebuilds segments depending on the status of the superatom Sgroups.
     *
     * @param parent parent segment
     * @param child sgroup parent segment
     * @param topSgroups superatom Sgroups to investigate
     */
    private void moveSgroupsIntoSegment(Segment parent,
                                        Segment child, List topSgroups) {

        List atomList = child.getMolAtoms();
        for (Object obj : topSgroups) {
            Sgroup sg = (Sgroup) obj;
            MolAtom[] atomArray = sg.getAtomArray();
            int sharedAtoms = 0;
            for (MolAtom atom : atomArray) {
                if (atomList.contains(atom)) {
                    sharedAtoms++;
                }
            }
            // A sgroup covering every atom of the child moves from parent to child; a child with
            // no atoms receives none.
            if (sharedAtoms != 0 && sharedAtoms == atomList.size()) {
                child.getObjects().add(sg);
                parent.getObjects().remove(sg);
            }
        }
    }

}
