/*
 * Turns attribute strings from CML scalar elements into Java values: index-to-double and
 * index-to-font maps, whitespace-separated double arrays, and single values whose Java type is
 * picked by an XSD type name. getValue does that last conversion for both readAtomProperties and
 * readBondProperties. readAtomProperties stores the result on the atom. readBondProperties appends
 * the name and value to ParsedData's parallel lists. A missing title, missing value or badly
 * shaped entry raises MolFormatException naming the property.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MFont;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parses properties from a &quot;scalar&quot; element from a cml file
 */
public class PropertyReader {
    /**
     * Parses properties, which have a set of 'integer' 'double' pairs
     *
     * @param str          the string of the property list
     * @param propertyName the name of the property that is read
     * @return parsed property
     * @throws MolFormatException
     */
    static Map<Integer, Double> readSetLT(String str, String propertyName)
            throws MolFormatException {
        if (str == null) {
            return null;
        }

        // Commas, spaces, tabs and line breaks all separate entries, so "1:0.5, 2:1.5" gives the
        // tokens "1:0.5" and "2:1.5".
        StringTokenizer st = new StringTokenizer(str, ", \t\n\r");
        int count = st.countTokens();

        Map ht = new HashMap();

        for (int i = 0; i < count; i++) {
            String token = st.nextToken();
            int ptr = token.indexOf(':');

            // Every token must hold a colon separating the integer index from its value; one token
            // without it fails the whole property.
            if (ptr < 0) {
                throw new MolFormatException("MDocument property \""
                        + propertyName + "\" is in bad format");
            }

            int key = Integer.parseInt(token.substring(0, ptr));
            // The split is at the first colon: "3:2.5" maps key 3 to 2.5.
            Object value = Double.valueOf(token.substring(ptr + 1));
            ht.put(new Integer(key), value);
        }

        return ht;
    }

    /**
     * Parses double type property
     *
     * @param str          the string to parse
     * @param propertyName name of the property that should be parsed
     * @return the property
     * @throws MolFormatException
     */
    static double readDoubleValue(String str, String propertyName)
            throws MolFormatException {
        double value = 0.;

        try {
            value = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            throw new MolFormatException("MDocument property \"" + propertyName
                    + "\" is in bad format," + " double expected.");
        }

        return value;
    }

    /**
     * Parses font property
     *
     * @param str          the string to read the property from
     * @param propertyName the name of the property that should be parsed
     * @return the parsed property
     * @throws MolFormatException
     */
    static Map<Integer, MFont> readSetFont(String str, String propertyName)
            throws MolFormatException {
        if (str == null) {
            return null;
        }

        // Unlike readSetLT, a space does not separate entries here, so the font text after the
        // colon may contain spaces.
        StringTokenizer st = new StringTokenizer(str, ",\t\n\r");
        int count = st.countTokens();
        Map ht = new HashMap();

        for (int i = 0; i < count; i++) {
            String token = st.nextToken();
            int ptr = token.indexOf(':');

            if (ptr < 0) {
                throw new MolFormatException("MDocument property \""
                        + propertyName + "\" is in bad format");
            }

            int key = Integer.parseInt(token.substring(0, ptr));
            // Only the first colon splits the token, so any later colons stay in the text passed
            // to MFont.
            Object value = new MFont(token.substring(ptr + 1));
            ht.put(new Integer(key), value);
        }

        return ht;
    }

    /**
     * Splits on default whitespace: "1.0 2.5" gives [1.0, 2.5], an empty string gives a
     * zero-length array, and null gives null.
     */
    static double[] getTagPropertyAsDoubleArray(String val)
            throws MolFormatException {
        if (val != null) {
            StringTokenizer stok = new StringTokenizer(val);
            int count = stok.countTokens();

            try {
                double[] ret = new double[count];

                for (int i = 0; i < count; i++) {
                    ret[i] = Double.valueOf(stok.nextToken()).doubleValue();
                }

                return ret;
            } catch (NumberFormatException e) {
                throw new MolFormatException(
                        "invalid number in floating point array");
            }
        }

        return null;
    }

    /**
     * type is the XSD name without its "xsd:" prefix. An unlisted type returns null. Bad text for
     * integer, double or float throws NumberFormatException. "boolean" yields true only for "true"
     * in any case, and false for any other text.
     */
    static Object getValue(String str, String type) {
        Object value = null;

        if (type.equals("string")) {
            value = str;
        } else if (type.equals("integer")) {
            value = Integer.valueOf(str);
        } else if (type.equals("boolean")) {
            value = Boolean.valueOf(str);
        } else if (type.equals("double")) {
            value = Double.valueOf(str);
        } else if (type.equals("float")) {
            value = Float.valueOf(str);
        }

        return value;
    }

    // valid for XML begining with '<scalar dataType= "xsd" ...'
    static void readAtomProperties(String name, String type, String val,
                                   MolAtom atom) throws MolFormatException {
        if (name == null) {
            throw new MolFormatException(
                    "Missing title attribute in <scalar>" + " tag of atom description");
        }

        if (val == null) {
            throw new MolFormatException(
                    "Missing value attribute in <scalar>" + " tag of atom description");
        }

        if ((type == null) && !val.equals("")) {
            throw new MolFormatException(
                    "Missing dataType attribute in <scalar>" +
                            " tag of atom description");
        }

        if (type == null) {
            atom.putProperty(name, null);
        } else if (type.startsWith("xsd:")) {
            Object value = getValue(val, type.substring(4));
            atom.putProperty(name, value);
        }
    }

    // valid for XML begining with '<scalar dataType= "xsd' ...'
    static void readBondProperties(String name, String type, String val,
                                   ParsedData parsedData)
            throws MolFormatException {
        if (name == null) {
            throw new MolFormatException(
                    "Missing title attribute in <scalar>" + " tag of atom description");
        }

        if (val == null) {
            throw new MolFormatException(
                    "Missing value attribute in <scalar>" + " tag of atom description");
        }

        if ((type == null) && !val.equals("")) {
            throw new MolFormatException(
                    "Missing dataType attribute in <scalar>" +
                            " tag of atom description");
        }

        // Both branches add one entry to each list, which keeps names and values aligned. A
        // non-xsd type adds to neither list.
        if (type == null) {
            parsedData.bondPropertyNames.add(name);
            parsedData.bondPropertyValues.add(null);
        } else if (type.startsWith("xsd:")) {
            String val_type = type.substring(4);
            parsedData.bondPropertyNames.add(name);
            parsedData.bondPropertyValues.add(getValue(val, val_type));
        }
    }
}
