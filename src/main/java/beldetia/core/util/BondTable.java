package beldetia.core.util;

import java.util.Arrays;

/**
 * Atom pair to bond index table of a graph: the entry (i, j) is the index of the bond between
 * atoms i and j, or -1 if they are not bonded.
 */
public class BondTable {

    private final int[][] table;

    private BondTable(int[][] table) {
        this.table = table;
    }

    /**
     * @param atomCount the number of atoms
     * @return a table with no bonds
     */
    public static BondTable createBondTable(int atomCount) {
        int[][] table = new int[atomCount][atomCount];
        for (int[] row : table) {
            Arrays.fill(row, -1);
        }
        return new BondTable(table);
    }

    /**
     * @return a deep copy of the table
     */
    public static BondTable cloneBondTable(BondTable btab) {
        int[][] table = new int[btab.table.length][];
        for (int i = 0; i < table.length; i++) {
            table[i] = btab.table[i].clone();
        }
        return new BondTable(table);
    }

    /**
     * @return the index of the bond between atoms i and j, -1 if there is none
     */
    public int getBondIndex(int i, int j) {
        return table[i][j];
    }

    /**
     * Stores the bond of atoms i and j, in both directions.
     */
    public void setBondIndex(int i, int j, int bondIndex) {
        table[i][j] = bondIndex;
        table[j][i] = bondIndex;
    }

    /**
     * @return the row of the atom: the bond index to each atom, -1 where there is no bond
     */
    public int[] getBondIndexesToAtom(int i) {
        return table[i];
    }

    /**
     * @return the whole table as an array of rows
     */
    public int[][] getMatrixArray() {
        return table;
    }
}
