package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns R-group attachment point atoms (atomic number 138) into attachment data of the atoms
 * they are bound to, the form the molfile writes ("M  APO" in V2000, ATTCHPT in V3000).
 * The constructor removes the attachment point atoms from the molecule, so it is meant for a
 * copy made for export.
 */
public class AttachmentConverter {

    private final Map<MolAtom, List<Integer>> orders = new HashMap<MolAtom, List<Integer>>();
    private final ArrayList<MolAtom> simpleAtoms = new ArrayList<MolAtom>();
    private final ArrayList<MolAtom> multipleAtoms = new ArrayList<MolAtom>();

    /**
     * Collects and removes the attachment point atoms of a molecule, its R-group members and
     * reaction components included.
     * @param mol the molecule, changed
     */
    public AttachmentConverter(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        List<MolAtom> points = new ArrayList<MolAtom>();
        for (int i = 0; i < union.getAtomCount(); i++) {
            MolAtom a = union.getAtom(i);
            if (a.getAtno() == 138 && a.getBondCount() == 1) {
                points.add(a);
            }
        }
        for (MolAtom ap : points) {
            MolAtom a = ap.getLigand(0);
            List<Integer> list = orders.get(a);
            if (list == null) {
                list = new ArrayList<Integer>();
                orders.put(a, list);
                multipleAtoms.add(a);
            }
            list.add(ap.getRgroupAttachmentPointOrder());
            ap.getParent().removeAtom(ap);
        }
        for (MolAtom a : multipleAtoms) {
            List<Integer> list = orders.get(a);
            Collections.sort(list);
            if (isSimple(list)) {
                simpleAtoms.add(a);
            }
        }
    }

    /**
     * The atoms whose attachment points V2000 can write: orders 1, 2 or both.
     * @return the atoms
     */
    public ArrayList<MolAtom> getAtomListForSimpleAttachment() {
        return simpleAtoms;
    }

    /**
     * All atoms that had attachment points.
     * @return the atoms
     */
    public ArrayList<MolAtom> getAtomListForMultipleAttachment() {
        return multipleAtoms;
    }

    /**
     * The V2000 value of the attachment points of an atom: 1 or 2 for the first or second
     * point, 3 for both, 0 if it has none.
     * @param a the atom
     * @return the value
     */
    public int getOrderValue(MolAtom a) {
        List<Integer> list = orders.get(a);
        return list != null ? toOrderValue(list) : 0;
    }

    /**
     * The orders of the attachment points of an atom, in ascending order, in a new list.
     * @param a the atom
     * @return the orders, empty if it has none
     */
    public ArrayList<Integer> getOrderValues(MolAtom a) {
        List<Integer> list = orders.get(a);
        return list != null ? new ArrayList<Integer>(list) : new ArrayList<Integer>();
    }

    /**
     * The attachment point value of an atom from its attachment point ligands: 1 or 2, 3 for
     * both 1 and 2, another order if that is the only one, 0 if it has none.
     * @param atom the atom
     * @param orderList receives the orders of the ligands, if not null
     * @return the value
     */
    public static int getRgroupAttachmentPoint(MolAtom atom, List<Integer> orderList) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 138) {
                list.add(ligand.getRgroupAttachmentPointOrder());
            }
        }
        Collections.sort(list);
        if (orderList != null) {
            orderList.addAll(list);
        }
        return toOrderValue(list);
    }

    private static boolean isSimple(List<Integer> list) {
        for (Integer order : list) {
            if (order != 1 && order != 2) {
                return false;
            }
        }
        return true;
    }

    private static int toOrderValue(List<Integer> list) {
        if (list.contains(1) && list.contains(2)) {
            return 3;
        }
        return list.isEmpty() ? 0 : list.get(0);
    }
}
