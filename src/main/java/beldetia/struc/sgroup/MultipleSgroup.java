package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Multiple S-group: a structure repeated a number of times. Its atoms are
 * all the copies; the repeating unit atoms are one copy. Contracted, only the
 * repeating unit stays in the molecule, shown with the multiplier; expanded,
 * every copy is there.
 */
public class MultipleSgroup extends Sgroup implements Expandable {

    private static final long serialVersionUID = 5243396262883046851L;

    /** Removal flags of the copies at contraction: edge cleanup, S-groups kept. */
    private static final int CONTRACT_FLAGS = MoleculeGraph.RMCLEANUP_EDGES | 128;

    private transient int multiplier = 1;

    private transient boolean expanded;

    /** One copy of the repeated structure. */
    private transient List<MolAtom> ruAtoms = new ArrayList<MolAtom>();

    /** The bonds of the other copies, taken out of the molecule at contraction. */
    private transient List<MolBond> hiddenBonds = new ArrayList<MolBond>();

    /**
     * Creates an expanded multiple S-group.
     */
    public MultipleSgroup(Molecule mol) {
        this(mol, true);
    }

    /**
     * Creates a multiple S-group.
     *
     * @param mol the parent molecule
     * @param expanded the state
     */
    public MultipleSgroup(Molecule mol, boolean expanded) {
        super(mol, SgroupType.MULTIPLE, expanded ? XSTATE_X : XSTATE_C);
        this.expanded = expanded;
    }

    /**
     * Copies a multiple S-group; the repeating unit atoms are mapped by their place in the group.
     */
    protected MultipleSgroup(MultipleSgroup other, Molecule mol, Sgroup parent, int[] map) {
        super(other, mol, parent, map);
        multiplier = other.multiplier;
        expanded = other.expanded;
        for (MolAtom a : other.ruAtoms) {
            int i = other.indexOf(a);
            if (i >= 0) {
                ruAtoms.add(getAtom(i));
            }
        }
        for (MolBond b : other.hiddenBonds) {
            int i = other.indexOf(b);
            MolAtom a1 = cloneOfEnd(other, b.getAtom1(), mol, map);
            MolAtom a2 = cloneOfEnd(other, b.getAtom2(), mol, map);
            if (i >= 0) {
                MolBond c = getBondArray()[i];
                if (c.getAtom1() != a1 || c.getAtom2() != a2) {
                    // contraction took the bond off its atoms' bond lists, so the graph copy
                    // still ends at the original atoms
                    c = b.cloneBond(a1, a2);
                    sgroupGraph.setBond(i, c);
                }
                hiddenBonds.add(c);
            } else if (a1 != null && a2 != null) {
                // a bond from a copy to an atom outside the group
                hiddenBonds.add(b.cloneBond(a1, a2));
            }
        }
    }

    /**
     * The copy's atom for an end of a hidden bond: the group atom at the same place, else the
     * new molecule's atom mapped from the original parent's atom; null if there is none.
     */
    private MolAtom cloneOfEnd(MultipleSgroup other, MolAtom atom, Molecule mol, int[] map) {
        int i = other.indexOf(atom);
        if (i >= 0) {
            return getAtom(i);
        }
        int k = other.getParentMolecule() != null ? other.getParentMolecule().indexOf(atom) : -1;
        if (mol == null || k < 0) {
            return null;
        }
        if (map == null) {
            return mol.getAtom(k);
        }
        for (int j = 0; j < map.length; j++) {
            if (map[j] == k) {
                return mol.getAtom(j);
            }
        }
        return null;
    }

    @Override
    protected Sgroup cloneSgroup(Molecule mol, Sgroup parent, int[] map) {
        return new MultipleSgroup(this, mol, parent, map);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * The subscript of a multiple group is its multiplier.
     */
    @Override
    public String getSubscript() {
        return String.valueOf(multiplier);
    }

    /**
     * Marks an atom of the group as a repeating unit atom or unmarks it.
     */
    public void setRepeatingUnitAtom(MolAtom atom, boolean ru) {
        if (ru) {
            if (!ruAtoms.contains(atom)) {
                ruAtoms.add(atom);
            }
        } else {
            ruAtoms.remove(atom);
        }
    }

    public int getRepeatingUnitAtomCount() {
        return ruAtoms.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return ruAtoms.get(i);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Puts the copies back into the molecule.
     */
    @Override
    public boolean expand(int flags) {
        if (expanded) {
            return false;
        }
        Molecule mol = getParentMolecule();
        if (mol != null) {
            for (MolAtom a : getAtomArray()) {
                if (!mol.contains(a)) {
                    mol.add(a);
                }
            }
            for (MolBond b : getBondArray()) {
                if (!mol.contains(b)) {
                    mol.add(b);
                }
            }
            for (MolBond b : hiddenBonds) {
                if (!mol.contains(b) && mol.contains(b.getAtom1()) && mol.contains(b.getAtom2())) {
                    mol.add(b);
                }
            }
        }
        hiddenBonds.clear();
        expanded = true;
        return super.expand(flags);
    }

    /**
     * Takes the copies other than the repeating unit out of the molecule. A group without
     * repeating unit atoms keeps all its atoms.
     */
    @Override
    public boolean contract(int flags) {
        if (!expanded) {
            return false;
        }
        Molecule mol = getParentMolecule();
        if (mol != null && !ruAtoms.isEmpty()) {
            List<MolAtom> copies = new ArrayList<MolAtom>();
            for (MolAtom a : getAtomArray()) {
                if (!ruAtoms.contains(a) && mol.contains(a)) {
                    copies.add(a);
                }
            }
            hiddenBonds.clear();
            for (MolAtom a : copies) {
                for (MolBond b : a.getBondArray()) {
                    if (!hiddenBonds.contains(b)) {
                        hiddenBonds.add(b);
                    }
                }
            }
            for (MolAtom a : copies) {
                mol.removeAtom(a, CONTRACT_FLAGS);
            }
        }
        expanded = false;
        return super.contract(flags);
    }

    @Override
    protected void removeAtom(MolAtom atom, int flags) {
        ruAtoms.remove(atom);
        super.removeAtom(atom, flags);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeInt(multiplier);
        out.writeBoolean(expanded);
        out.writeInt(ruAtoms.size());
        for (MolAtom a : ruAtoms) {
            out.writeObject(a);
        }
        out.writeInt(hiddenBonds.size());
        for (MolBond b : hiddenBonds) {
            out.writeObject(b);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize MultipleSgroup with future version (" + version + ")");
        }
        multiplier = in.readInt();
        expanded = in.readBoolean();
        ruAtoms = new ArrayList<MolAtom>();
        for (int i = in.readInt(); i > 0; i--) {
            ruAtoms.add((MolAtom) in.readObject());
        }
        hiddenBonds = new ArrayList<MolBond>();
        for (int i = in.readInt(); i > 0; i--) {
            hiddenBonds.add((MolBond) in.readObject());
        }
    }
}
