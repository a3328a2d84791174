package beldetia.core.calculations.stereo;

import beldetia.common.util.ArrayTools;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Recognizes the bicyclo stereo of bridged ring systems: on which side of the ring formed by the
 * two longer bridges the substituent of a bridgehead lies. The global descriptors are calculated
 * from the coordinates (and in 2D the wedge of the substituent); the local ones are those stored
 * on the atoms.
 */
public class BicycloStereoRecognizer {

    private final List<BicycloStereoDescriptor> descriptors = new ArrayList<>();
    private final List<BicycloStereoDescriptor> localDescriptors = new ArrayList<>();

    public void calculateDescriptors(MoleculeGraph mol) {
        descriptors.clear();
        localDescriptors.clear();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            BicycloStereoDescriptor[] stored = mol.getAtom(i).getBicycloStereo();
            if (stored != null) {
                localDescriptors.addAll(Arrays.asList(stored));
            }
        }
        if (mol.getDim() == 0) {
            return;
        }
        int[][] sssr = mol.getSSSR();
        for (int r1 = 0; r1 < sssr.length; r1++) {
            for (int r2 = r1 + 1; r2 < sssr.length; r2++) {
                BitSet shared = toBitSet(sssr[r1]);
                shared.and(toBitSet(sssr[r2]));
                // rings sharing a path of three or more atoms are bridged
                if (shared.cardinality() >= 3) {
                    addBridgedSystem(mol, sssr[r1], sssr[r2], shared);
                }
            }
        }
    }

    public List<BicycloStereoDescriptor> getDescriptors() {
        return descriptors;
    }

    public List<BicycloStereoDescriptor> getLocalDescriptors() {
        return localDescriptors;
    }

    private void addBridgedSystem(MoleculeGraph mol, int[] ring1, int[] ring2, BitSet shared) {
        // the bridgeheads are the shared atoms with a ring neighbour outside the shared path
        List<Integer> heads = new ArrayList<>();
        for (int a = shared.nextSetBit(0); a >= 0; a = shared.nextSetBit(a + 1)) {
            for (MolAtom n : mol.getAtom(a).getLigands()) {
                int ni = mol.indexOf(n);
                if (!shared.get(ni) && (ArrayTools.contains(ring1, ni) || ArrayTools.contains(ring2, ni))) {
                    heads.add(a);
                    break;
                }
            }
        }
        if (heads.size() != 2) {
            return;
        }
        BitSet inner = (BitSet) shared.clone();
        inner.clear(heads.get(0));
        inner.clear(heads.get(1));
        List<int[]> bridges = new ArrayList<>();
        bridges.add(walk(mol, heads.get(0), inner));
        bridges.add(walk(mol, heads.get(0), outside(ring1, shared)));
        bridges.add(walk(mol, heads.get(0), outside(ring2, shared)));
        Collections.sort(bridges, (b1, b2) -> b2.length - b1.length);
        int[] high = bridges.get(0);
        int[] low = bridges.get(1);
        for (int h = 0; h < 2; h++) {
            int head = heads.get(h);
            int other = heads.get(1 - h);
            MolAtom headAtom = mol.getAtom(head);
            for (int j = 0; j < headAtom.getBondCount(); j++) {
                int c = mol.indexOf(headAtom.getLigand(j));
                if (ArrayTools.contains(ring1, c) || ArrayTools.contains(ring2, c)) {
                    continue;
                }
                int value = side(mol, head, other, h == 0 ? high : reverse(high), h == 0 ? low : reverse(low),
                        headAtom.getBond(j));
                if (value != 0) {
                    descriptors.add(new BicycloStereoDescriptor(mol.getAtom(c), value, atoms(mol, high), atoms(mol, low)));
                }
            }
        }
    }

    /**
     * 4 (higher) if the connection atom lies on the side of the ring that its normal points to,
     * the ring going from the bridgehead over the high bridge to the other bridgehead and back over
     * the low bridge; 5 (lower) on the other side; 0 if the side is not defined.
     */
    private static int side(MoleculeGraph mol, int head, int other, int[] high, int[] low, MolBond bond) {
        int[] cycle = new int[high.length + low.length + 2];
        cycle[0] = head;
        System.arraycopy(high, 0, cycle, 1, high.length);
        cycle[high.length + 1] = other;
        for (int k = 0; k < low.length; k++) {
            cycle[high.length + 2 + k] = low[low.length - 1 - k];
        }
        // Newell's normal of the ring
        double nx = 0, ny = 0, nz = 0;
        for (int k = 0; k < cycle.length; k++) {
            MolAtom p = mol.getAtom(cycle[k]);
            MolAtom q = mol.getAtom(cycle[(k + 1) % cycle.length]);
            nx += (p.getY() - q.getY()) * (p.getZ() + q.getZ());
            ny += (p.getZ() - q.getZ()) * (p.getX() + q.getX());
            nz += (p.getX() - q.getX()) * (p.getY() + q.getY());
        }
        MolAtom h = mol.getAtom(head);
        MolAtom c = bond.getOtherAtom(h);
        double dz = c.getZ() - h.getZ();
        if (mol.getDim() == 2) {
            int wedge = bond.getStereo1(h);
            if (wedge == MolBond.UP) {
                dz = 1;
            } else if (wedge == MolBond.DOWN) {
                dz = -1;
            } else {
                return 0;
            }
        }
        double dot = nx * (c.getX() - h.getX()) + ny * (c.getY() - h.getY()) + nz * dz;
        return dot > 0 ? 4 : dot < 0 ? 5 : 0;
    }

    /**
     * The atoms of the set that form the path starting at a neighbour of the atom, in path order.
     */
    private static int[] walk(MoleculeGraph mol, int from, BitSet set) {
        BitSet left = (BitSet) set.clone();
        int[] path = new int[left.cardinality()];
        int n = 0;
        int current = from;
        boolean moved = true;
        while (moved && n < path.length) {
            moved = false;
            for (MolAtom ligand : mol.getAtom(current).getLigands()) {
                int li = mol.indexOf(ligand);
                if (left.get(li)) {
                    left.clear(li);
                    path[n++] = li;
                    current = li;
                    moved = true;
                    break;
                }
            }
        }
        return n == path.length ? path : Arrays.copyOf(path, n);
    }

    private static BitSet outside(int[] ring, BitSet shared) {
        BitSet b = toBitSet(ring);
        b.andNot(shared);
        return b;
    }

    private static BitSet toBitSet(int[] atoms) {
        BitSet b = new BitSet();
        for (int a : atoms) {
            b.set(a);
        }
        return b;
    }

    private static int[] reverse(int[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[a.length - 1 - i];
        }
        return r;
    }

    private static MolAtom[] atoms(MoleculeGraph mol, int[] indexes) {
        MolAtom[] atoms = new MolAtom[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            atoms[i] = mol.getAtom(indexes[i]);
        }
        return atoms;
    }
}
