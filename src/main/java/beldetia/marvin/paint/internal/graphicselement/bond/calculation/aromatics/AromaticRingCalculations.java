package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the rings that are drawn with a circle: the smallest rings whose bonds are all aromatic
 * bonds.
 */
public class AromaticRingCalculations {

    private final MoleculeGraph graph;
    /**
     * Bond indices of each aromatic ring, in the order of the SSSR.
     */
    private final List<int[]> rings = new ArrayList<int[]>();

    public AromaticRingCalculations(MoleculeGraph graph) {
        this.graph = graph;
        int[][] sssrBonds = graph.getSSSRBonds();
        for (int[] ring : sssrBonds) {
            if (isAromatic(ring)) {
                rings.add(ring);
            }
        }
    }

    private boolean isAromatic(int[] ring) {
        if (ring.length < 3) {
            return false;
        }
        for (int b : ring) {
            if (graph.getBond(b).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the bonds of all aromatic rings
     */
    public List<MolBond> getAromaticRingBonds() {
        List<MolBond> result = new ArrayList<MolBond>();
        for (int[] ring : rings) {
            for (int b : ring) {
                result.add(graph.getBond(b));
            }
        }
        return result;
    }

    /**
     * Places a circle in each aromatic ring. The centre is the mean of the ring atoms' graphical
     * positions; the inner radius is the distance from the centre to the nearest ring bond.
     *
     * @param pointCalculator maps atom coordinates to graphical coordinates
     * @return one entry per aromatic ring
     */
    public List<RingData> calculateAromaticRingCircles(GraphicalPointCalculator pointCalculator) {
        List<RingData> result = new ArrayList<RingData>();
        MDocument doc = graph.getDocument();
        for (int[] ring : rings) {
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            List<Line2D> lines = new ArrayList<Line2D>();
            for (int b : ring) {
                MolBond bond = graph.getBond(b);
                DPoint3 p1 = bond.getAtom1().getLocation();
                DPoint3 p2 = bond.getAtom2().getLocation();
                pointCalculator.calcGP(p1);
                pointCalculator.calcGP(p2);
                lines.add(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
                if (!atoms.contains(bond.getAtom1())) {
                    atoms.add(bond.getAtom1());
                }
                if (!atoms.contains(bond.getAtom2())) {
                    atoms.add(bond.getAtom2());
                }
            }
            double cx = 0, cy = 0;
            boolean selected = true;
            for (MolAtom atom : atoms) {
                DPoint3 p = atom.getLocation();
                pointCalculator.calcGP(p);
                cx += p.x;
                cy += p.y;
                selected &= atom.isSelected();
            }
            cx /= atoms.size();
            cy /= atoms.size();
            double inner = Double.MAX_VALUE;
            for (Line2D line : lines) {
                inner = Math.min(inner, line.ptLineDist(cx, cy));
            }
            result.add(new RingData(new Point2D.Double(cx, cy), inner, selected,
                    getSetColor(doc, ring), getSetThickness(doc, ring)));
        }
        return result;
    }

    /**
     * The bond set shared by all bonds of the ring, or -1 if they belong to different sets.
     */
    private int getCommonSet(int[] ring) {
        int set = graph.getBond(ring[0]).getSetSeq();
        for (int b : ring) {
            if (graph.getBond(b).getSetSeq() != set) {
                return -1;
            }
        }
        return set;
    }

    private Color getSetColor(MDocument doc, int[] ring) {
        int set = getCommonSet(ring);
        if (doc == null || set <= 0) {
            return null;
        }
        return doc.getBondSetColor(set);
    }

    private Double getSetThickness(MDocument doc, int[] ring) {
        int set = getCommonSet(ring);
        if (doc == null || set < 0) {
            return null;
        }
        double thickness = doc.getBondSetThickness(set);
        return thickness != 0 ? Double.valueOf(thickness) : null;
    }
}
