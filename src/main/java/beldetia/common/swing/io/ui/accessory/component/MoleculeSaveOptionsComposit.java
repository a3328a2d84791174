/*
 * Stacks the structure options above the save-type options, with a separator between them, and
 * serves as the output accessory by delegating each query to one of the two. Selected-file events
 * are passed down to both children and fragment-count events to the structure options only. Any
 * other event coming from a child is fired again with this panel as its source.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class MoleculeSaveOptionsComposit extends JPanel implements MoleculeFileChooserOutputAccessory {

	private static final long serialVersionUID = 484675329832364771L;

	private MoleculeSaveStructureOptions structureOptions;
	private MoleculeSaveTypeOptions typeOptions;
	private JSeparator separator;

	public MoleculeSaveOptionsComposit() {
		this.separator = new JSeparator();
		// This is a factory method that subclasses can override. It runs inside this constructor,
		// so an override runs before the subclass's own fields are initialized.
		this.structureOptions = this.getStructureOptions();
		this.typeOptions = new MoleculeSaveTypeOptions();

		this.setLayout(new GroupLayout(this));

		GroupLayout thisLayout = (GroupLayout) this.getLayout();
		thisLayout.setAutoCreateContainerGaps(true);
		thisLayout.setAutoCreateGaps(true);

		thisLayout.setVerticalGroup(thisLayout.createSequentialGroup()
				.addComponent(structureOptions)
				.addComponent(separator)
				.addComponent(typeOptions));

		thisLayout.setHorizontalGroup(thisLayout.createParallelGroup()
				.addComponent(structureOptions)
				.addComponent(separator)
				.addComponent(typeOptions));

		// Registering on both children is what routes their events back through propertyChange
		// below.
		this.structureOptions.addPropertyChangeListener(this);
		this.typeOptions.addPropertyChangeListener(this);
	}

	protected MoleculeSaveStructureOptions getStructureOptions() {
		return new MoleculeSaveStructureOptions();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// A file change affects both the structure choice and the save type, while a fragment
		// count affects only the structure choice.
		if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
			this.structureOptions.propertyChange(evt);
			this.typeOptions.propertyChange(evt);
		} else if (evt.getPropertyName().equals("fragCountChange")) {
			this.structureOptions.propertyChange(evt);
		} else if (evt.getSource() == this.structureOptions || evt.getSource() == this.typeOptions) {
		    // Events are re-fired only when the source is one of the children, so events from
		    // other sources with other names are dropped.
		    this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	}

	@Override
	public SaveStructure getStructuryType() {
		return this.structureOptions.getStructureType();
	}

	@Override
	public SaveType getSaveType() {
		return this.typeOptions.getSaveType();
	}

	@Override
	public int getFragCount() {
		return this.structureOptions.getFragCount();
	}

	@Override
	public boolean isAppendPossible() {
		return this.typeOptions.isAppendPossible();
	}

	@Override
	public void setPreferredSaveType(SaveType saveType) {
		this.typeOptions.setPreferredType(saveType);
	}

	@Override
	public boolean isAdvanced() {
		// Always throws; the same holds for setAdvanced.
		throw new UnsupportedOperationException("This method was removed from this component's responsibilities");
	}

	@Override
	public void setAdvanced(boolean advanced) {
		throw new UnsupportedOperationException("This method was removed from this component's responsibilities");
	}

    @Override
    public void setSpecialMolecule(boolean specialMolecule) {
        structureOptions.setSpecialMolecule(specialMolecule);
    }
}
