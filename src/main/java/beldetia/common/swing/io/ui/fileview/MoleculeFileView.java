package beldetia.common.swing.io.ui.fileview;

/**
 * Marks a {@link javax.swing.filechooser.FileView} for molecule file choosers.
 */
public interface MoleculeFileView {
}
