/*
 * Holds amino-acid sgroups grouped into rows, each row a mutable list, plus an optional bond
 * recorded as the cyclic bond. Amino acids are appended either to the last row, which is created
 * on the first add, or to an explicitly chosen row that must already belong to this sequence.
 * Every lookup compares sgroups by identity, not equals. sortRows reorders the rows by the y
 * coordinate of each row's first amino acid, highest first.
 */
package beldetia.struc.sgroup.sequence;

import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Sequence implements Iterable<List<AminoAcidSgroup>> {
    private MolBond cyclicBond;
    private List<List<AminoAcidSgroup>> rows;

    public Sequence() {
        this.cyclicBond = null;
        this.rows = null;
        this.rows = new ArrayList<List<AminoAcidSgroup>>();
    }

    public void setCyclicBond(MolBond cyclicBond) {
        this.cyclicBond = cyclicBond;
    }

    public MolBond getCyclicBond() {
        return cyclicBond;
    }

    public void addEmptyRow() {
        rows.add(new ArrayList<AminoAcidSgroup>());
    }

    public void addRow(List<AminoAcidSgroup> row) {
        rows.add(row);
    }

    /**
     * Scans rows in order and returns the first row holding this exact instance, or null when no
     * row holds it.
     */
    public List<AminoAcidSgroup> getRow(AminoAcidSgroup aminoAcid) {
        for (List<AminoAcidSgroup> row : rows) {
            for (AminoAcidSgroup aa : row) {
                if (aa == aminoAcid) {
                    return row;
                }
            }
        }
        return null;
    }

    public boolean contains(AminoAcidSgroup aminoAcid) {
        for (List<AminoAcidSgroup> row : rows) {
            for (AminoAcidSgroup aa : row) {
                if (aa == aminoAcid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null only when there are no rows; the last row must be non-empty, because an empty
     * one (e.g. after addEmptyRow) makes lastRow.get(-1) throw IndexOutOfBoundsException.
     */
    public AminoAcidSgroup getLastAminoAcid() {
        if (rows.isEmpty()) {
            return null;
        }
        List<AminoAcidSgroup> lastRow = rows.get(rows.size() - 1);
        return lastRow.get(lastRow.size() - 1);
    }

    /**
     * The row must be one of this sequence's own list objects, checked by identity, so an equal
     * but separate list is rejected with IllegalArgumentException.
     */
    public void addAminoAcidToRow(AminoAcidSgroup aminoAcid, List<AminoAcidSgroup> row) {
        boolean held = false;
        for (List<AminoAcidSgroup> r : rows) {
            held |= r == row;
        }
        if (!held) {
            throw new IllegalArgumentException("The given row is not part of the sequence");
        }
        row.add(aminoAcid);
    }

    /**
     * With no rows a new row is created holding the amino acid; otherwise it goes to the end of
     * the last row, even if that row is empty.
     */
    public void addAminoAcid(AminoAcidSgroup aminoAcid) {
        if (rows.isEmpty()) {
            List<AminoAcidSgroup> row = new ArrayList<AminoAcidSgroup>();
            row.add(aminoAcid);
            rows.add(row);
        } else {
            List<AminoAcidSgroup> row = rows.get(rows.size() - 1);
            row.add(aminoAcid);
        }
    }

    public void clearRows() {
        rows.clear();
    }

    /**
     * Flattens all rows, in row order, into a new list, so adding to or removing from the result
     * leaves the rows unchanged.
     */
    public List<AminoAcidSgroup> getRowsList() {
        List<AminoAcidSgroup> aminoAcids = new ArrayList<AminoAcidSgroup>();
        for (List<AminoAcidSgroup> row : rows) {
            aminoAcids.addAll(row);
        }
        return aminoAcids;
    }

    public int getAminoAcidCount() {
        int size = 0;
        for (List<AminoAcidSgroup> row : rows) {
            size += row.size();
        }
        return size;
    }

    @Override
    public Iterator<List<AminoAcidSgroup>> iterator() {
        // Iterates the live row list, so removing through the iterator removes rows from this
        // sequence.
        return rows.iterator();
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<AminoAcidSgroup> getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    /**
     * Descending y: a row starting at y 3.0 sorts before one starting at y 1.0, and rows with
     * equal y keep their order because Collections.sort is stable; every row must be non-empty
     * since row.get(0) is read.
     */
    public void sortRows() {
        Collections.sort(rows, new Comparator<List<AminoAcidSgroup>>() {
            @Override
            public int compare(List<AminoAcidSgroup> row1, List<AminoAcidSgroup> row2) {
                if (getYCoordinate(row1.get(0)) > getYCoordinate(row2.get(0))) {
                    return -1;
                } else if (getYCoordinate(row1.get(0)) < getYCoordinate(row2.get(0))) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * An expanded amino acid is positioned by the atom of attachment point 1, a contracted one by
     * its superatom; the assert is only checked when assertions are enabled.
     */
    private double getYCoordinate(AminoAcidSgroup aminoAcid) {
        double yCoord;
        if (aminoAcid.isExpanded()) {
            assert aminoAcid.getAttachmentPointOrders().contains(1);
            yCoord = aminoAcid.getAttachmentPoint(1).getAtom().getY();
        } else {
            yCoord = aminoAcid.getSuperAtom().getY();
        }
        return yCoord;
    }
}
