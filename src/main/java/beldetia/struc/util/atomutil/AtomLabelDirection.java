/*
 * Picks a label direction code from 0 to 3 for an atom from where its bonds point after an
 * optional 3D transform. Atoms without bonds are settled by atomic number when hyphen patterns are
 * on, and sgroup atoms by the sign of the horizontal bond weight alone. Other atoms first use the
 * horizontal and vertical weights from BondWeights and then bond angles for two-bond atoms. A null
 * transform leaves every weight at zero, so only the angle rule can give a nonzero code.
 */
package beldetia.struc.util.atomutil;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Calculates the preferred label direction of {@code MolAtom} and {@code SgroupAtom} objects.
 */
public class AtomLabelDirection {


    /**
     * Always counts hydrogens; subclasses can call getPreferredLabelDir0 with false.
     */
    public static int calculate(MolAtom atom, CTransform3D transform3D, int hypenPatterns) {
        return getPreferredLabelDir0(atom, transform3D, hypenPatterns, true);
    }


    /**
     * @param atom          the atom
     * @param transform3D   the transformation applied on the atom coordinates, may be null
     * @param hypenPatterns the hyphen patterns
     * @param useHydrogens  whether hydrogens should be used for calculating the label direction
     * @return the label direction code
     */
    protected static int getPreferredLabelDir0(MolAtom atom, CTransform3D transform3D, int hypenPatterns, boolean useHydrogens) {
        int bondCount = atom.getBondCount();
        // Only with hyphen patterns on does a bondless atom get code 1 or 0 here; with patterns at
        // 0 it falls through and ends up as 0.
        if (hypenPatterns > 0 && bondCount == 0) {
            int atno = atom.getAtno();
            // The second list of atomic numbers only counts when hypenPatterns is at least 2.
            if (atno == 9 || atno == 17 || atno == 35 || atno == 53 || ((atno == 8 || atno == 16 || atno == 34 ||
                    atno == 52 || atno == 84) && hypenPatterns > 1)) {
                return 1;
            } else {
                return 0;
            }
        }

        if (atom instanceof SgroupAtom) {
            return getPreferredLabelDirWithBondsForSgroupAtom((SgroupAtom) atom, transform3D, useHydrogens);
        }

        return getPreferredLabelDirWithBonds(atom, transform3D, hypenPatterns, useHydrogens, bondCount);
    }


    private static int getPreferredLabelDirWithBondsForSgroupAtom(SgroupAtom atom, CTransform3D transform3D, boolean useHydrogens) {
        double[] weights = new double[3];
        if (transform3D != null) {
            BondWeights.calculate(atom, weights, transform3D, useHydrogens);
        }
        // Only a positive horizontal weight gives 1; zero, including the no-transform case, gives
        // 0.
        double sgnum = Math.signum(weights[0]);
        return sgnum > 0 ? 1 : 0;
    }


