package beldetia.marvin.io;

import beldetia.common.util.Base64Util;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MByteArrayProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts properties to text and back, as file formats store them.
 * Arrays are written with their elements separated by spaces; molecules in
 * the given molecule format (SMILES if none is given).
 */
public class MPropHandler {

    /**
     * Returns the text of the property stored under <code>key</code>, or
     * null if there is none.
     */
    public static String convertToString(MPropertyContainer props, String key) {
        MProp prop = props.get(key);
        return prop != null ? convertToString(prop, null) : null;
    }

    /**
     * Returns the text of a property.
     *
     * @param fmt the molecule format for molecule properties, or null
     * @throws IllegalArgumentException if the property has no text form
     */
    public static String convertToString(MProp prop, String fmt) {
        if (prop instanceof MStringProp) {
            return ((MStringProp) prop).stringValue();
        } else if (prop instanceof MBooleanProp) {
            return String.valueOf(((MBooleanProp) prop).booleanValue());
        } else if (prop instanceof MIntegerProp) {
            return String.valueOf(((MIntegerProp) prop).intValue());
        } else if (prop instanceof MDoubleProp) {
            return String.valueOf(((MDoubleProp) prop).doubleValue());
        } else if (prop instanceof MIntegerArrayProp) {
            int[] a = (int[]) prop.getPropValue();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; ++i) {
                sb.append(i == 0 ? "" : " ").append(a[i]);
            }
            return sb.toString();
        } else if (prop instanceof MDoubleArrayProp) {
            double[] a = ((MDoubleArrayProp) prop).getDoubleArray();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; ++i) {
                sb.append(i == 0 ? "" : " ").append(a[i]);
            }
            return sb.toString();
        } else if (prop instanceof MFontProp) {
            return ((MFontProp) prop).getFont().getString();
        } else if (prop instanceof MHCoords3DProp) {
            // atom index, vector count, then the x y z of each vector
            Map<Integer, DPoint3[]> map = new TreeMap<Integer, DPoint3[]>((Map<Integer, DPoint3[]>) prop.getPropValue());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, DPoint3[]> e : map.entrySet()) {
                sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append(' ').append(e.getValue().length);
                for (DPoint3 p : e.getValue()) {
                    sb.append(' ').append(p.x).append(' ').append(p.y).append(' ').append(p.z);
                }
            }
            return sb.toString();
        } else if (prop instanceof MMoleculeProp) {
            try {
                return MolExporter.exportToFormat(((MMoleculeProp) prop).getMolecule(), fmt != null ? fmt : "smiles");
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        try {
            if (prop instanceof MByteArrayProp) {
                return Base64Util.encode(((MByteArrayProp) prop).getByteArray());
            } else if (prop instanceof MObjectProp) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(prop.getPropValue());
                out.close();
                return Base64Util.encode(bytes.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Cannot convert " + prop.getPropType() + " property to text");
    }

    /**
     * Creates a scalar property from its type name and text, such as
     * "integer" and "12".
     */
    public static MProp createScalar(String type, String data) throws MolFormatException {
        return MPropFactory.createScalar(type, data);
    }

    /**
     * Creates an array property of <code>n</code> elements (-1 if unknown)
     * from text whose elements are separated by <code>delim</code>.
     */
    public static MProp createArray(String type, String data, int n, char delim) throws MolFormatException {
        return MPropFactory.createArray(type, data, n, delim);
    }

    /**
     * Creates a scalar property from an XML Schema type such as "xsd:double";
     * a missing type gives a string property.
     */
    public static MProp stringToScalar(String type, String data) throws MolFormatException {
        return type == null ? new MStringProp(data) : MPropFactory.createScalarXSD(xsdType(type), data);
    }

    /**
     * Creates an array property from an XML Schema type such as "xsd:integer".
     *
     * @param n the number of elements, -1 if unknown
     * @param delim the separator character, -1 for white space
     */
    public static MProp stringToArray(String type, String data, int n, int delim) throws MolFormatException {
        return MPropFactory.createArrayXSD(xsdType(type), data, n, delim);
    }

    private static String xsdType(String type) {
        return type.startsWith("xsd:") ? type.substring(4) : type;
    }
}
