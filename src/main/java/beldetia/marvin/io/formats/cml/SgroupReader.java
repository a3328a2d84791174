package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the S-groups of a CML or MRV molecule: the nested molecule elements with an S-group
 * role and the sgroupRef attributes of the atoms.
 */
public class SgroupReader {

    /** The roles of polymer S-groups, in the order of POLYMER_TYPES. */
    private static final String[] POLYMER_ROLES = {"AnyPolymerSgroup", "SruSgroup", "GraftSgroup",
        "CrosslinkSgroup", "CopolymerSgroup", "AlternatingCopolymerSgroup", "RandomCopolymerSgroup",
        "BlockCopolymerSgroup", "ModificationSgroup"};

    private static final SgroupType[] POLYMER_TYPES = {SgroupType.ANY, SgroupType.SRU,
        SgroupType.GRAFT, SgroupType.CROSSLINK, SgroupType.COPOLYMER, SgroupType.COPOLYMER_ALT,
        SgroupType.COPOLYMER_RAN, SgroupType.COPOLYMER_BLK, SgroupType.MODIFICATION};

    /**
     * Returns the S-group type of a polymer role as the ordinal of its SgroupType.
     *
     * @return the ordinal or -1 if the role is not a polymer role
     */
    static int getPolymerFromName(String role) {
        for (int i = 0; i < POLYMER_ROLES.length; i++) {
            if (POLYMER_ROLES[i].equals(role)) {
                return POLYMER_TYPES[i].ordinal();
            }
        }
        return -1;
    }

    /**
     * Tells whether a molecule element with this id and role is an S-group that can be read.
     */
    static boolean isAcceptableRole(String projectID, String role) {
        return projectID != null && role != null && getSgroupType(projectID, role) != null;
    }

    /**
     * Returns the S-group type of a role, or null for an unknown role. A superatom whose id
     * starts with "aa" is an amino acid.
     */
    private static SgroupType getSgroupType(String projectID, String role) {
        int polymer = getPolymerFromName(role);
        if (polymer > -1) {
            return SgroupType.values()[polymer];
        } else if (role.equals("SuperatomSgroup")) {
            return projectID.startsWith("aa") ? SgroupType.AMINOACID : SgroupType.SUPERATOM;
        } else if (role.equals("AminoAcidSgroup")) {
            return SgroupType.AMINOACID;
        } else if (role.equals("MultipleSgroup")) {
            return SgroupType.MULTIPLE;
        } else if (role.equals("DataSgroup")) {
            return SgroupType.DATA;
        } else if (role.equals("MulticenterSgroup")) {
            return SgroupType.MULTICENTER;
        } else if (role.equals("ComponentSgroup")) {
            return SgroupType.COMPONENT;
        } else if (role.equals("MixtureSgroup")) {
            return SgroupType.MIXTURE;
        } else if (role.equals("FormulationSgroup")) {
            return SgroupType.FORMULATION;
        } else if (role.equals("GenericSgroup")) {
            return SgroupType.GENERIC;
        } else if (role.equals("MerSgroup")) {
            return SgroupType.MER;
        } else if (role.equals("MonomerSgroup")) {
            return SgroupType.MONOMER;
        }
        return null;
    }

    /**
     * Returns the S-group of a molecule element. An S-group already made for the id by the
     * sgroupRef of its atoms is used if it has the type of the role; otherwise a new one takes its
     * place and its atoms.
     */
    static Sgroup createSgroup(Sgroup parentSgroup, Map<String, Sgroup> sgMap, String role,
                               String projectID, Molecule parent) {
        SgroupType type = getSgroupType(projectID, role);
        Sgroup sg = sgMap.get(projectID);
        if (sg != null && sg.getSgroupType() == type) {
            return sg;
        }
        Sgroup created = SgroupFactory.createSgroup(parent, type);
        if (sg != null) {
            for (MolAtom a : sg.getAtomArray()) {
                parent.setSgroupParent(a, sg, false);
                parent.setSgroupParent(a, created, true);
            }
        }
        sgMap.put(projectID, created);
        return created;
    }

    /**
     * Sets the subscript and the charge location of an S-group.
     *
     * @return the title
     */
    static String readGeneralSgroupAttributes(String title, String charge, Sgroup sgroup) {
        if (title != null && !(sgroup instanceof MultipleSgroup)) {
            sgroup.setSubscript(title);
        }
        if (charge != null) {
            sgroup.setChargeLocation(charge.equals("onAtoms") ? 1 : 0);
        }
        return title;
    }

