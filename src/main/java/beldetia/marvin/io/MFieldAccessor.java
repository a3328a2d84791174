package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Gives the fields of molecule records, as a table of records shows them.
 */
public abstract class MFieldAccessor {

    /**
     * Returns the molecule of the record.
     */
    public abstract Molecule getMainMolecule(int recordIndex, Molecule record);

    /**
     * Returns the names of the fields of the record.
     */
    public abstract String[] getKeys(int recordIndex, Molecule record);

    /**
     * Puts the values of the named fields into <code>output</code>.
     */
    public abstract void getFields(int recordIndex, Molecule record, String[] fieldNames, MProp[] output);

    /**
     * Sets the values of the named fields.
     */
    public abstract void setFields(int recordIndex, Molecule record, String[] fieldNames, MProp[] values);

    public abstract boolean isEditable(int recordIndex, Molecule record, String fieldName);

    /**
     * Returns the text of a field value; an empty string for null.
     */
    protected static String propToString(MProp prop) {
        return prop != null ? MPropHandler.convertToString(prop, null) : "";
    }
}
