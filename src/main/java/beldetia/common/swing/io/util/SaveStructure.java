package beldetia.common.swing.io.util;

/**
 * How the structures of a save are written: all together as one molecule, each as a record of
 * one file, or each into a file of its own.
 */
public enum SaveStructure {
    SingleMolecule,
    MultipleMolecule,
    MultippleFile
}
