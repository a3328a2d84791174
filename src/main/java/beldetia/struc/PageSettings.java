/*
 * Holds a document's multipage layout in plain mutable fields with getters and setters, copies it
 * with clone, and stores it in a fixed binary order. writeExternal puts a version byte of 0 before
 * the fields, and readExternal checks that byte and then reads the fields back in the same order,
 * so the two methods must change together. The setters accept any value, including zero or
 * negative counts and lengths.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Multipage layout of a document: whether it is on, the page grid, the page size, the margins
 * and the selected page (0-based). Lengths are in model units.
 */
public class PageSettings implements Cloneable {

    /**
     * The defaults give multipage off, one page in a one-by-one grid, a 20 by 30 page and a margin
     * of 1 on each side.
     */
    private boolean enabled = false;
    private int columnCount = 1;
    private int rowCount = 1;
    private int selectedPage = 0;
    private double width = 20;
    private double height = 30;
    private double leftMargin = 1;
    private double rightMargin = 1;
    private double topMargin = 1;
    private double bottomMargin = 1;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    @Override
    public Object clone() {
        try {
            // Every field is a primitive, so the copy from Object.clone shares no state with the
            // original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable; the checked exception is turned
            // into an error instead of being declared.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Writes the settings: a version byte, then the fields.
     * @param out the output
     * @throws IOException if writing fails
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 0 is the only layout this class writes; readExternal rejects any higher version.
        out.writeByte(0);
        out.writeBoolean(enabled);
        out.writeInt(columnCount);
        out.writeInt(rowCount);
        out.writeInt(selectedPage);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeDouble(leftMargin);
        out.writeDouble(rightMargin);
        out.writeDouble(topMargin);
        out.writeDouble(bottomMargin);
    }

    /**
     * Reads the settings written by {@link #writeExternal(ObjectOutput)}.
     * @param in the input
     * @throws IOException if reading fails
     */
    public void readExternal(ObjectInput in) throws IOException {
        int version = in.readByte();
        // A higher version throws before any field is assigned, so the object keeps its previous
        // settings.
        if (version > 0) {
            throw new IOException("Cannot deserialize page settings with future version (" + version + ")");
        }
        // The order must match writeExternal: one boolean, three ints, then six doubles, which
        // with the version byte comes to 1 + 1 + 12 + 48 = 62 bytes.
        enabled = in.readBoolean();
        columnCount = in.readInt();
        rowCount = in.readInt();
        selectedPage = in.readInt();
        width = in.readDouble();
        height = in.readDouble();
        leftMargin = in.readDouble();
        rightMargin = in.readDouble();
        topMargin = in.readDouble();
        bottomMargin = in.readDouble();
    }
}
