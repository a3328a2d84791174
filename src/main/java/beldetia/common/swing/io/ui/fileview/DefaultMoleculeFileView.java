/*
 * Supplies file chooser icons from the platform FileSystemView's system icon for each file; other
 * FileView queries keep Swing's defaults.
 */
package beldetia.common.swing.io.ui.fileview;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public class DefaultMoleculeFileView extends FileView implements MoleculeFileView {
    
	@Override
	public Icon getIcon(File f) {
		return FileSystemView.getFileSystemView().getSystemIcon(f);
	}
      
}
