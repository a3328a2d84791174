package beldetia.core.structure;

/**
 * Marker of structures that a builder creates.
 */
public interface StructureForBuilder {
}
