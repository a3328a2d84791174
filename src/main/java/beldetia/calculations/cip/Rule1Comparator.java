/*
 * Applies CIP rule 1 as a comparator: a larger weight ranks first, and then a larger mass. An
 * unspecified mass of 0 on a real atom is replaced by the standard mass for its atomic number,
 * while phantoms keep 0. A negative result means o1 ranks ahead, so heavier objects sort earlier.
 */
package beldetia.calculations.cip;

import beldetia.struc.PeriodicSystem;

import java.util.Comparator;

final class Rule1Comparator implements Comparator<CIPObject> {


    @Override
    public int compare(final CIPObject o1, final CIPObject o2) {
        final double diff = o2.getWeight() - o1.getWeight();
        if (diff != 0) {
            return (int) Math.signum(diff);
        }
        double m1 = o2.getMassNo();
        double m2 = o1.getMassNo();
        // Masses are compared only when at least one object has a nonzero mass number; for
        // example, a carbon with mass 13 is compared against the standard mass of the other
        // carbon.
        if (m2 != 0 || m1 != 0) {
            if (!o1.isPhantom()) {
                m2 = (m2 == 0) ? PeriodicSystem.getMass((int) o1.getWeight()) : m2;
            }
            if (!o2.isPhantom()) {
                m1 = (m1 == 0) ? PeriodicSystem.getMass((int) o2.getWeight()) : m1;
            }

            final double mDiff = (int) Math.signum(m1 - m2);
            if (mDiff != 0) {
                return (int) mDiff;
            }
        }

        return 0;
    }
}
