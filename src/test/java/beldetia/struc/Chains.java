package beldetia.struc;

/**
 * Chain molecules of the tests: the atoms along x, 1.54 apart, joined by single bonds, in 2D.
 */
public final class Chains {

    private Chains() {
    }

    /** A chain of the given elements along x, starting at x0. */
    public static Molecule chain(double x0, int... atnos) {
        Molecule mol = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < atnos.length; i++) {
            MolAtom a = new MolAtom(atnos[i], x0 + 1.54 * i, 0, 0);
            mol.add(a);
            if (prev != null) {
                mol.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        mol.setDim(2);
        return mol;
    }
}
