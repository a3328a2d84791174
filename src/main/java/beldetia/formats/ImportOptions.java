package beldetia.formats;

/**
 * Import settings. Their <code>toString()</code> gives the "format:options"
 * string that {@link MolImporter} takes.
 *
 * @see ImporterFactory
 */
public interface ImportOptions {
}