    /**
     * Reads the sgroupRef attribute of an atomArray. It has one reference for each atom of the
     * array, which are the last atoms of the molecule.
     */
    static void readSgroupReferences(Molecule mol, Sgroup sgroup, ParsedData data,
                                     boolean[] rgroupRef, String value) {
        StringTokenizer st = new StringTokenizer(value);
        int n = st.countTokens();
        int first = mol.getAtomCount() - n;
        for (int i = 0; i < n; i++) {
            boolean hasref = rgroupRef != null && i < rgroupRef.length && rgroupRef[i];
            AtomReader.setAtomSgroupRef(mol, first + i, st.nextToken(), sgroup, hasref, data);
        }
    }

    /**
     * Puts the atoms of an atomRefs list into the selection. The atoms are looked up among those
     * of the molecule read so far, then among the given ones.
     */
    static void readSelectionMol(String attRef, SelectionMolecule selection, ParsedData data,
                                 Map<String, MolAtom> atomMap) throws MolFormatException {
        if (attRef == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(attRef);
        while (st.hasMoreTokens()) {
            String id = st.nextToken();
            MolAtom a = data.atomsById.get(id);
            if (a == null && atomMap != null) {
                a = atomMap.get(id);
            }
            if (a == null) {
                throw new MolFormatException("Atom " + id + " of S-group does not exist");
            }
            selection.add(a);
        }
    }

    /**
     * Adds the atoms of the selection to the S-group and registers it.
     */
    private static void addAtoms(Molecule parent, Sgroup sgroup, SelectionMolecule selection,
                                 String projectID, Sgroup parentSgroup, Map<String, Sgroup> sgMap) {
        for (int i = 0; i < selection.getAtomCount(); i++) {
            parent.setSgroupParent(selection.getAtom(i), sgroup, true);
        }
        if (parent.indexOf(sgroup) < 0) {
            parent.addSgroup(sgroup, true);
        }
        sgMap.put(projectID, sgroup);
        if (parentSgroup != null && sgroup.getParentSgroup() == null) {
            parentSgroup.addChildSgroup(sgroup);
        }
    }

    /**
     * Reads a component, mixture, formulation, generic, mer or monomer S-group.
     */
    static Sgroup createSimpleSgroup(Map<String, MolAtom> atomMap, ParsedData data, String attRef,
                                     String role, Sgroup sgroup, Molecule parent, String projectID,
                                     Sgroup parentSgroup, Map<String, Sgroup> superAtomMap)
            throws MolFormatException {
        SelectionMolecule selection = new SelectionMolecule();
        readSelectionMol(attRef, selection, data, atomMap);
        addAtoms(parent, sgroup, selection, projectID, parentSgroup, superAtomMap);
        return sgroup;
    }

    /**
     * Returns the S-group as a repeating unit S-group of the molecule.
     */
    static RepeatingUnitSgroup createRUSgroup(Molecule parent, String role, Sgroup sgroup,
                                              SelectionMolecule selection) {
        RepeatingUnitSgroup ru = (RepeatingUnitSgroup) sgroup;
        for (int i = 0; i < selection.getAtomCount(); i++) {
            parent.setSgroupParent(selection.getAtom(i), ru, true);
        }
        if (parent.indexOf(ru) < 0) {
            parent.addSgroup(ru, true);
        }
        return ru;
    }

    /**
     * Sets the connectivity from "hh", "ht" or "eu".
     */
    static void readConnectivity(String connect, RepeatingUnitSgroup ru) {
        if ("hh".equals(connect)) {
            ru.setConnectivity(Sgroup.SCN_HEAD_TO_HEAD);
        } else if ("ht".equals(connect)) {
            ru.setConnectivity(Sgroup.SCN_HEAD_TO_TAIL);
        } else if ("eu".equals(connect)) {
            ru.setConnectivity(Sgroup.SCN_EITHER_UNKNOWN);
        }
    }

    /**
     * Adds the atoms of the atomRefs list to the data S-group. A data S-group without atoms
     * belongs to the molecule.
     */
    static DataSgroup createDataSgroup(Molecule parent, String atomRefs, Map<String, MolAtom> atomMap,
                                       ParsedData data, Sgroup sgroup) throws MolFormatException {
        DataSgroup dsg = (DataSgroup) sgroup;
        SelectionMolecule selection = new SelectionMolecule();
        readSelectionMol(atomRefs, selection, data, atomMap);
        for (int i = 0; i < selection.getAtomCount(); i++) {
            parent.setSgroupParent(selection.getAtom(i), dsg, true);
        }
        if (parent.indexOf(dsg) < 0) {
            parent.addSgroup(dsg, true);
        }
        return dsg;
    }

    /**
     * Reads a multiple S-group. Its atoms come from the sgroupRef of the atoms; the selection
     * holds the atoms of the repeating unit, and the title the multiplier.
     */
    static Sgroup readMultipleSgroup(Map<String, Sgroup> superAtomMap, Sgroup sgroup, String title,
                                     Molecule parent, String molID, Sgroup parentSgroup,
                                     SelectionMolecule selection) throws MolFormatException {
        MultipleSgroup msg = (MultipleSgroup) sgroup;
        if (title != null) {
            try {
                msg.setMultiplier(Integer.parseInt(title.trim()));
            } catch (NumberFormatException e) {
                throw new MolFormatException("invalid multiplier \"" + title + "\"");
            }
        }
        for (int i = 0; i < selection.getAtomCount(); i++) {
            MolAtom a = selection.getAtom(i);
            if (!msg.contains(a)) {
                parent.setSgroupParent(a, msg, true);
            }
            msg.setRepeatingUnitAtom(a, true);
        }
        addAtoms(parent, msg, new SelectionMolecule(), molID, parentSgroup, superAtomMap);
        return msg;
    }

    /**
     * Reads a multicenter S-group: its atoms and its central atom.
     */
    static void readMulticenterSgroup(String attRef, String center, Sgroup sgroup, String projectID,
                                      Sgroup parentSgroup, Map<String, Sgroup> sgMap, ParsedData data,
                                      Map<String, MolAtom> parentAtoms, Molecule parent)
            throws MolFormatException {
        MulticenterSgroup mc = (MulticenterSgroup) sgroup;
        SelectionMolecule selection = new SelectionMolecule();
        readSelectionMol(attRef, selection, data, parentAtoms);
        addAtoms(parent, mc, selection, projectID, parentSgroup, sgMap);
        if (center != null) {
            MolAtom a = data.atomsById.get(center);
            if (a == null && parentAtoms != null) {
                a = parentAtoms.get(center);
            }
            if (a == null) {
                throw new MolFormatException("Central atom " + center + " does not exist");
            }
            mc.setCentralAtom(a);
        }
    }

    /**
     * Fills a superatom S-group from the molecule read from its element. The atoms and bonds of
     * a contracted group go into the group only; those of an expanded group are already in the
     * parent. S-groups read inside it go to the parent. The attachment points come from the
     * AttachmentPointArray from version 6.0 on, and from the attach marks of the atoms before.
     */
    static void readSuperatomSgroup(Sgroup sgroup, Molecule parent, Molecule mol,
                                    List<AttachmentPoint> deferredAPs, boolean apArray)
            throws MolFormatException {
        SuperatomSgroup sup = (SuperatomSgroup) sgroup;
        boolean contracted = sup.isContracted() && parent.indexOf(sup.getSuperAtom()) >= 0;
        for (MolAtom a : mol.getAtomArray()) {
            if (contracted) {
                sup.add(a);
            } else {
                parent.add(a);
                parent.setSgroupParent(a, sup, true);
            }
        }
        if (!contracted) {
            for (MolBond b : mol.getBondArray()) {
                parent.add(b);
            }
        }
        if (parent.indexOf(sup) < 0) {
            parent.addSgroup(sup, true);
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            parent.addSgroup(mol.getSgroup(i), true);
        }
        if (apArray) {
            List<AttachmentPoint> aps = new ArrayList<AttachmentPoint>(deferredAPs);
            for (AttachmentPoint ap : aps) {
                try {
                    sup.addAttachmentPoint(ap.getAtom(), ap.getOrder(), ap.getBond());
                    if (ap.hasLeavingGroup()) {
                        sup.getAttachmentPoint(ap.getOrder()).setLeavingGroup(ap.getLeavingGroupAtom(),
                                ap.getLeavingGroupAlternativeName(), ap.getCrossingBondType());
                    }
                } catch (IllegalArgumentException e) {
                    throw new MolFormatException(e);
                }
            }
        }
    }

    /**
     * Puts the S-groups of the root molecule in the order of their ids ("sg1", "sg2", ...), which
     * is their order in the written molecule.
     */
    static void rearrangeSgroups(Molecule rootMolecule, Map<String, Sgroup> sgroupMap) {
        Sgroup[] byIndex = new Sgroup[rootMolecule.getSgroupCount() + sgroupMap.size()];
        for (Map.Entry<String, Sgroup> e : sgroupMap.entrySet()) {
            String id = e.getKey();
            int i = id.startsWith("sg") || id.startsWith("aa") ? parseIndex(id.substring(2)) : -1;
            if (i > 0 && i <= byIndex.length && byIndex[i - 1] == null
                    && rootMolecule.indexOf(e.getValue()) >= 0) {
                byIndex[i - 1] = e.getValue();
            }
        }
        for (Sgroup sg : byIndex) {
            if (sg != null) {
                rootMolecule.removeSgroupFromList(sg);
                rootMolecule.addSgroup(sg, false);
            }
        }
    }

    private static int parseIndex(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
