package beldetia.common.swing.io.ui;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.ui.filesystemview.MoleculeFileSystemView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * This class is a facade for {@link JFileChooser}
 * 
 */
public class MoleculeFileChooserComposit {

    /**
     * Mirrors, in insertion order, the filters added through addChoosableFileFilter. Filters added
     * to the JFileChooser in any other way are not in this list.
     */
    private List<FileFilter> fileFilters = new ArrayList<FileFilter>();
    /**
     * Each facade owns exactly one JFileChooser, created with the facade. getComponent exposes it
     * for embedding.
     */
    private JFileChooser fileChooser = new JFileChooser();

    /**
     * This method gives back the JFileChoosers ApproveButtonText
     * 
     * @return JFileChooser#getApproveButtonText()
     */
    public String getApproveButtonText() {
        return fileChooser.getApproveButtonText();
    }

    /**
     * Returns null when no accessory is set. Throws ClassCastException when the accessory is of
     * another type.
     */
    public MoleculeFileChooserAccessory getMoleculeFileChooserAccessory() {
        return (MoleculeFileChooserAccessory) fileChooser.getAccessory();
    }

    /**
     * This method sets the {@link MoleculeFileChooserAccessory} as {@link JFileChooser} accessory
     * 
     * @param  molFileChooserAccessory {@link MoleculeFileChooserAccessory} that is set
     * as accessory for the JFileChooser
     */
    public void setAccessory(MoleculeFileChooserAccessory molFileChooserAccessory) {
        fileChooser.setAccessory((JComponent) molFileChooserAccessory);
    }

    /**
     * This method shows a dialog for creating an OpenFileDialog GUI
     * 
     * @param component      {@link Component}
     * @return true if the selection was approved
     * @throws HeadlessException if GraphicsEnvironment#isHeadless returns true
     */
    public boolean showDialog(Component component) throws HeadlessException {
        // A null approve text keeps the text and dialog type already set through
        // setApproveButtonText and setDialogType. Only APPROVE_OPTION gives true, so cancel, close
        // and error all return false.
        return fileChooser.showDialog(component, null) == JFileChooser.APPROVE_OPTION;
    }

    /**
     * This method returns the current selected file
     * 
     * @return JFileChooser#getSelectedFile()
     */
    public File getSelectedFile() {
        return fileChooser.getSelectedFile();
    }

    /**
     * This method sets the given {@link File} as currentDirectory
     * 
     * @param directory the current directory to point to
     */
    public void setCurrentDirectory(File directory) {
        fileChooser.setCurrentDirectory(directory);
    }

    /**
     * This method sets the FileView for the JFileChooser
     * 
     * @param fileView          {@link MoleculeFileView} that is set
     * as FileView for the JFileChooser
     */
    public void setFileView(MoleculeFileView fileView) {
        fileChooser.setFileView((FileView) fileView);
    }

    /**
     * This method sets the AcceptAllFileFilterUsed property for the JFileChooser
     * 
     * @param b     the new value, true to add the "All files" filter
     */
    public void setAcceptAllFileFilterUsed(boolean b) {
        fileChooser.setAcceptAllFileFilterUsed(b);
    }

    /**
     * This method adds a FileFilter to the JFileChooser
     * 
     * @param fileFilter        {@link FileFilter} that is added
     * to the JFileChooser
     */
    public void addChoosableFileFilter(FileFilter fileFilter) {
        fileChooser.addChoosableFileFilter(fileFilter);
        fileFilters.add(fileFilter);
    }

    /**
     * This method sets the FileSystemView for the JFileChooser
     * 
     * @param fileSystemView
     *            {@link MoleculeFileSystemView} that is set as
     *            FileSystemView for the JFileChooser
     */
    public void setFileSystemView(MoleculeFileSystemView fileSystemView) {
        fileChooser.setFileSystemView((FileSystemView) fileSystemView);
    }

    /**
     * This method sets the dialog title for the JFileChoosers open dialog
     * 
     * @param string        {@link String} that is the title
     * for the JFileChooser
     */
    public void setDialogTitle(String string) {
        fileChooser.setDialogTitle(string);
    }

    /**
     * This method sets the dialog type (OPEN_DIALOG / SAVE_DIALOG /
     * CUSTOM_DIALOG) for the JFileChooser
     * 
     * @param dialogType        new dialog type
     */
    public void setDialogType(int dialogType) {
        fileChooser.setDialogType(dialogType);
    }

    /**
     * This method searches for the file choosers button labeled ApproveButton
     * Text and sets the mnemonic value defined in the KeyEvent class
     * 
     * @param keyEvent          {@link KeyEvent} that is the
     * mnemonic for the ApproveButton (OPEN / SAVE)
     */
    public void setApproveButtonMnemonic(char keyEvent) {
        // Searches the whole component tree, as the int overload does.
        AbstractButton findApproveButton = findApproveButton(fileChooser);
        if (null != findApproveButton) {
            findApproveButton.setMnemonic(keyEvent);
        }
    }

