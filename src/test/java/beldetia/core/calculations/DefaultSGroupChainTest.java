/*
 * Builds chains of contracted one-atom superatom S-groups at chosen places, then checks the lane
 * index of each group and the ends of the lanes that DefaultSGroupChain derives. The chain helper
 * links the groups through attachment points before contracting them, and only then sets each
 * superatom's coordinates. The lanes helper reads the result starting from the first group.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Lanes of a chain of contracted superatom S-groups: a chain drawn in rows gets one lane a row,
 * numbered by the side the chain turns to.
 */
class DefaultSGroupChainTest {

    /**
     * A chain of one-atom superatom S-groups, each joined to the next by attachment points 2 and
     * 1 (in a ring the last also to the first), contracted, with the superatoms at the given places.
     */
    private static SuperatomSgroup[] chain(double[][] places, boolean ring) {
        Molecule mol = new Molecule();
        int n = places.length;
        MolAtom[] atoms = new MolAtom[n];
        SuperatomSgroup[] groups = new SuperatomSgroup[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = new MolAtom(6, places[i][0], places[i][1], 0);
            mol.add(atoms[i]);
            groups[i] = new SuperatomSgroup(mol);
            groups[i].setSubscript("G" + i);
            mol.setSgroupParent(atoms[i], groups[i], true);
        }
        // Since && binds tighter than ||, this reads (i + 1 < n) || (ring && i < n). An open chain
        // of n groups gets n - 1 bonds and a ring gets n, with the modulo closing the last one, so
        // a ring of 4 adds 0-1, 1-2, 2-3 and 3-0.
        for (int i = 0; i + 1 < n || ring && i < n; i++) {
            MolBond b = new MolBond(atoms[i], atoms[(i + 1) % n], 1);
            mol.add(b);
            groups[i].addAttachmentPoint(atoms[i], 2, b);
            groups[(i + 1) % n].addAttachmentPoint(atoms[(i + 1) % n], 1, b);
        }
        for (int i = 0; i < n; i++) {
            groups[i].contract(0);
            // The superatom is placed after contraction, at the same place as its atom.
            groups[i].getSuperAtom().setXY(places[i][0], places[i][1]);
        }
        return groups;
    }

    private static String lanes(SuperatomSgroup[] groups) {
        DefaultSGroupChain chain = DefaultSGroupChain.buildChainFromSgroup(groups[0]);
        StringBuilder sb = new StringBuilder();
        for (SuperatomSgroup g : groups) {
            // Appends one digit per group in array order, so each expected string holds one lane
            // index per superatom.
            sb.append(chain.getLaneIndexOfSgroup(g));
        }
        return sb.toString();
    }

    @Test
    void rowsGetLanesNumberedByTheSideTheChainTurnsTo() {
        double[][] down = {{0, 0}, {1, 0}, {2, 0}, {0, -3}, {1, -3}, {2, -3}};
        double[][] up = {{0, 0}, {1, 0}, {2, 0}, {0, 3}, {1, 3}, {2, 3}};
        // With rows at y 0 and y -3, the first row is lane 0 and the lower row lane 1; with the
        // second row above, the numbering flips.
        assertEquals("000111", lanes(chain(down, false)));
        assertEquals("111000", lanes(chain(up, false)));
    }

    @Test
    void aLaneEndsWhereItsNeighboursLeaveTheLaneAndALaneHoldingAWholeRingIsCutLikeTheRing() {
        SuperatomSgroup[] rows = chain(new double[][] {{0, 0}, {1, 0}, {2, 0}, {0, -3}, {1, -3}, {2, -3}}, false);
        DefaultSGroupChain chain = DefaultSGroupChain.buildChainFromSgroup(rows[0]);
        assertSame(rows[2], chain.getLane(0).getRightEnd());
        assertSame(rows[3], chain.getLane(1).getLeftEnd());

        // The fourth corner sits at y -1.5, off the square, yet all four groups are expected in
        // lane 0, cut between the last group and the first.
        SuperatomSgroup[] square = chain(new double[][] {{0, 0}, {1, 0}, {1, -1}, {0, -1.5}}, true);
        DefaultSGroupChain ring = DefaultSGroupChain.buildChainFromSgroup(square[0]);
        SGroupChain lane = ring.getLane(0);
        assertEquals(4, lane.getSize());
        assertSame(square[0], lane.getLeftEnd());
        assertSame(square[3], lane.getRightEnd());
    }
}
