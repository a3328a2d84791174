package beldetia.struc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The element and isotope tables as the formula, mass and valence calculations read them.
 */
class PeriodicSystemTest {

    @Test
    void standardAndIsotopeMassesForFormulaAndExactMass() {
        // ethanol, C2H6O: average mass from the standard atomic weights
        double mass = 2 * PeriodicSystem.getMass(6) + 6 * PeriodicSystem.getMass(1) + PeriodicSystem.getMass(8);
        assertEquals(46.068, mass, 0.001);
        // exact mass from the most frequent natural isotopes
        assertEquals(12, PeriodicSystem.getMostFrequentNaturalIsotope(6));
        assertEquals(35, PeriodicSystem.getMostFrequentNaturalIsotope(17));
        double exact = 2 * PeriodicSystem.getMass(6, PeriodicSystem.getMostFrequentNaturalIsotope(6))
                + 6 * PeriodicSystem.getMass(1, PeriodicSystem.getMostFrequentNaturalIsotope(1))
                + PeriodicSystem.getMass(8, PeriodicSystem.getMostFrequentNaturalIsotope(8));
        assertEquals(46.041865, exact, 1e-6);
        // labelled atoms: deuterium, carbon-13; an unknown isotope has no mass
        assertEquals(2.014102, PeriodicSystem.getMass(1, 2), 1e-6);
        assertEquals(13.003355, PeriodicSystem.getMass(6, 13), 1e-6);
        assertEquals(0.0, PeriodicSystem.getMass(6, 99));
        // an element without a stable isotope has no most frequent one
        assertEquals(0, PeriodicSystem.getMostFrequentNaturalIsotope(43));
    }

    @Test
    void symbolsResolveBothWays() {
        for (int atno = 1; atno <= PeriodicSystem.getElementCount(); atno++) {
            assertEquals(atno, PeriodicSystem.findAtomicNumber(PeriodicSystem.getSymbol(atno)));
        }
        assertEquals(1, PeriodicSystem.findAtomicNumber("D"));
        assertThrows(IllegalArgumentException.class, () -> PeriodicSystem.findAtomicNumber("Xx"));
    }

    @Test
    void columnsChooseTheElementFamilies() {
        // the valence check picks its rules by column
        int[][] atnoColumn = {{1, 1}, {2, 18}, {5, 13}, {6, 14}, {7, 15}, {8, 16}, {17, 17}, {11, 1},
            {12, 2}, {26, 8}, {35, 17}, {50, 14}, {57, 3}, {71, 3}, {72, 4}, {83, 15}, {92, 3}};
        for (int[] ac : atnoColumn) {
            assertEquals(ac[1], PeriodicSystem.getColumn(ac[0]), PeriodicSystem.getSymbol(ac[0]));
        }
        assertEquals(0, PeriodicSystem.getColumn(0));
        assertTrue(PeriodicSystem.isAlkaliMetal(11));
        assertFalse(PeriodicSystem.isAlkaliMetal(1));
        assertTrue(PeriodicSystem.isTransitionMetal(26));
        assertFalse(PeriodicSystem.isTransitionMetal(57));
        assertTrue(PeriodicSystem.isOtherMetal(50));
        assertTrue(PeriodicSystem.isNobleGas(54));
    }
}
