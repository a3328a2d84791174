/*
 * Reads one molecule node of the SKC tree into a MoleculeBuilder. readMolecule first runs marking
 * passes over the node. It then reads plain atoms, abbreviation super atoms, bonds, multicenters
 * and nested molecule nodes, the nested ones recursively into the same builder. Last come Sgroups,
 * attached data, R-group attachment points and ligand orders, which need the earlier results.
 * Objects are identified by their child position in the node, and maps keyed that way pass from
 * step to step; the result maps each position to the atoms it produced.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SkcMoleculeParser<A, B> {

    private static final Logger LOGGER = Logger.getLogger(SkcMoleculeParser.class.getName());

    /**
     * The node whose children are the atoms, bonds and other objects of this molecule.
     */
    private final transient SkcTreeNode treeNode;

    private final transient MoleculeBuilder<A, B> moleculeBuilder;

    private final transient StructureBuilderFactory<A, B> builderFactory;

    public SkcMoleculeParser(SkcTreeNode treeNode, MoleculeBuilder<A, B> moleculeBuilder,
            StructureBuilderFactory<A, B> builderFactory) {
        this.treeNode = treeNode;
        this.moleculeBuilder = moleculeBuilder;
        this.builderFactory = builderFactory;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("SkcMoleculeParser created with object " + treeNode);
        }
    }

    private Map<Integer, Collection<A>> readMolecule(final SkcTreeNode treeNode,
            final MoleculeBuilder<A, B> moleculeBuilder)
            throws MolFormatException {
        LOGGER.fine("Molecule reading started.");
        // The mark passes annotate the tree before any read pass; the readers below then filter
        // children by properties such as 9000 and 9014.
        SkcParserUtil.markSimpleMultiCenters(treeNode);
        LOGGER.fine("Simple multicenters marked.");
        SkcParserUtil.markLinkNodes(treeNode);
        LOGGER.fine("Link nodes marked.");
        SkcParserUtil.markAttachedDataForSgroups(treeNode);
        LOGGER.fine("DataSgroups marked.");
        SkcParserUtil.markEnchancedStereo(treeNode);
        LOGGER.fine("Enhanced stereo marked on atoms.");
        SkcParserUtil.markLeavingGroups(treeNode);
        LOGGER.fine("Leaving groups marked.");
        // Atoms come before super atoms and bonds because bond endpoints are looked up in both
        // maps by child position.
        Map<Integer, A> atoms = readAtoms(treeNode, moleculeBuilder);
        LOGGER.fine("Atoms read.");
        Map<Integer, A> superAtoms = readSuperAtoms(treeNode, moleculeBuilder);
        LOGGER.fine("Abbreviations read.");
        Map<Integer, B> bonds = readBonds(treeNode, atoms, superAtoms, moleculeBuilder);
        LOGGER.fine("Bonds read.");
        readSimpleMultiCenters(treeNode, moleculeBuilder, atoms, superAtoms);
        // Nested type-12 and type-10 nodes are read recursively with the same builder, so their
        // atoms join this molecule.
        Map<Integer, Collection<A>> submolecules = readSubmolecules(treeNode, moleculeBuilder);
        LOGGER.fine("Submolecules read.");
        // Plain atoms need zero children and super atoms need at least one, so their child
        // positions never clash; merging lets the later passes treat abbreviations like atoms.
        atoms.putAll(superAtoms);
        readSgroups(treeNode, atoms, bonds, submolecules, moleculeBuilder);
        LOGGER.fine("Sgroups read.");
        readAttachedData(treeNode, atoms, moleculeBuilder);
        LOGGER.fine("DataSgroups read.");
        applyRgroupAttachments(treeNode, atoms);
        LOGGER.fine("R-group attachment points are parsed");
        setLigandOrders(treeNode, atoms);
        LOGGER.fine("R-atoms ligand order is arranged");
        // Atoms become single-element sets so they share one value type with the submolecule atom
        // sets.
        Map<Integer, Collection<A>> singleAtoms = wrapAsSets(atoms);
        LOGGER.fine("The atom coordinates have been transformed");
        singleAtoms.putAll(submolecules);
        LOGGER.fine("Molecule reading finished.");
        return singleAtoms;
    }

    private void applyRgroupAttachments(SkcTreeNode treeNode, Map<Integer, A> atoms) {
        List<A>[] attachmentPointPerRgroup = collectRgroupLists(treeNode, atoms);
        boolean isindexedRw = false;
        // maxIndex is the number of distinct R-group marks found; when it is 0 there are no marks
        // and nothing is added.
        int maxIndex = attachmentPointPerRgroup.length - 1;
        /* assumes that 0 is the position not being used */
        if (maxIndex > 0) {
            // A slot with zero atoms or with several atoms switches to consecutive numbering over
            // all atoms.
            for (int i = 1; i <= maxIndex; i++) {
                if (attachmentPointPerRgroup[i] == null ||
                        attachmentPointPerRgroup[i].size() != 1) {
                    isindexedRw = true;
                    break;
                }
            }
            if (isindexedRw) {
                // Numbers run slot by slot, then atom by atom: if slot 1 holds atoms a and b and
                // slot 2 holds c, they get 1, 2 and 3.
                int index = 1;
                for (int i = 1; i <= maxIndex; i++) {
                    for (int j = 0; j < attachmentPointPerRgroup[i].size(); j++) {

                        A atom = attachmentPointPerRgroup[i].get(j);
                        this.moleculeBuilder.addRgroupAttachmentPoint(atom, index, BondType.SINGLE);
                        index++;
                    }
                }
            } else {
                // Each slot has exactly one atom here, and it gets the slot number, not the raw
                // mark: marks 2 and 4 give slots 1 and 2, so the atoms get 1 and 2.
                for (int i = 1; i <= maxIndex; i++) {
                    A atom = attachmentPointPerRgroup[i].get(0);
                    this.moleculeBuilder.addRgroupAttachmentPoint(atom, i, BondType.SINGLE);
                }
            }
        }
    }

    private List<A>[] collectRgroupLists(SkcTreeNode treeNode, Map<Integer, A> atoms) {

        // A TreeSet, so slot numbers follow ascending mark values.
        final Set<Integer> rgroupIds = new TreeSet<>();
        for (int i = 0; i < treeNode.getChildCount(); i++) {
            SkcTreeNode child = treeNode.getChild(i);
            if (child.getType() == 33) {
                if (child.hasProperty(53)) {
                    byte[] values = child.getProperty(53);
                    int val = ConversionUtil.joinToInt(values);
                    // Value 3 counts as both 1 and 2; zero and negative values mean no mark.
                    if (val == 3) {
                        rgroupIds.add(1);
                        rgroupIds.add(2);
                    } else if (val > 0) {
                        rgroupIds.add(val);
                    }
                }
            }
        }
        /* empty positions carry no attachment points, so only the used ones get a slot */
        final Map<Integer, Integer> slots = new HashMap<>();
        for (Integer id : rgroupIds) {
            // Slots are numbered consecutively from 1: ids {2, 4} give 2→1 and 4→2, and the array
            // gets length 3.
            slots.put(id, slots.size() + 1);
        }
        ArrayList<A>[] attachmentPointPerRgroup = new ArrayList[slots.size() + 1];
        for (int i = 0; i < attachmentPointPerRgroup.length; i++) {
            attachmentPointPerRgroup[i] = new ArrayList<>();
        }
        int index = 0;
        // index counts every child, not just atoms, so it equals the child position used as key in
        // atoms.
        for (int i = 0; i < treeNode.getChildCount(); i++) {
            SkcTreeNode child = treeNode.getChild(i);
            if (child.getType() == 33) {
                if (child.hasProperty(53)) {
                    byte[] values = child.getProperty(53);
                    final int val = ConversionUtil.joinToInt(values);
                    if (val == 3) {
                        /* 3 means both R1 and R2 */
                        attachmentPointPerRgroup[slots.get(1)].add(atoms.get(index));
                        attachmentPointPerRgroup[slots.get(2)].add(atoms.get(index));
                    } else if (val > 0) {
                        attachmentPointPerRgroup[slots.get(val)].add(atoms.get(index));
                    }
                }
            }
            index++;
        }
        return attachmentPointPerRgroup;
    }

    private void setLigandOrders(SkcTreeNode treeNode, Map<Integer, A> atoms) {

        int index = 0;
        // Keys are sorted so the n-th type-33 child can be matched to the n-th smallest key.
        Set<Integer> indexSet = atoms.keySet();
        final List<Integer> indicies = new ArrayList<>(indexSet);
        Collections.sort(indicies);
        for (int i = 0; i < treeNode.getChildCount(); i++) {
            SkcTreeNode child = treeNode.getChild(i);
            if (child.getType() == 33) {
                if (child.hasProperty(23)) {
                    byte[] values = child.getProperty(23);
                    final byte[] bytes = new byte[]{values[0], values[1]};
                    // Only the first two bytes of property 23 are joined; when they equal 275 the
                    // atom gets a ligand order.
                    final int headerValue = ConversionUtil.joinToInt(bytes);
                    if (headerValue == 275) {
                        final A atom = atoms.get(indicies.get(index));
                        applyLigandOrder(child, atom, treeNode, atoms);
                    }
                }
                // Counts every type-33 child, whether or not it has property 23.
                index++;
            }
        }
    }

    private void applyLigandOrder(SkcTreeNode treeNode, A atom, SkcTreeNode treeNodeBonds,
            Map<Integer, A> atoms) {

        byte[] values = treeNode.getProperty(60);
        // Property 60 is used only when its first byte is 2; bytes 1-2 and 3-4 then hold two bond
        // child positions.
        if (values != null && values[0] == 2) {
            final int firstIndex = ConversionUtil.joinToInt(new byte[]{values[1], values[2]});
            final int secondIndex = ConversionUtil.joinToInt(new byte[]{values[3], values[4]});
            final A firstAtom = findOppositeAtom(firstIndex, atom, treeNodeBonds, atoms);
            final A secondAtom = findOppositeAtom(secondIndex, atom, treeNodeBonds, atoms);
            // Property 258 swaps the two ligands: with it, the second bond's neighbour becomes
            // ligand 1.
            if (treeNode.hasProperty(258)) {
                this.moleculeBuilder.setLigandOrder(atom, 1, secondAtom);
                this.moleculeBuilder.setLigandOrder(atom, 2, firstAtom);
            } else {
                this.moleculeBuilder.setLigandOrder(atom, 1, firstAtom);
                this.moleculeBuilder.setLigandOrder(atom, 2, secondAtom);
            }
        }
    }

    private A findOppositeAtom(int firstIndex, A atom, SkcTreeNode treeNodeBonds,
            Map<Integer, A> atoms) {
        int i = 0;
        // Only the child at position firstIndex is examined. If that child is not a type-32 bond,
        // or the position is past the end, the loop finishes and the exception below is thrown.
        for (SkcTreeNode child : treeNodeBonds.getChildren()) {
            if (firstIndex == i && child.getType() == 32) {
                byte[] bondProps = child.getProperty(39);
                // Property 39 holds the start atom position in bytes 0-1 and the end in bytes 2-3;
                // whichever end is not atom is returned.
                int start =
                        ConversionUtil.joinToInt(bondProps, 0, 2);
                int end = ConversionUtil.joinToInt(bondProps, 2,
                        4);
                return (atoms.get(start).equals(atom)) ? atoms.get(end) : atoms.get(start);
            }
            i++;
        }
        throw new IllegalStateException("The sketch file is inconsistent");
    }

    private void readSimpleMultiCenters(final SkcTreeNode treeNode,
            final MoleculeBuilder<A, B> builder, final Map<Integer, A> atoms,
            final Map<Integer, A> atomAbbreviations) {
        List<SkcTreeNode> children = treeNode.getChildren();
        int i = 0;
        // One multicenter parser is created per child of the node, each given the whole node and
        // the child position i.
        for (int index = 0; index < children.size(); index++) {
            final SkcSimpleMultiCenterParser<A, B> parser =
                    new SkcSimpleMultiCenterParser<>(treeNode, builder, i, atoms,
                            atomAbbreviations);
            parser.parse();
            i++;
        }
    }


    private void readAttachedData(SkcTreeNode treeNode, Map<Integer, A> atoms,
            MoleculeBuilder<A, B> molBuilder) {
        List<SkcTreeNode> children = treeNode.getChildren();
        for (int i = 0; i < children.size(); i++) {
            final SkcTreeNode child = children.get(i);
            // Type-35 children carry attached data; those with property 9007 are left out.
            if (child.getType() == 35 &&
                    !child.hasProperty(9007)) {
                final SkcAttachedDataParser<A, B> dataParser =
                        new SkcAttachedDataParser<>(molBuilder, atoms, child);
                dataParser.parse();
            }
        }
    }

    private Map<Integer, Collection<A>> wrapAsSets(Map<Integer, A> atoms) {
        Map<Integer, Collection<A>> retVal = new HashMap<>();
        for (Map.Entry<Integer, A> entry : atoms.entrySet()) {
            final Collection<A> singletonSet = new HashSet<>();
            singletonSet.add(entry.getValue());
            retVal.put(entry.getKey(), singletonSet);
        }
        return retVal;
    }

    private Map<Integer, A> readSuperAtoms(SkcTreeNode treeNode, MoleculeBuilder<A, B> builder)
            throws MolFormatException {
        List<SkcTreeNode> children = treeNode.getChildren();
        Map<Integer, A> ret = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            final SkcTreeNode child = children.get(i);
            /*
             * Only atom objects with child objects are superatoms; marked objects are skipped.
             */
            if (!child.hasProperty(9000)
                    && child.getType() == 33
                    && child.getChildCount() != 0
                    && !child.hasProperty(9014)) {
                final SkcSuperAtomParser<A, B> parser =
                        new SkcSuperAtomParser<>(child, builder, this.builderFactory, i);
                final A ab = parser.parse();
                // A null result stores no key for this child.
                if (ab != null) {
                    ret.put(i, ab);
                }
                LOGGER.finer(i + "th abbreviation parsed.");
            }
        }
        return ret;
    }

    private void readSgroups(SkcTreeNode treeNode, Map<Integer, A> atoms,
            Map<Integer, B> bonds, Map<Integer, Collection<A>> submolecules,
            MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = treeNode.getChildren();
        for (int i = 0; i < children.size(); i++) {
            final SkcTreeNode child = children.get(i);
            // Type-34 children are Sgroups; those with property 61 or 9014 are skipped, and
            // property 54 must give a valid Sgroup type.
            if (child.getType() == 34 &&
                    !child.hasProperty(61) &&
                    !child.hasProperty(9014)) {
                final byte[] bytes = child.getProperty(54);
                final int sgroupTypeIndex = ConversionUtil.joinToInt(bytes);
                if (Constants.SgroupTypes.isValidSgroupType(sgroupTypeIndex)) {
                    final SkcSgroupParser<A, B> parser =
                            new SkcSgroupParser<>(child, builder, atoms, bonds, submolecules);
                    parser.parse();
                }
            }
        }
    }

    private Map<Integer, Collection<A>> readSubmolecules(SkcTreeNode treeNode,
            MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = treeNode.getChildren();
        Map<Integer, Collection<A>> ret = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            final SkcTreeNode child = children.get(i);
            if (child.getType() == 12 ||
                    child.getType() == 10) {
                // The recursive call reuses the same builder. The child's atoms, including those
                // of its own nested molecules, are collected into one set keyed by the child's
                // position.
                Map<Integer, Collection<A>> buffer = readMolecule(child, builder);
                Set<A> atoms = new HashSet<>();
                for (Map.Entry<Integer, Collection<A>> entry : buffer.entrySet()) {
                    atoms.addAll(entry.getValue());
                }
                ret.put(i, atoms);
            }
        }
        return ret;
    }

    private Map<Integer, B> readBonds(SkcTreeNode treeNode, Map<Integer, A> atoms,
            Map<Integer, A> superatoms, MoleculeBuilder<A, B> molBuilder) {
        List<SkcTreeNode> children = treeNode.getChildren();
        Map<Integer, B> bonds = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            final SkcTreeNode child = children.get(i);
            if (child.getType() == 32) {
                if (!child.hasProperty(9000)) {
                    final SkcBondParser<A, B> bondParser = new SkcBondParser<>(child, molBuilder,
                            atoms,
                            superatoms);
                    B bond;
                    try {
                        // A bond that fails to parse is logged and skipped, so it has no entry in
                        // the returned map and the rest of the molecule is still read.
                        bond = bondParser.parse();
                        bonds.put(i, bond);
                    } catch (Exception e) {
                        LOGGER.throwing("SkcMoleculeParser", "readBonds", e);
                    }
                    LOGGER.finer(i + "th bond parsed.");
                }
            }
        }
        return bonds;
    }

    private Map<Integer, A> readAtoms(SkcTreeNode treeNode, MoleculeBuilder<A, B> molBuilder) {
        List<SkcTreeNode> children = treeNode.getChildren();
        Map<Integer, A> atoms = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            final SkcTreeNode child = children.get(i);
            if (child.getType() == 33) {
                // Only childless type-33 objects are plain atoms; those with children are read as
                // super atoms.
                if (child.getChildCount() == 0 &&
                        !child.hasProperty(9000) &&
                        !child.hasProperty(9014)) {
                    final SkcAtomParser<A, B> atomParser =
                            new SkcAtomParser<>(child, molBuilder);
                    atoms.put(i, atomParser.parse());
                    LOGGER.finer(i + "th atom parsed.");
                }
            }
        }
        return atoms;
    }

    /**
     * Returns the parsed subcomponents (instances of "abbreviations" mostly) and their
     * atoms. The keys of the map are sequential numbers identifying the subobjects in the
     * order of appearance.
     *
     * @return The parsed subcomponents and their atoms.
     * @throws MolFormatException
     */
    public Map<Integer, Collection<A>> parse()
            throws MolFormatException {
        return readMolecule(this.treeNode, this.moleculeBuilder);
    }
}
