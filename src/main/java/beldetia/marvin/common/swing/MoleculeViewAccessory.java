package beldetia.marvin.common.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Preview of the molecule file selected in a file chooser. It reports the number of records of
 * the file as "maxMolecules", the record shown as "molPosition" (counted from 0), and the state
 * of its preview check box as "chkPreview".
 */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = -2120829826407964911L;

    private final JCheckBox preview = new JCheckBox("Preview", true);
    private final MoleculeViewer viewer = new MoleculeViewer();
    private File file = null;

    /**
     * Creates a preview that gets the selected file through {@link #propertyChange}.
     */
    public MoleculeViewAccessory() {
        super(new BorderLayout());
        add(preview, BorderLayout.NORTH);
        add(viewer, BorderLayout.CENTER);
        preview.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean on = preview.isSelected();
                firePropertyChange("chkPreview", Boolean.valueOf(!on), Boolean.valueOf(on));
                load();
            }
        });
        viewer.addPropertyChangeListener("molPosition", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                firePropertyChange("molPosition", null, e.getNewValue());
            }
        });
    }

    /**
     * Creates a preview of the file selected in the chooser.
     */
    public MoleculeViewAccessory(JFileChooser chooser) {
        this();
        chooser.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
            file = (File) evt.getNewValue();
            load();
        }
    }

    private void load() {
        if (preview.isSelected() && file != null && file.isFile()) {
            viewer.setFile(file.getPath(), 0);
        } else {
            viewer.clear();
        }
        firePropertyChange("maxMolecules", null, Integer.valueOf(viewer.getRecordCount()));
    }
}
