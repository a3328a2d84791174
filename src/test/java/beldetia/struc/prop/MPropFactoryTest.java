/*
 * Checks that MPropFactory builds typed properties from a type name plus text, the way importers
 * read them, and wraps plain Java objects by their runtime type. Scalars and arrays come from
 * createScalar and createArray, and XSD type names go through the XSD variants. A fully qualified
 * class name is loaded by reflection. Names that do not resolve to a property class give
 * MolFormatException. The last test sends an object property through SDF export and import.
 */
package beldetia.struc.prop;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Properties made from type names and text, as the importers read them.
 */
class MPropFactoryTest {

    @Test
    void builtInTypesAreParsedFromText() throws Exception {
        assertEquals(12, ((MIntegerProp) MPropFactory.createScalar("integer", "12")).intValue());
        assertEquals(2.5, ((MDoubleProp) MPropFactory.createScalar("double", "2.5")).doubleValue());
        assertTrue(((MBooleanProp) MPropFactory.createScalar("boolean", "true")).booleanValue());
        // Three space-separated tokens with a stated size of 3 give the int array {4, 5, 6}.
        assertArrayEquals(new int[] {4, 5, 6},
                ((MIntegerArrayProp) MPropFactory.createArray("integer", "4 5 6", 3, -1)).getIntArray());
    }

    @Test
    void xsdTypesMapToPropertyTypesAndUnknownScalarsStayText() throws Exception {
        MProp d = MPropFactory.createScalarXSD("decimal", "0.25");
        assertEquals(0.25, ((MDoubleProp) d).doubleValue());
        // An XSD type with no mapped property type keeps its text unchanged as a string property.
        MProp s = MPropFactory.createScalarXSD("dateTime", "2001-01-01");
        assertEquals("2001-01-01", ((MStringProp) s).stringValue());
        // The XSD "int" array of two tokens reports an array size of 2, its token count.
        MProp a = MPropFactory.createArrayXSD("int", "7 8", 2, -1);
        assertEquals(2, a.getPropArraySize());
    }

    @Test
    void propertyClassIsFoundByItsFullName() throws Exception {
        // The class has only a (String) constructor; the factory first asks for a
        // (String, MProgressMonitor) one, so the monitor class must load.
        MProp p = MPropFactory.createScalar("beldetia.struc.prop.MStringProp", "abc");
        assertEquals("abc", ((MStringProp) p).stringValue());
    }

    @Test
    void classesThatAreNotPropertiesAreRefused() {
        // StringBuilder loads but is not a property class, and an unresolvable name does not load
        // at all; both end in MolFormatException rather than a class or cast error.
        assertThrows(MolFormatException.class,
                () -> MPropFactory.createScalar("java.lang.StringBuilder", "abc"));
        assertThrows(MolFormatException.class,
                () -> MPropFactory.createScalar("NoSuchProperty", "abc"));
    }

    @Test
    void objectsAreWrappedByTheirType() {
        assertEquals("integer", MPropFactory.getMProp(Integer.valueOf(3)).getPropType());
        assertEquals("double", MPropFactory.getMProp(new double[] {1, 2}).getPropType());
        assertEquals(2, MPropFactory.getMProp(new double[] {1, 2}).getPropArraySize());
        // A scalar wrapper reports array size -1, while the double array above reports its length,
        // 2.
        assertEquals(-1, MPropFactory.getMProp("s").getPropArraySize());
        // A type without a dedicated property class falls back to the generic "object" type.
        assertEquals("object", MPropFactory.getMProp(new StringBuilder()).getPropType());
    }

    @Test
    void objectPropertyReadsBackFromSdfButNoOtherClass() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        // The list mixes Long, String, Date, Color and DPoint3, so every element type must survive
        // the SDF round trip for the whole-list equality to hold.
        List<Object> value = new ArrayList<Object>(Arrays.asList(1L, "a", new Date(0), Color.RED,
                new DPoint3(1, 2, 3)));
        mol.properties().set("obj", MPropFactory.getMProp(value));
        Molecule back = MolImporter.importMol(MolExporter.exportToFormat(mol, "sdf"));
        assertEquals(value, back.properties().get("obj").getPropValue());

        // A java.awt.Point is not among the classes the factory rebuilds, so parsing the text of
        // its object property throws MolFormatException.
        String point = new MObjectProp(new Point(1, 2)).toString();
        assertThrows(MolFormatException.class, () -> MPropFactory.createScalar("object", point));
    }
}
