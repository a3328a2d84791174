package beldetia.struc.util.atomutil;

import beldetia.struc.ExtraAtomProperties;
import beldetia.struc.MolAtom;

/**
 * Writes query properties into atom labels.
 */
public class LabelHelper {

    /**
     * Appends a query property with a one letter tag. {@link ExtraAtomProperties#Q_TRUE} writes
     * the tag alone, {@link ExtraAtomProperties#Q_INC} tag "+", {@link ExtraAtomProperties#Q_DEC}
     * tag "-", -2 tag "*"; other negative values write nothing.
     *
     * @param buff  the label
     * @param tag   the tag of the property
     * @param value the value of the property
     * @return true if something was written
     */
    public static boolean appendQProp(StringBuffer buff, char tag, int value) {
        return appendQProp(buff, String.valueOf(tag), value);
    }

    /**
     * Appends the query property of the atom with the given key, as its key followed by its
     * value. An integer value is written as by {@link #appendQProp(StringBuffer, char, int)}.
     *
     * @param atom the atom
     * @param buff the label
     * @param key  the key of the property
     * @return true if something was written
     */
    public static boolean appendQProp(MolAtom atom, StringBuffer buff, String key) {
        Object value = atom.getQProp(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Integer) {
            return appendQProp(buff, key, ((Integer) value).intValue());
        }
        buff.append(key).append(value);
        return true;
    }

    /**
     * Appends the aromaticity condition: "a" for aromatic (1), "A" for aliphatic (2).
     *
     * @param buff      the label
     * @param aromatic  the query aromaticity
     */
    public static void appendQueryAromaticity(StringBuffer buff, int aromatic) {
        if (aromatic == 1) {
            buff.append('a');
        } else if (aromatic == 2) {
            buff.append('A');
        }
    }

    private static boolean appendQProp(StringBuffer buff, String tag, int value) {
        if (value >= 0) {
            buff.append(tag);
            if (value != ExtraAtomProperties.Q_TRUE) {
                buff.append((value == ExtraAtomProperties.Q_INC) ? "+"
                        : ((value == ExtraAtomProperties.Q_DEC) ? "-" : String.valueOf(value)));
            }
            return true;
        } else if (value == -2) {
            buff.append(tag).append('*');
            return true;
        }
        return false;
    }
}
