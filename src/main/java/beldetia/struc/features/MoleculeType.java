package beldetia.struc.features;

/**
 * The kind of structure a molecule is.
 */
public enum MoleculeType {
    MOLECULE, REACTION, MARKUSH
}
