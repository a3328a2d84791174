package beldetia.core.structure;

/**
 * Marker of documents that a builder creates.
 */
public interface DocumentForBuilder {
}
