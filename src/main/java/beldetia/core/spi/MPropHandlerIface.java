package beldetia.core.spi;

import beldetia.struc.MProp;

/**
 * Converts properties to and from text. The I/O module implements it and the property classes
 * load the implementation by name.
 */
public interface MPropHandlerIface {

    /**
     * Returns the string form of a property.
     * @param prop the property
     * @param format the format name, or null
     * @return the string form
     */
    String convertToString(MProp prop, String format);

    /**
     * Returns the string form of a property.
     * @param prop the property
     * @param format the format name, or null
     * @param mode format dependent options
     * @return the string form
     */
    String convertToString(MProp prop, String format, int mode);

    /**
     * Imports a molecule from its string form.
     * @param s the molecule source
     * @return the molecule
     */
    Object parseMolecule(String s);
}
