package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MoleculeGraph;

/**
 * Depth ordering for painting 3D structures back to front.
 */
public class Threedim {

    private Threedim() {
    }

    /**
     * Sorts the first {@code count} coordinates by increasing depth, so the farthest comes first
     * and nearer ones paint over it. The depth of a point is the z of its image under {@code tr}
     * (a larger z is nearer the viewer), or its own z if {@code tr} is null. The coordinates
     * themselves are not transformed. {@code labels}, when not null, is reordered in step, so
     * labels[i] stays with coordinates[i]. Points of equal depth keep their order.
     *
     * @param graph the structure being painted; the order depends on the points alone
     * @param coordinates the points to sort
     * @param count how many of the points to sort
     * @param labels objects to reorder with the points, or null
     * @param tr the transformation giving the depth, or null
     */
    public static void zsort(MoleculeGraph graph, DPoint3[] coordinates, int count,
            Object[] labels, CTransform3D tr) {
        double[] depths = new double[count];
        for (int i = 0; i < count; i++) {
            DPoint3 p = new DPoint3(coordinates[i]);
            if (tr != null) {
                tr.transform(p);
            }
            depths[i] = p.z;
        }
        // Insertion sort: stable, and the counts painted at once are small.
        for (int i = 1; i < count; i++) {
            double d = depths[i];
            DPoint3 c = coordinates[i];
            Object l = labels != null ? labels[i] : null;
            int j = i - 1;
            while (j >= 0 && depths[j] > d) {
                depths[j + 1] = depths[j];
                coordinates[j + 1] = coordinates[j];
                if (labels != null) {
                    labels[j + 1] = labels[j];
                }
                j--;
            }
            depths[j + 1] = d;
            coordinates[j + 1] = c;
            if (labels != null) {
                labels[j + 1] = l;
            }
        }
    }
}
