package beldetia.core.structure;

/**
 * Marker of molecules that a builder creates.
 */
public interface MoleculeForBuilder extends StructureForBuilder {
}
