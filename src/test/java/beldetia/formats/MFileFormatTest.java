package beldetia.formats;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The format table as recognition and the file choosers read it.
 */
class MFileFormatTest {

    @Test
    void mimeTypeIsKept() {
        assertEquals("chemical/x-mdl-sdfile", MFileFormat.SDF.getMIMEType());
    }

    @Test
    void everyNameOfAFormatWithoutRecognizerHasAPriority() {
        // CSMOL_OUT ("csmol csrgf") keeps csmol at the 12 that the cs input entry gave it
        assertEquals(10, MFileFormat.getSubFormatPriority("csrgf"));
        assertEquals(12, MFileFormat.getSubFormatPriority("csmol"));
    }
}
