/*
 * Open-dialog accessory panel filled by a MoleculeTabComponent with one MoleculeViewComponent tab
 * titled PREVIEW. Property changes are relayed both ways: events raised by the tab component are
 * re-fired from this panel, and any other event delivered to this listener is passed down to the
 * tab component. Each query method looks up the PREVIEW tab by title and delegates to it.
 */
package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeTabComponent;
import beldetia.common.swing.io.ui.accessory.component.MoleculeViewComponent;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;

import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class DefaultOpenMoleculeFileChooserAccessory extends JPanel implements MoleculeFileChooserInputAccessory {

    /**
     * Property that is used by the {@link PropertyChangeListener} of the GUI
     * Accessory component for the JFileChooser Assigned to class
     * {@link MoleculeViewComponent}
     */
    public static final String PREVIEW = "Preview";
    private static final long serialVersionUID = 4284720492120062455L;
    private MoleculeTabComponent tabComponent = new MoleculeTabComponent();

    public DefaultOpenMoleculeFileChooserAccessory(boolean multiSelect) {
        MoleculeViewComponent molView = new MoleculeViewComponent(true, multiSelect);
        tabComponent.addTab(PREVIEW, molView);
        setLayout(new GroupLayout(this));
        GroupLayout layout = (GroupLayout) getLayout();
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(tabComponent));

        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(tabComponent));

        tabComponent.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        // Checking the source keeps the two directions apart. An event from the tab component is
        // only re-fired outward and is never handed back to the tab that raised it.
        if (ev.getSource() == tabComponent) {
            firePropertyChange(ev.getPropertyName(), ev.getOldValue(), ev.getNewValue());
        } else {
            tabComponent.propertyChange(ev);
        }
    }

    @Override
    public int[] getSelectedStructureIndicies() {
        // The cast relies on the PREVIEW tab being a MoleculeFileChooserInputAccessory. The lookup
        // uses the same constant the constructor used when adding the tab.
        return ((MoleculeFileChooserInputAccessory) tabComponent
                .getComponentByTitle(PREVIEW)).getSelectedStructureIndicies();
    }

    @Override
    public void setAllMoleculeSelected() {
        ((MoleculeFileChooserInputAccessory) tabComponent.getComponentByTitle(PREVIEW))
                .setAllMoleculeSelected();
    }

    @Override
    public boolean isSelected() {
        return ((MoleculeFileChooserInputAccessory) tabComponent.getComponentByTitle(PREVIEW))
                .isSelected();
    }

    @Override
    public int getNumberOfMolecules() {
        return ((MoleculeFileChooserInputAccessory) tabComponent.getComponentByTitle(PREVIEW))
                .getNumberOfMolecules();
    }
}
