package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Builds the hierarchical digraph of a molecule one sphere at a time. Multiple bonds get
 * duplicate (phantom) atoms, aromatic atoms one duplicate with the mean atomic number of their
 * aromatic neighbours, and ring closures a duplicate of the atom reached again.
 */
final class DigraphConstructor {

    private static final CIPObject[] NO_CHILDREN = new CIPObject[0];

    private final CIPStereoCalculator calculator;
    private final MoleculeGraph molecule;
    private final DigraphMolecule digraph;
    private final Map<Integer, CIPStereoDescriptorIface> descriptors;
    /** The SSSR rings each atom belongs to. */
    private final BitSet[] rings;

    DigraphConstructor(final CIPStereoCalculator calculator, final MoleculeGraph molecule,
                       final Map<Integer, CIPStereoDescriptorIface> descriptors) {
        this.calculator = calculator;
        this.molecule = molecule;
        this.descriptors = descriptors;
        final DigraphMolecule.DigraphMoleculeBuilder builder = DigraphMolecule.builder(molecule);
        for (int i = 0; i < molecule.getBondCount(); i++) {
            final MolBond b = molecule.getBond(i);
            final int order = b.getType() == 2 ? 1 : b.getType() == 3 ? 2 : 0;
            final int a1 = molecule.indexOf(b.getAtom1());
            final int a2 = molecule.indexOf(b.getAtom2());
            for (int k = 0; k < order; k++) {
                builder.addPhantomAtom(a1, a2, b.getAtom2().getAtno());
                builder.addPhantomAtom(a2, a1, b.getAtom1().getAtno());
            }
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final MolAtom a = molecule.getAtom(i);
            double sum = 0;
            int count = 0;
            int last = -1;
            for (int j = 0; j < a.getBondCount(); j++) {
                if (a.getBond(j).getType() == MolBond.AROMATIC) {
                    sum += a.getLigand(j).getAtno();
                    count++;
                    last = molecule.indexOf(a.getLigand(j));
                }
            }
            if (count == 1) {
                builder.addPhantomAtom(i, last, sum);
            } else if (count > 1) {
                builder.addPhantomAtom(i, sum / count);
            }
        }
        digraph = builder.build();
        rings = new BitSet[molecule.getAtomCount()];
        for (int i = 0; i < rings.length; i++) {
            rings[i] = new BitSet();
        }
        final int[][] sssr = molecule.getSSSR();
        for (int r = 0; r < sssr.length; r++) {
            for (final int atom : sssr[r]) {
                rings[atom].set(r);
            }
        }
    }

    public MoleculeGraph getMolecule() {
        return molecule;
    }

    CIPStereoCalculator getCalculator() {
        return calculator;
    }

    /**
     * A new, not yet expanded root object for the atom.
     */
    CIPObject createRoot(final int atom) {
        final CIPObject root = digraph.getObject(atom);
        root.setDescriptor(descriptors.get(atom));
        root.setConstructor(this);
        return root;
    }

    /**
     * Expands the object by one sphere: its ligands except the one it was reached from. Explicit
     * hydrogens without a mass number are left out, they are counted in the hydrogen count.
     * Duplicates and phantoms stay without children. Expanding again does nothing.
     */
    public void next(final CIPObject obj) {
        if (obj.isExpanded()) {
            return;
        }
        if (obj.isPhantom()) {
            obj.setChildren(NO_CHILDREN);
            return;
        }
        final CIPObject parent = obj.getParent();
        CIPObject root = obj;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        final int[] ligands = digraph.getLigands(obj.getIndex());
        final List<CIPObject> children = new ArrayList<>(ligands.length);
        boolean parentSkipped = false;
        for (final int l : ligands) {
            if (!parentSkipped && parent != null && l == parent.getIndex()) {
                parentSkipped = true;
                continue;
            }
            if (l >= molecule.getAtomCount()) {
                children.add(digraph.getObject(l));
                continue;
            }
            final MolAtom atom = molecule.getAtom(l);
            if (atom.getAtno() == 1 && atom.getMassno() == 0) {
                continue;
            }
            final CIPObject child;
            if (isAncestor(obj, l)) {
                // ring closure
                child = new CIPObject(l);
                child.setWeight(atom.getAtno());
                child.setMassNo(atom.getMassno());
                child.setPhantom(true);
                child.setChildren(NO_CHILDREN);
            } else {
                child = digraph.getObject(l);
                child.setDescriptor(descriptors.get(l));
                child.setSymmetricRingObject(rings[l].intersects(rings[root.getIndex()]));
            }
            child.setParent(obj);
            child.setConstructor(this);
            children.add(child);
        }
        obj.setChildren(children.toArray(new CIPObject[children.size()]));
    }

    private static boolean isAncestor(final CIPObject obj, final int index) {
        for (CIPObject p = obj.getParent(); p != null; p = p.getParent()) {
            if (p.getIndex() == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * A root for the auxiliary descriptor of the object: its children in the digraph, and before
     * them the atom it was reached from, which ranks first.
     */
    static CIPObject constructAuxiliary(final DigraphConstructor ctor, final CIPObject object) {
        ctor.next(object);
        final CIPObject root = new CIPObject(object.getIndex());
        root.setConstructor(ctor);
        root.setDescriptor(object.getDescriptor());
        final CIPObject[] children = object.getChildren();
        final CIPObject parent = object.getParent();
        if (parent == null) {
            root.setChildren(children.clone());
            return root;
        }
        final CIPObject towardsRoot = new CIPObject(parent.getIndex());
        towardsRoot.setWeight(Double.MAX_VALUE);
        towardsRoot.setParent(root);
        towardsRoot.setConstructor(ctor);
        towardsRoot.setChildren(NO_CHILDREN);
        final CIPObject[] auxChildren = new CIPObject[children.length + 1];
        auxChildren[0] = towardsRoot;
        System.arraycopy(children, 0, auxChildren, 1, children.length);
        root.setChildren(auxChildren);
        return root;
    }
}
