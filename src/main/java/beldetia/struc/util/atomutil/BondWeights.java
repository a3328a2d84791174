package beldetia.struc.util.atomutil;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Computes the average bond direction around an atom, used for placing labels.
 */
public class BondWeights {

    /**
     * Calculates the bond weights around an atom.
     *
     * @param at    The <CODE> MolAtom </CODE> instance which needs to be examined.
     * @param wghts The <CODE> double[3] </CODE> which is used for the returned doubles.
     * @param trf   The transformation applied to the atom coordinates.
     */
    public static void calculate(MolAtom at, double wghts[], CTransform3D trf) {
        calculate(at, wghts, trf, true);
    }

    /**
     * Calculates the bond weights around an atom.
     *
     * @param at    The <CODE> MolAtom </CODE> instance which needs to be examined.
     * @param wghts The <CODE> double[3] </CODE> which is used for the returned doubles.
     * @param trf   The transformation applied to the atom coordinates.
     * @param wH    True if the H atoms should also be considered.
     */
    public static void calculate(MolAtom at, double wghts[], CTransform3D trf, boolean wH) {
        int len = at.getBondCount();
        final int countH = wH ? len : (len - at.getExplicitHcount());
        // wghts must hold at least three entries. With no bonds all three stay 0.
        wghts[0] = wghts[1] = wghts[2] = 0.0;

        DPoint3 atp = at.getLocation();
        trf.transform(atp);
        DPoint3 bondatp = new DPoint3();

        // go along bonds
        for (int i = 0; i < len; i++) {
            MolBond bond = at.getBond(i);
            MolAtom ap = bond.getOtherAtom(at);
            if (ap.getAtno() == 1 && !wH) {
                continue; // skip H atoms
            }
            ap.getLocation(bondatp);
            trf.transform(bondatp);
            // Each neighbour adds its offset divided by bond length and bond count. For example,
            // neighbours at (1.5,0,0) and (0,1.5,0) with length 1.5 and two bonds give (0.5, 0.5,
            // 0).
            double cbl = countH * bond.getLength();
            wghts[0] += (bondatp.x - atp.x) / cbl;
            wghts[1] += (bondatp.y - atp.y) / cbl;
            wghts[2] += (bondatp.z - atp.z) / cbl;
        }
    }
}