    /**
     * This method searches for the file choosers button labeled ApproveButton
     * and sets the mnemonic value
     * 
     * @param mnemonic
     *            the value of the key event that indicates the mnemonic
     */
    public void setApproveButtonMnemonic(int mnemonic) {
        // When no button matches, nothing is changed.
        AbstractButton findApproveButton = findApproveButton(fileChooser);
        if (null != findApproveButton) {
            findApproveButton.setMnemonic(mnemonic);
        }
    }

    /**
     * This method searches for the file choosers button labeled ApproveButton
     * Text
     * 
     * @param container
     *            {@link Container} where to find the button
     * @return {@link AbstractButton} that matches the explained requirements
     */
    private AbstractButton findApproveButton(Container container) {
        // Depth-first search in which the first match wins. Every AbstractButton is also a
        // Container, so the children of a non-matching button are searched as well.
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) c;
                String actualText = fileChooser.getUI().getApproveButtonText(fileChooser);
                String buttonText = button.getText();
                if (actualText != null && actualText.equals(buttonText)) {
                    return button;
                }
            }
            if (c instanceof Container) {
                AbstractButton button = findApproveButton((Container) c);
                if (null != button) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * This method sets the form of the button labeled ApproveButton Text to the
     * given string
     * 
     * @param string
     *            {@link String} label of the ApproveButton
     */
    public void setApproveButtonText(String string) {
        fileChooser.setApproveButtonText(string);
    }

    /**
     * This method sets the tooltip for the approve button for the JFileChooser
     * 
     * @param toolTipText
     *            the text of the tool tip
     */
    public void setApproveButtonToolTipText(String toolTipText) {
        fileChooser.setApproveButtonToolTipText(toolTipText);
    }

    /**
     * This method adds a PropertyChangeListener to the JFileChooser
     * 
     * @param listener
     *            {@link PropertyChangeListener} that is added to
     *            the JFileChoosers property change listener list
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        fileChooser.addPropertyChangeListener(listener);
    }

    /**
     * This method adds a PropertyChangeListener for a specific property to the
     * JFileChooser
     * 
     * @param property
     *            {@link String} name of the observed property
     * @param listener
     *            {@link PropertyChangeListener} that is added to the property
     *            change listener list
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        fileChooser.addPropertyChangeListener(property, listener);
    }

    /**
     * This method adds a VetoableChangeListener to the VetoableChangeListener
     * list of the JFileChooser
     * 
     * @param listener
     *            {@link VetoableChangeListener} that is called when
     *            a property changing on the JFileChooser
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        fileChooser.addVetoableChangeListener(listener);
    }

    /**
     * This method removes the {@link PropertyChangeListener} from the
     * JFileChooser
     * 
     * @param listener
     *            {@link PropertyChangeListener} that is removed from
     *            the JFileChoosers property change listener list
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        fileChooser.removePropertyChangeListener(listener);

    }

    /**
     * This method removes the {@link PropertyChangeListener} for the specified
     * property from the JFileChooser
     * 
     * @param propertyName
     *            {@link String} name of the property that was listened on
     * @param listener
     *            {@link PropertyChangeListener} that is removed from
     *            the JFileChoosers property change listener list
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        fileChooser.removePropertyChangeListener(propertyName, listener);

    }

    /**
     * This method removes the {@link VetoableChangeListener} from the
     * VetoableChangeListener list of the JFileChooser
     * 
     * @param listener
     *            {@link VetoableChangeListener} that is removed from
     *            the JFileChoosers vetoable change listener list
     */
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        fileChooser.removeVetoableChangeListener(listener);
    }

    /**
     * This method resizes the JFileChooser GUI component when invoked
     * 
     * @param d             {@link Dimension} which size the GUI component has
     */
    public void setSize(Dimension d) {
        fileChooser.setSize(d);

    }

    /**
     * This method resizes the JFileChooser GUI component to a specified width
     * and height when invoked. By default this method will most likely either
     * (a) do nothing, or (b) reshape the component to be exactly the specified
     * width x height. If you are using a LayoutManager, then that layout will
     * reposition and resize the component, and this method may have no apparent
     * effect.
     * 
     * @param width     the new width to be set
     * @param height    the new height to be set
     * 
     * @see Component#setSize(int, int)
     * @see Component#setPreferredSize(java.awt.Dimension)
     * @see Component#setMinimumSize(java.awt.Dimension)
     * @see Component#setMaximumSize(java.awt.Dimension)
     */
    public void setSize(int width, int height) {
        fileChooser.setSize(width, height);
    }

    /**
     * This method sets the given {@link Dimension} as preferred size of the
     * JFileChooser
     * 
     * @param d
     *            {@link Dimension} that is the preferred size of the
     *            JFileChooser
     */
    public void setPreferredSize(Dimension d) {
        fileChooser.setPreferredSize(d);
    }

    /**
     * This method gives back the file that currently displayed as current
     * directory
     * 
     * @return {@link File} that is the current directory
     */
    public File getCurrentDirectory() {
        return fileChooser.getCurrentDirectory();
    }

    /**
     * This method generates a free filename from the String passed as argument
     * in the JFileChoosers current Directory.
     * 
     * @param nameBase
     *            {@link String} where the method searches for a name
     *            that is free
     * @return a {@link File} that is free to use as file name
     */
    public File generateEmptyFileNameForName(String nameBase) {
        // Uses "mrv" as the default extension.
        return generateEmptyFileNameForName(nameBase, "mrv");
    }

    /**
     * This method generates a free filename from the String passed as argument
     * in the JFileChoosers current Directory.
     * 
     * @param nameBase {@link String} where the method searches for a name that is free
     * @param extension {@link String} that is the file type of the file
     * @return a {@link File} that is free to use as file name with the given extension type
     */
    public File generateEmptyFileNameForName(String nameBase, String extension) {
        // Tries nameBase.ext, then nameBase_(1).ext, nameBase_(2).ext and so on in the current
        // directory, and returns the first one that does not exist. For example, with "mol",
        // mol.mrv and mol_(1).mrv present, the result is mol_(2).mrv. The file is not created
        // here. The loop has no upper bound.
        int i = 0;
        while (true) {
            File f = new File(getCurrentDirectory().getAbsolutePath(),
                    nameBase + suffixForIndex(i) + '.' + extension);
            if (!f.exists()) {
                return f;
            }
            ++i;
        }
    }

    /**
     * This method generates a suffix for a filename on the base of the integer.
     * If the index is not 0 the string will be {@link String} and "_(" concat
     * index concat ")" else the suffix is the empty string {@link String}
     * 
     * @param index
     *            int value that in case of != 0 will be appended to the
     *            actual selected filename
     * 
     * @return a {@link String} on the base of the integer passed as argument
     */
    private String suffixForIndex(int index) {
        // Index 0 gives no suffix, so the plain name is always tried first.
        if (0 == index) {
            return "";
        } else {
            return "_(" + index + ")";
        }
    }

    /**
     * This method adds an action listener to listen for the ApproveButtonText
     * and CancelButtonText actions
     * 
     * @see JFileChooser#approveSelection()
     * @see JFileChooser#cancelSelection()
     * @param listener
     *            {@link ActionListener} that is added to the JFileChoosers
     *            action listener list
     */
    public void addActionListener(ActionListener listener) {
        fileChooser.addActionListener(listener);

    }

    /**
     * This method sets the given {@link File} as the selected file that will be
     * filtered by the specified file filter
     * 
     * @param selectedFile
     *            {@link File} that will be filtered by the given
     *            file filter
     */
    public void setSelectedFile(File selectedFile) {
        // If the active filter accepts the file, it is selected as it is. Otherwise the active
        // filter switches to the first filter in getFileFilters that accepts the file. If none
        // accepts it, the filter stays unchanged and the file is still selected.
        if (fileChooser.accept(selectedFile)) {
            fileChooser.setSelectedFile(selectedFile);
        } else {
            List<FileFilter> filters = getFileFilters();
            boolean found = false;
            for (int i = 0; i < filters.size() && !found; ++i) {
                FileFilter ff = filters.get(i);
                if (ff.accept(selectedFile)) {
                    found = true;
                    fileChooser.setFileFilter(ff);
                    break;
                }
            }
            fileChooser.setSelectedFile(selectedFile);
        }
    }

    /**
     * This method sets the fragmentum count as property
     * 
     * @param i number of the new fragmentum
     */
    public void setFragCount(int i) {
        // PropertyChangeSupport drops an event whose old and new values are equal. An old value of
        // -1 therefore makes this fire for every count except -1. DefaultSaveMoleculeAccessory
        // forwards "fragCountChange" to its tab.
        fileChooser.firePropertyChange("fragCountChange", -1, i);
    }

    /**
     * This method gives back the component that this class uses
     * 
     * @return {@link Component}
     */
    public Component getComponent() {
        return fileChooser;
    }

    /**
     * This method gives back the {@link Container} that contains this
     * compositum
     * 
     * @return {@link Container} that contains this compositum
     */
    public Container getParent() {
        return fileChooser.getParent();
    }

    /**
     * This method approves the current selection and fires an
     * ActionEvent
     */
    public void approveSelection() {
        fileChooser.approveSelection();
    }

    /**
     * This method cancels the current selection and calls cancelSelection();
     */
    public void cancelSelection() {
        fileChooser.cancelSelection();
    }

    /**
     * This method gives back the selected structure type in the FileChooser
     * 
     * @return selected {@link SaveStructure}
     */
    public SaveStructure getStructuryType() {
        // This getter and the others that cast the accessory need a
        // MoleculeFileChooserOutputAccessory to be set. They throw ClassCastException for another
        // accessory type and NullPointerException when none is set.
        return ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).getStructuryType();
    }

    /**
     * This method gives back the selected save type in the FileChooser
     * 
     * @return selected {@link SaveType}
     * 
     * @see SaveType
     */
    public SaveType getSaveType() {
        return ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).getSaveType();
    }

    /**
     * This method gives back true or false if the selected file is used by a
     * frag format
     * 
     * @return true or false if the selected file is used by a frag format
     */
    public boolean isAppendPossible() {
        return ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).isAppendPossible();
    }
    
    /**
     * This method gives back the selected fileFilter
     * 
     * @return selected {@link FileFilter}
     */
    public FileFilter getFileFilter() {
        return fileChooser.getFileFilter();
    }

    /**
     * This method gives back all the FileFilters added to this
     * FileChooserPicker
     * 
     * @return List of {@link FileFilter}s
     */
    public List<FileFilter> getFileFilters() {
        // Returns the live internal list, not a copy. Changes to it affect the lookups in
        // setSelectedFile and findMolFileFilter, but not the JFileChooser.
        return fileFilters;
    }

    /**
     * This method gives back the actual fragmentum count
     * 
     * @return number of the new fragmentum
     */
    public int getFragCount() {
        return ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).getFragCount();
    }

    /**
     * This method sets the given {@link FileFilter}'s corresponding
     * {@link MolFileFilter} to the set of FileFilters of the modal
     * FileChooser.
     * 
     * If the given filter is a MolFileFilter, the first added MolFileFilter
     * with the same format is set; otherwise the given filter itself is set.
     * 
     * @param fileFilter FileFilter to set.
     */
    public void setFileFilter(FileFilter fileFilter) {
        // Picks the registered filter with the same format, so the chooser selects the instance it
        // already lists rather than a separate filter of equal format.
        MolFileFilter molFileFilter = findMolFileFilter(fileFilter);

        if (molFileFilter != null) {
            fileChooser.setFileFilter(molFileFilter);
        } else {
            fileChooser.setFileFilter(fileFilter);
        }
    }

    /**
     * Returns null for a filter that is not a MolFileFilter, or when no registered filter has the
     * same format. Registered filters of other kinds are passed over.
     */
    private MolFileFilter findMolFileFilter(FileFilter fileFilter) {
        MolFileFilter returnValue = null;

        if (fileFilter instanceof MolFileFilter) {
            MolFileFilter molFileFilter = (MolFileFilter) fileFilter;

            List<FileFilter> fileFilters = getFileFilters();
            // Stops at the first match, so the earliest added filter wins.
            for (int i = 0; i < fileFilters.size() && returnValue == null; i++) {
                if (!(fileFilters.get(i) instanceof MolFileFilter)) {
                    continue;
                }
                MolFileFilter tmp = (MolFileFilter) fileFilters.get(i);

                if (tmp.getFormat().equals(molFileFilter.getFormat())) {
                    returnValue = tmp;
                }
            }
        }

        return returnValue;
    }

    public void setPreferredSaveType(SaveType saveType) {
        ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).setPreferredSaveType(saveType);
    }
    
    /**
     * This method sets whether if the file save dialog advanced button is
     * selected or not
     * 
     * @param selected the new selection value
     */
    public void setAdvanced(boolean selected) {
        ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).setAdvanced(selected);
    }
    
    /**
     * This method gives back true or false if the FileChoosers Advanced check
     * box is checked or not
     * 
     * @return true or false if the FileChoosers Advanced check box is checked
     *         or not
     */
    public boolean isAdvanced() {
        return ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).isAdvanced();
    }
    
    public FileFilter getAcceptAllFileFilter() {
        return fileChooser.getAcceptAllFileFilter();
    }

    /**
     * Needs a MoleculeFileChooserInputAccessory to be set, unlike the neighbouring methods, which
     * need the output accessory.
     */
    public void setAllMoleculeSelected() {
        ((MoleculeFileChooserInputAccessory)fileChooser.getAccessory()).setAllMoleculeSelected();
    }

    public void setSpecialMolecule(boolean specialMolecule){
        ((MoleculeFileChooserOutputAccessory)fileChooser.getAccessory()).setSpecialMolecule(specialMolecule);
    }
}
