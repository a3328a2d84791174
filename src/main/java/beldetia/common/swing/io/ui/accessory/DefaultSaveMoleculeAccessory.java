/*
 * Save-dialog accessory with an "Advanced" check box above a MoleculeTabComponent whose single
 * tab, titled SAVING_METHOD, holds the panel from getSaveMethodPanel. The check box decides
 * whether the tab component is visible, and this is applied on click, in setAdvanced once showing,
 * and on the first resize. Incoming property changes are reduced to selected-file and
 * fragment-count events before reaching the tabs. Each save-option query or setter casts the
 * SAVING_METHOD tab to MoleculeSaveOptionsComposit and delegates to it.
 */
package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeSaveOptionsComposit;
import beldetia.common.swing.io.ui.accessory.component.MoleculeTabComponent;
import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DefaultSaveMoleculeAccessory extends JPanel implements MoleculeFileChooserOutputAccessory {

    /**
     * Property that is used by the {@link PropertyChangeListener} of the GUI Accessory
     * component for the JFileChooser Assigned to class {@link MoleculeSaveOptionsComposit}
     */
    public static final String SAVING_METHOD = "Saving method";
    private static final long serialVersionUID = 5103150579675813734L;
    private MoleculeTabComponent tabComponent = new MoleculeTabComponent();
    private JCheckBox advancedCheckBox = new JCheckBox("Advanced", false);

    public DefaultSaveMoleculeAccessory() {
        super();
        setLayout(new GroupLayout(this));
        tabComponent.addTab(SAVING_METHOD, getSaveMethodPanel());
        GroupLayout layout = (GroupLayout) getLayout();

        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Trailing alignment in the parallel group puts the check box at the right edge, above the
        // tab component.
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(advancedCheckBox)
                .addComponent(tabComponent));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(advancedCheckBox)
                .addComponent(tabComponent));
        tabComponent.addPropertyChangeListener(this);
        advancedCheckBox.addActionListener(new AdvancedActionListener(this));
        addComponentListener(new InitSupport(this));
    }

    /**
     * Overridable factory for the tab content, called from the constructor before any subclass
     * fields are initialised. An override returning something other than a
     * MoleculeSaveOptionsComposit makes the delegating methods fail with ClassCastException.
     */
    protected JPanel getSaveMethodPanel() {
        return new MoleculeSaveOptionsComposit();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // only forward selected file and fragment count changes to the tab component
        if (evt.getPropertyName().equals("SelectedFileChangedProperty") ||
                evt.getPropertyName().equals("fragCountChange"))
        {
            tabComponent.propertyChange(evt);
        }
    }

    @Override
    public SaveStructure getStructuryType() {
        // Every delegate depends on the SAVING_METHOD title matching the tab added in the
        // constructor.
        return ((MoleculeSaveOptionsComposit) tabComponent
                .getComponentByTitle(SAVING_METHOD)).getStructuryType();
    }

    @Override
    public SaveType getSaveType() {
        return ((MoleculeSaveOptionsComposit) tabComponent
                .getComponentByTitle(SAVING_METHOD)).getSaveType();
    }

    /**
     * This method gives back the current frg count of the current selected mixture
     *
     * @return number of the new fragmentum
     */
    @Override
    public int getFragCount() {
        return ((MoleculeSaveOptionsComposit) tabComponent
                .getComponentByTitle(SAVING_METHOD)).getFragCount();
    }

    @Override
    public boolean isAppendPossible() {
        return ((MoleculeSaveOptionsComposit) tabComponent
                .getComponentByTitle(SAVING_METHOD)).isAppendPossible();
    }
    /**
     * This method sets the given {@link SaveType} preferred
     *
     * @param saveType chosen one of {@link SaveType}
     */
    @Override
    public void setPreferredSaveType(SaveType saveType) {
        ((MoleculeSaveOptionsComposit) tabComponent
                .getComponentByTitle(SAVING_METHOD)).setPreferredSaveType(saveType);
    }

    @Override
    public void setAdvanced(boolean selected) {
        // JToggleButton.setSelected fires no ActionEvent, so once the accessory shows the tab
        // visibility is applied here too. Before that, the first resize applies it.
        advancedCheckBox.setSelected(selected);
        if (isShowing()) {
            tabComponent.setVisible(selected);
        }
    }
    
    @Override
    public boolean isAdvanced(){
        return advancedCheckBox.isSelected();
    }
    /**
     * One-shot listener: the first resize syncs tab visibility with the check box and then removes
     * itself. After that, visibility changes come only from the check box listener and
     * setAdvanced.
     */
    private static class InitSupport extends ComponentAdapter {

        private final DefaultSaveMoleculeAccessory acc;

        public InitSupport(DefaultSaveMoleculeAccessory acc) {
            this.acc = acc;
        }

        @Override
        public void componentResized(ComponentEvent e) {
            acc.tabComponent.setVisible(acc.advancedCheckBox.isSelected());
            acc.removeComponentListener(this);
        }

    }

    private static class AdvancedActionListener implements ActionListener {

        private final DefaultSaveMoleculeAccessory acc;

        public AdvancedActionListener(DefaultSaveMoleculeAccessory acc) {
            this.acc = acc;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A click toggles the selection before actionPerformed runs, so the tab is shown
            // exactly when the box is now checked.
            acc.tabComponent.setVisible(acc.advancedCheckBox.isSelected());
        }

    }
    @Override
    public void setSpecialMolecule(boolean specialMolecule){
        ((MoleculeSaveOptionsComposit) tabComponent
                .getComponentByTitle(SAVING_METHOD)).setSpecialMolecule(specialMolecule);
    }
}
