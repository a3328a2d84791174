package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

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
        assertArrayEquals(new int[] {4, 5, 6},
                ((MIntegerArrayProp) MPropFactory.createArray("integer", "4 5 6", 3, -1)).getIntArray());
    }

    @Test
    void xsdTypesMapToPropertyTypesAndUnknownScalarsStayText() throws Exception {
        MProp d = MPropFactory.createScalarXSD("decimal", "0.25");
        assertEquals(0.25, ((MDoubleProp) d).doubleValue());
        MProp s = MPropFactory.createScalarXSD("dateTime", "2001-01-01");
        assertEquals("2001-01-01", ((MStringProp) s).stringValue());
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
        assertEquals(-1, MPropFactory.getMProp("s").getPropArraySize());
        assertEquals("object", MPropFactory.getMProp(new StringBuilder()).getPropType());
    }
}
