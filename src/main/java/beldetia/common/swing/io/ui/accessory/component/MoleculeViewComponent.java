/*
 * Places a MoleculeViewAccessory above a MoleculeChooserComponent and keeps the chooser in step
 * with it. The accessory's "chkPreview" and "maxMolecules" changes are turned into chooser setter
 * calls. Every other event, such as a selected-file change, is passed to both components.
 * Selection queries are delegated to the chooser.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.marvin.common.swing.MoleculeViewAccessory;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class MoleculeViewComponent extends JPanel implements MoleculeFileChooserInputAccessory {

	private static final long serialVersionUID = 1241000892470431796L;

	private MoleculeViewAccessory viewAccessory = new MoleculeViewAccessory();
	private MoleculeChooserComponent chooserComponent;

	public MoleculeViewComponent(boolean chooserLimitEnabled, boolean hideChooser) {

		this.chooserComponent = new MoleculeChooserComponent(chooserLimitEnabled);
		if (hideChooser) {
			// The chooser's own setVisible hides its children as well, while it keeps its place in
			// the layout.
			this.chooserComponent.setVisible(false);
		}

		this.setLayout(new GroupLayout(this));

		GroupLayout layout = (GroupLayout) getLayout();
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);

		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(viewAccessory)
				.addComponent(chooserComponent));

		layout.setHorizontalGroup(layout.createParallelGroup()
				.addComponent(chooserComponent)
				.addComponent(viewAccessory));

		// Subscribed only by these two names, so other changes from the accessory never reach
		// propertyChange.
		viewAccessory.addPropertyChangeListener("maxMolecules", this);
		viewAccessory.addPropertyChangeListener("chkPreview", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("chkPreview")) {
			chooserComponent.setPreviewIsOn((Boolean) evt.getNewValue());
		} else if (evt.getPropertyName().equals("maxMolecules")) {
			chooserComponent.setMaxMolecules((Integer) evt.getNewValue());
		} else {
			// The accessory receives the event before the chooser.
			viewAccessory.propertyChange(evt);
			chooserComponent.propertyChange(evt);
		}

	}

	@Override
	public int[] getSelectedStructureIndicies() {
		return chooserComponent.getSelectedStructureIndicies();
	}

	@Override
	public void setAllMoleculeSelected() {
		chooserComponent.setAllMoleculeSelected();
	}

	@Override
	public boolean isSelected() {
		return chooserComponent.isSelected();
    }

	@Override
	public int getNumberOfMolecules() {
		return chooserComponent.getNumberOfMolecules();
	}
}
