package beldetia.core.structure;

/**
 * Marker of Markush structures that a builder creates.
 */
public interface MarkushStructureForBuilder extends StructureForBuilder {
}