    private static int getPreferredLabelDirWithBonds(MolAtom atom, CTransform3D transform3D, int hypenPatterns, boolean useHydrogens, int bondCount) {

        int labelDir = 0;
        if (bondCount != 0) {
            double[] weights = new double[3];
            if (transform3D != null) {
                BondWeights.calculate(atom, weights, transform3D, useHydrogens);
            }

            // A clear positive horizontal weight gives 1, and the vertical checks below may
            // override it.
            if (weights[0] > 0.125) {
                labelDir = 1;
            }

            // vertical bond weight dominates the horizontal one
            if (Math.abs(weights[0]) < Math.abs(weights[1])) {
                // The codes 2 and 3 need more than two bonds and no opposing near-vertical bond,
                // e.g. weights {0.1, -0.5} with three bonds give 2 unless hasNorthSouthBond finds
                // a neighbour with positive vertical offset.
                if (bondCount > 1) {
                    if (weights[1] < -0.125) {
                        if (bondCount > 2) {
                            if (!hasNorthSouthBond(atom, transform3D, true, useHydrogens)) {
                                labelDir = 2;
                            }
                        }
                    } else if (weights[1] > 0.125) {
                        if (bondCount > 2) {
                            if (!hasNorthSouthBond(atom, transform3D, false, useHydrogens)) {
                                labelDir = 3;
                            }
                        }
                    }
                }
                // A single vertical-leaning bond always gets 2 or 3 without hyphen patterns, e.g.
                // weights {0.1, 0.5} give 3.
                if (hypenPatterns == 0 && bondCount == 1) {
                    labelDir = weights[1] > 0 ? 3 : 2;
                }
            }

            // Angles are sorted so absphi is the smaller; the two branches are mirror images split
            // by whether the gap exceeds pi, e.g. -2.8 and 0.5 rad differ by 3.3 and give 3.
            if (labelDir == 0 && bondCount == 2) {
                double absphi = getBondPhi(atom, 0, transform3D);
                double absphi1 = getBondPhi(atom, 1, transform3D);
                if (absphi > absphi1) {
                    double temp = absphi;
                    absphi = absphi1;
                    absphi1 = temp;
                }
                double absphi2left = (3d / 4d) * Math.PI;
                double absphi2right = (1d / 4d) * Math.PI;
                if (absphi < -absphi2left && absphi1 < absphi2right && absphi1 > -absphi2right) {
                    if (absphi1 - absphi > Math.PI) {
                        labelDir = 3;
                    } else {
                        labelDir = 2;
                    }
                } else if (absphi > -absphi2right && absphi < absphi2right && absphi1 > absphi2left) {
                    if (absphi1 - absphi > Math.PI) {
                        labelDir = 2;
                    } else {
                        labelDir = 3;
                    }
                }
            }
        }
        return labelDir;
    }


    private static double getBondPhi(MolAtom atom, int i, CTransform3D transform3D) {
        DPoint3 atomLoc = atom.getLocation();
        if (transform3D != null) {
            // The atom's location is transformed on every call, so each bond angle uses
            // transformed coordinates for both ends.
            transform3D.transform(atomLoc);
        }
        MolBond bond = atom.getBond(i);
        DPoint3 otherAtomLoc = new DPoint3();
        bond.getOtherAtom(atom).getLocation(otherAtomLoc);
        if (transform3D != null) {
            transform3D.transform(otherAtomLoc);
        }
        return atomLoc.angle2D(otherAtomLoc.x, otherAtomLoc.y);
    }


    private static boolean hasNorthSouthBond(MolAtom atom, CTransform3D transform3D, boolean NORTH, boolean useHydrogens) {
        int bondCount = atom.getBondCount();
        // Without hydrogens only the first bondCount minus explicit H count bonds are scanned.
        int rangeLimit = useHydrogens ? bondCount : (bondCount - atom.getExplicitHcount());

        // flips the sign of the vertical offset for the south direction
        int flag = NORTH ? 1 : -1;

        double dx = 0, v = 0;
        DPoint3 ap = atom.getLocation();
        // Not null-checked; callers only reach here after a non-null transform gave a nonzero
        // vertical weight.
        transform3D.transform(ap);
        DPoint3 p = new DPoint3();

        for (int i = 0; i < rangeLimit; i++) {
            MolBond hbond = atom.getBond(i);
            MolAtom o = hbond.getOtherAtom(atom);
            if (o.getAtno() == 0) {
                if (!useHydrogens) {
                    continue;
                }
            }
            o.getLocation(p);
            transform3D.transform(p);
            double l = hbond.getLength();
            // Offsets are divided by bond length, so 0.125 is a fraction of it: dx 0.05 and v 0.99
            // with NORTH returns true.
            dx = (p.x - ap.x) / l;
            v = (p.y - ap.y) / l;
            if (Math.abs(dx) < 0.125 && flag * v > 0) {
                return true;
            }
        }
        return false;
    }
}
