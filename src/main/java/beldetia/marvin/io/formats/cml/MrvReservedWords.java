package beldetia.marvin.io.formats.cml;

/**
 * Marks the writers of the MRV format, whose element and attribute names are reserved by it.
 */
public interface MrvReservedWords {
}
