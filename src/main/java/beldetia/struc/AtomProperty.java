/*
 * Maps radical states to integer codes and back. The codes are not contiguous: 5, 8 and 9 have no
 * constant. forIntValue returns null for any code that is not listed, so callers must check for
 * null.
 */
package beldetia.struc;

public final class AtomProperty {

    public enum Radical {

        NO_RADICAL(0), MONOVALENT(1), DIVALENT(2), DIVALENT_SINGLET(6), DIVALENT_TRIPLET(10), TRIVALENT(3), TRIVALENT_DOUBLET(7), TRIVALENT_QUARTET(11), QUADRIVALENT(4);
        private final int radicalAsInt;

        private Radical(int radical) {
            radicalAsInt = radical;
        }

        public int getIntValue() {
            return radicalAsInt;
        }

        /**
         * The switch must stay in step with the constructor arguments; for example, forIntValue(7)
         * returns TRIVALENT_DOUBLET, while forIntValue(5) returns null.
         */
        public static Radical forIntValue(int intValue) {
            switch (intValue) {
                case 0:
                    return NO_RADICAL;
                case 1:
                    return MONOVALENT;
                case 2:
                    return DIVALENT;
                case 3:
                    return TRIVALENT;
                case 4:
                    return QUADRIVALENT;
                case 6:
                    return DIVALENT_SINGLET;
                case 7:
                    return TRIVALENT_DOUBLET;
                case 10:
                    return DIVALENT_TRIPLET;
                case 11:
                    return TRIVALENT_QUARTET;
            }
            return null;
        }
    }

}
