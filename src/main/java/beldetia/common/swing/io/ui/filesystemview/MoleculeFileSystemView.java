package beldetia.common.swing.io.ui.filesystemview;

/**
 * Marks a {@link javax.swing.filechooser.FileSystemView} for molecule file choosers.
 */
public interface MoleculeFileSystemView {
}
