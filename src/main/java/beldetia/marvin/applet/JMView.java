package beldetia.marvin.applet;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

/**
 *
 * This is the applet class for Marvin View.
 *
 */
public class JMView extends AbstractMarvinApplet implements JMViewIface {

    private static final long serialVersionUID = -2210729286265387036L;

    private boolean started = false;

    @Override
    protected void createGUI() {
        setPanel(new ViewPanel(getAppletInBrowser(), 2, null));
        Container cpane = getContentPane();
        cpane.setLayout(new GridLayout(1, 1));
        cpane.add(getPanel());
        getPanel().addMouseListener(this);
        getPanel().init(); 
        if (getParameter("debug") != null) {
            // A debug parameter that is not an integer makes parseInt throw, which aborts
            // createGUI at this point.
            debug = Integer.parseInt(EncodingUtil.decodeJs(getParameter("debug")));
        }
        getPanel().init();
        // The panel is stopped first, so any animation requested by the parameter starts from a
        // stopped panel.
        getPanel().startstop(false);
        String animateParam = EncodingUtil.decodeJs(getParameter("animate"));
        if (animateParam != null) {
            getPanel().animate(animateParam);
        }
        repaint();
    }

    @Override
    protected ViewPanel getPanel() {
        return (ViewPanel) panel;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        // The string names the private method below, which is looked up by this exact name.
        // Renaming mouseClicked0, or any other xxx0 target in this class, without changing its
        // string breaks the call.
        enqueueForPrivilegedProcessing("mouseClicked0", this, null, evt.getClass(), evt);
    }

    private void mouseClicked0(final MouseEvent evt) {
        String mouseApplEvent = null;
        // The double click is tested before the buttons, so a double click with any button reports
        // "doubleClick". A right single click reports "rightClick" before the left-button test is
        // reached. Anything else, such as a middle click, falls through to the generic form with
        // the button and click count.
        if (evt.getClickCount() == 2) {
            // With x 10 and y 20 this produces "doubleClick,x:10,y:20".
            mouseApplEvent = "doubleClick," + "x:" + evt.getX() + ",y:" + evt.getY();
        } else if (evt.getButton() == MouseEvent.BUTTON3) {
            mouseApplEvent = "rightClick," + "x:" + evt.getX() + ",y:" + evt.getY();
        } else if (evt.getButton() == MouseEvent.BUTTON1) {
            mouseApplEvent = "leftClick," + "x:" + evt.getX() + ",y:" + evt.getY();
        } else {
            mouseApplEvent = "mouseEvent=button:" + evt.getButton() + ",clickCount:" + evt.getClickCount() + ",x:" + evt.getX() + ",y:" + evt.getY();
        }
        if (debug > 0) {
            System.out.println("mouseEvent: " + mouseApplEvent);
        }
        // The payload is embedded in single quotes in the script call. It only ever contains fixed
        // words, numbers, colons and commas, so it never needs escaping.
        getPanel().js("js:mouseEvent('" + mouseApplEvent + "')");
    }

    /**
     * Turns the animation off, then stops the applet.
     */
    @Override
    public void stop() {
        // The animation is switched off before the applet stops. It is switched off only if one is
        // set.
        if (getPanel().getAnimated() != null) {
            getPanel().animate("off");
        }
        super.stop();
    }

    /**
     * Starts the applet and restarts the animation on every start after the first one.
     */
    @Override
    public void start() {
        super.start();
        // The first start only records that startup happened, because createGUI has already
        // applied the animate parameter. Later starts, which follow a stop that switched the
        // animation off, reapply the same parameter.
        if (started) {
            if (getPanel().getAnimated() != null) {
                getPanel().animate(EncodingUtil.decodeJs(getParameter("animate")));
            }
        } else {
            started = true;
        }
    }

    /**
     * Get MDocument for a given position in the view panel.
     * @param pos 0-based position
     * @return MDocument at given position
     */
    private MDocument getDocInPanel(int pos) {
        // The document at pos may be null. Callers check for null before using it.
        return getPanel().getDocument(pos);
    }

    /**
     * Get Molecule at a given position in the view panel.
     * If the returned molecule is modified, the changes will be visible
     * in the applet.
     * @param pos 0-based position
     * @return Molecule at given position, null if there is no document or molecule there
     */
    private Molecule getMolInPanel(int pos) {
        // With emptyCheck false the method name is never printed, so the empty string here is not
        // used.
        return getMolInPanel(pos, false, "");
    }

    /**
     * Get Molecule at a given position in the view panel.
     * If the returned molecule is modified, the changes will be visible
     * in the applet, except when null is returned.
     * @param pos 0-based position
     * @param emptyCheck return valid Molecule in case of empty panel
     * @param methodName the method name used in the log messages
     * @return Molecule at given position, null if the position is invalid or there is no molecule in it
     */
    private Molecule getMolInPanel(int pos, boolean emptyCheck, String methodName) {
        MDocument doc = getDocInPanel(pos);
        // The main molecule graph is cast to Molecule. A missing document is treated the same as a
        // missing molecule.
        Molecule mol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        if (mol == null && emptyCheck) {
            // This check runs only when no molecule was found. An index outside 0..getMolCount()-1
            // is reported and yields null, so nothing is installed at a nonexistent position.
            if (pos < 0 || pos >= getPanel().getMolCount()) {
                System.err.println(methodName + ": invalid molecule index " + pos);
                return null;
            }
            mol = new Molecule();
            getPanel().updateMol(pos, mol);
        }
        return mol;
    }

    //++++++++++++++++++++++++++ start JMViewIface interface implementation +++++++++++++++++++++++++++++++++++++

    ////////////////////////////////////////////////////////////////
    // ANIMATION
    ///////////////////////////////////////////////////////////////

    /**
     * Select the named animation effect.
     *
     * @param effect name of the animation effect to use
     */
    public synchronized void animate(final String effect) {
        // The synchronized methods of this class serialize their callers on the applet instance
        // before the call is queued.
        enqueueForPrivilegedProcessing("animate", getPanel(), null, String.class, effect);
    }

    ////////////////////////////////////////////////////////////////
    // CELL
    ///////////////////////////////////////////////////////////////
    /**
     * Return true if the cell at given position is empty or has no document.
     * @param pos 0-based position
     */
    public boolean isEmpty(final int pos) {
        Boolean result = enqueueForPrivilegedProcessing("isEmpty0", this, true, Integer.class, pos);
        // The unboxing depends on the call returning a Boolean. The true passed above is the value
        // used for this call when no result is produced.
        return result.booleanValue();
    }

    private boolean isEmpty0(final Integer pos) {
        // A cell with no document counts as empty, the same as a cell holding an empty document.
        return getDocInPanel(pos) == null || getDocInPanel(pos).isEmpty();
    }

    /**
     * If a molecule exists in the cell of the given position, convert it to
     * the given output format, otherwise return an empty string.
     * @param pos 0-based position of the cell in the view panel
     * @param format export format identifier
     * @return Text representation of the molecule in the given format
     */
    public String getM(final int pos, final String format) {
        return enqueueForPrivilegedProcessing("toFormat", getMolInPanel(pos), "", String.class, format);
    }

    /**
     * Get the value of a property associated with molecule.
     *
     * @param pos 0-based cell position
     * @param key the property key
     * @return the property value in String format.
     */
    public String getMProperty(final int pos, String key) {
        return enqueueForPrivilegedProcessing("getProperty", getMolInPanel(pos), "", String.class, key);
    }

    /**
     * Set the value of a property associated with molecule.
     * @param pos 0-based cell position
     * @param key the property key
     * @param value the property value to be set in String format
     */
    public void setMProperty(final int pos, String key, String value) {
        // This setter uses emptyCheck, so a property set on an empty but valid cell creates a
        // molecule there first.
        enqueueForPrivilegedProcessing("setProperty", getMolInPanel(pos, true, "setMProperty"), null, String.class, key, String.class, value);
    }

    /**
     * Returns the size of the property set.
     *
     * @param pos 0-based cell position
     * @return the size of the property set
     */
    public int getMPropertyCount(final int pos) {
        // A null molecule from an empty cell becomes the call target here, the same as in the
        // other molecule getters.
        return enqueueForPrivilegedProcessing("getPropertyCount", getMolInPanel(pos), 0).intValue();
    }

    /**
     * Return the keyIndex.-th property key of the molecule.
     * @param pos 0-based cell position
     * @param keyIndex position of the property
     * @return The key of the keyIndex.-th property
     */
    public String getMPropertyKey(final int pos, final int keyIndex) {
        return enqueueForPrivilegedProcessing("getMPropertyKey0", this, "", Integer.class, pos, Integer.class, keyIndex);
    }

    private String getMPropertyKey0(final Integer pos, final Integer keyIndex) {
        return getMolInPanel(pos.intValue()).getPropertyKey(keyIndex.intValue());
    }

    ////////////////////////////////////////////////////////////////
    // ATOM
    ///////////////////////////////////////////////////////////////

    /**
     * Set alias of one atom.
     * @param pos 0-based cell position
     * @param atomIdx 0-based atom index
     * @param alias alias to set
     */
    public void setAtomAlias(final int pos, final int atomIdx, final String alias) {
        // The alias setter creates a molecule in an empty cell, but the atom index must still be
        // valid. A newly created molecule has no atoms, so the alias is not set in that case.
        enqueueForPrivilegedProcessing("setAliasstr", getAtom("setAtomAlias", getMolInPanel(pos, true, "setAtomAlias"), atomIdx), null, String.class, alias);
        // The repaint makes the changed alias visible immediately.
        repaint();
    }

    /**
     * get alias of one atom.
     * @param pos 0-based cell position
     * @param atomIdx 0-based atom index
     */
    public String getAtomAlias(final int pos, final int atomIdx) {
        // The getter does not create a molecule. A missing cell or atom gives a null target for
        // the call.
        return (String) enqueueForPrivilegedProcessing("getAliasstr", getAtom("getAtomAlias", getMolInPanel(pos), atomIdx), null);
    }

    /**
     * Add a text label to an atom.
     * @param pos 0-based cell position
     * @param atomIdx 0-based atom index
     * @param atomLabel text label to add
     */
    public void setAtomExtraLabel(final int pos, final int atomIdx, final String atomLabel) {
        // This follows the same rule as setAtomAlias: a new molecule in an empty cell has no
        // atoms, so the label goes nowhere.
        enqueueForPrivilegedProcessing("setExtraLabel", getAtom("setAtomExtraLabel", getMolInPanel(pos, true, "setAtomExtraLabel"), atomIdx), null, String.class, atomLabel);
        repaint();
    }

    /**
     * Get text label from an atom.
     * @param pos 0-based cell position
     * @param atomIdx 0-based atom index
     */
    public String getAtomExtraLabel(final int pos, final int atomIdx) {
        return enqueueForPrivilegedProcessing("getExtraLabel", getAtom("getAtomExtraLabel", getMolInPanel(pos), atomIdx), "");
    }

    ////////////////////////////////////////////////////////////////
    // MOLECULE
    ///////////////////////////////////////////////////////////////
    /**
     * Get the molecular mass of a molecule
     * @param pos 0-based position of the cell in the view panel
     */
    public double getMolMass(final int pos) {
        return enqueueForPrivilegedProcessing("getMass", getMolInPanel(pos), 0.0).doubleValue();
    }

    public double getMolExactMass(final int pos) {
        return enqueueForPrivilegedProcessing("getExactMass", getMolInPanel(pos), 0.0).doubleValue();
    }

    public String getMolFormula(final int pos) {
        return enqueueForPrivilegedProcessing("getFormula", getMolInPanel(pos), "");
    }

    public synchronized String evaluateChemicalTerms(String term, int pos) {
        // The molecule is looked up before the call is queued, so the term is evaluated against
        // the molecule present at the time of calling.
        return enqueueForPrivilegedProcessing("evaluateChemicalTerms0", this, "", String.class, term, Molecule.class, getMolInPanel(pos));
    }

    @Override
    protected String evaluateChemicalTerms0(final String term, final Molecule mol) {
        return super.evaluateChemicalTerms0(term, mol);
    }

    /**
     * Add Molecule with automatically using the default parameters and layout
     *
     * @param molString text representation of molecule
     */
    public void addMol(String molString) {
        addMol(molString, null);
    }

    /**
     * Add Molecule with options to optimize display.
     *
     * @param molString text representation of molecule
     * @param opt option
     */
    public void addMol(String molString, String opt) {
        // Adding goes through setM with position -2, while setMol uses -1. The panel tells the two
        // apart by these values, so they must not be changed independently of it.
        setM(-2, molString, opt);
    }

    /**
     * Set Molecule with automatically using the default parameters and layout.
     * If an empty String is passed, the Molecule will be empty.
     *
     * @param molString text representation of molecule
     */
    public void setMol(String molString) {
        setMol(molString, null);
    }

    /**
     * Set Molecule with options to optimize display.
     *
     * @param molString text representation of molecule
     * @param opt option
     */
    public void setMol(String molString, String opt) {
        setM(-1, molString, opt);
    }

    /**
     * Set molfile to given cell of the view panel.
     *
     * @param pos 0-based position of the cell in the view panel
     * @param molfile text representation of the molecule
     */
    public void setM(int pos, String molfile) {
        setM(pos, molfile, null);
    }

    /**
     * Set molfile to given cell of the view panel with options.
     * A null, empty or single space molfile sets an empty molecule.
     * @param pos 0-based position of the cell in the view panel
     * @param molfile text representation of the molecule
     * @param options display options
     */
    public synchronized void setM(final int pos, final String molfile, final String options) {
        enqueueForPrivilegedProcessing("setM0", this, null, Integer.class, pos, String.class, molfile, String.class, options);
    }

    private void setM0(final Integer pos, String molstr, final String options) {
        String molstrToSet = molstr;
        if (molstr == null || molstr.equals("") || molstr.equals(" ")) {
                // A null, empty or single-space input is replaced by a fixed molfile whose counts
                // line is all zero. The panel therefore always receives parseable text and the
                // cell ends up empty instead of unchanged.
                molstrToSet = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        }
        getPanel().setM(pos, molstrToSet, options);
    }

    /**
     * Returns the label text found below the given cell.
     *
     * @param pos 0-based position of the cell in the view panel
     * @return label text found below selected cell
     */
    public String getL(final int pos) {
        return enqueueForPrivilegedProcessing("getL0", this, "", Integer.class, pos);
    }

    private String getL0(final Integer pos) {
        return getPanel().getL(pos);
    }

    /**
     * Set label text of given cell.
     *
     * @param pos 0-based position of the cell in the view panel
     * @param text label text of the given cell
     */
    public void setL(final int pos, final String text) {
        enqueueForPrivilegedProcessing("setL0", this, null, Integer.class, pos, String.class, text);
    }

    private void setL0(final Integer pos, final String text) {
        getPanel().setL(pos, text);
    }

    /**
     * Returns the check state of the checkbox below the given cell.
     *
     * @param pos 0-based position of cell in the view panel
     * @return check state of checkbox below selected cell
     */
    public boolean getC(final int pos) {
        return enqueueForPrivilegedProcessing("getC0", this, true, Integer.class, pos).booleanValue();
    }

    private boolean getC0(final Integer pos) {
        return getPanel().getC(pos);
    }

    /**
     * Check the checkbox below the given cell.
     *
     * @param pos 0-based position of cell in the view panel
     * @param checked check state of checkbox below the given cell
     */
    public void setC(final int pos, final boolean checked) {
        enqueueForPrivilegedProcessing("setC0", this, null, Integer.class, pos, Boolean.class, checked);
    }

    private void setC0(final Integer pos, final Boolean checked) {
        getPanel().setC(pos, checked);
    }

    /**
     * Add a new button to the bottom of the selected cell with the given text as
     * its label
     *
     * @param pos 0-based position of cell in the view panel
     * @param text label text of button to add below selected cell
     */
    public void setActionB(final int pos, final String text) {
        enqueueForPrivilegedProcessing("setActionB0", this, null, Integer.class, pos, String.class, text);
    }

    private void setActionB0(final Integer pos, final String text) {
        getPanel().setActionB(pos, text);
    }

    /**
     * Add a new check box to the bottom of the given cell with the given text as
     * its label
     *
     * @param pos 0-based position of cell in the view panel
     * @param group whether the new check box belongs to a group; passed in the lowest bit along with the position
     * @param text label text of check box to add below the given cell
     */
    public void setActionC(final int pos, final boolean group, final String text) {
        // The position and the group flag travel as one packed Integer: pos shifted left one bit,
        // with the flag in bit 0. For example, pos 3 with group true sends 7, and pos 3 with group
        // false sends 6. This is why the call lists only one Integer argument.
        enqueueForPrivilegedProcessing("setActionC0", this, null, Integer.class, (pos << 1) | (group ? 1 : 0), String.class, text);
    }

    /**
     * The pos received here is the packed value from setActionC, not a plain cell index. It is
     * passed through unchanged, so the panel must split off bit 0 itself.
     */
    private void setActionC0(final Integer pos, final String text) {
        getPanel().setActionC((pos), text);
    }

    /**
     * Returns the popup text of given cell
     *
     * @param pos 0-based position of the cell in the view panel
     * @return popup text of the given cell
     */
    public String getT(final int pos) {
        return enqueueForPrivilegedProcessing("getT0", this, "", Integer.class, pos);
    }

    private String getT0(final Integer pos) {
        return getPanel().getT(pos);
    }

    /**
     * Set a new string as a tool tip of a cell.
     *
     * @param pos 0-based position of the cell in the view panel
     * @param text String to set as the tool tip text
     */
    public void setT(final int pos, final String text) {
        enqueueForPrivilegedProcessing("setT0", this, null, Integer.class, pos, String.class, text);
    }

    private void setT0(final Integer pos, final String text) {
        getPanel().setT(pos, text);
    }

    /**
     * Number of cells in the view panel
     *
     * @return cell count
     */
    public int getCellCount() {
        return enqueueForPrivilegedProcessing("getCellCount", getPanel(), 0).intValue();
    }

    /**
     * Get the index of the selected cell.
     *
     * @return 0-based index of the selected cell
     */
    public int getSelectedIndex() {
        return enqueueForPrivilegedProcessing("getSelectedCellIndex", getPanel(), 0).intValue();
    }

    /**
     * Select the cell at the given position.
     *
     * @param pos 0-based position of cell in the view panel
     */
    public void setSelectedIndex(final int pos) {
        enqueueForPrivilegedProcessing("setSelectedIndex0", this, null, Integer.class, pos);
    }

    private void setSelectedIndex0(final Integer pos) {
        getPanel().setSelectedCellIndex(pos.intValue());
    }

    /**
     * Count of atoms in a cell.
     * @param pos 0-based position of the cell in the view panel
     *
     * @return the atom count, 0 if it could not be determined
     */
    public int getAtomCount(final int pos) {
        return enqueueForPrivilegedProcessing("getAtomCount", getMolInPanel(pos), 0).intValue();
    }

    /**
     * Select or deselect all atoms in a cell.
     * @param pos 0-based position of the cell in the view panel
     * @param value if true all atoms will be selected
     * @return false if the operation could not be processed, true otherwise
     */
    public boolean selectAllAtoms(final int pos, final boolean value) {
        final Boolean result = enqueueForPrivilegedProcessing("selectAllAtoms0", this, false, Integer.class, pos, Boolean.class, value);
        return result.booleanValue();
    }

    private boolean selectAllAtoms0(final Integer pos, final Boolean value) {
        getPanel().selectAllAtoms(pos.intValue(), value.booleanValue());
        // The method returns true once the panel call returns. Only the value supplied to the
        // queued call covers other outcomes.
        return true;
    }

    /**
     * Select or deselect an atom of a molecule
     * @param pos 0-based position of the cell in the view panel
     * @param idx 0-based index of atom of a molecule
     * @param value if true atom will be selected
     * @return false if the operation could not be processed, true otherwise
     */
    public boolean selectAtom(int pos, int idx, boolean value) {
        final Boolean result = enqueueForPrivilegedProcessing("selectAtom0", this, false, Integer.class, pos, Integer.class, idx, Boolean.class, value);
        return result.booleanValue();
    }

    private boolean selectAtom0(final Integer pos, final Integer idx, final Boolean value) {
        getPanel().selectAtom(pos.intValue(), idx.intValue(), value.booleanValue());
        return true;
    }

    /**
     * Return whether an atom at the given position is selected.
     * @param pos 0-based position of the cell in the view panel
     * @param idx 0-based index of atom of a molecule
     * @return true if the atom is selected, false otherwise
     */
    public boolean isSelected(final int pos, final int idx) {
        // An invalid cell or atom index is reported by getAtom and gives a null target here, the
        // same as in the other atom getters.
        return enqueueForPrivilegedProcessing("isSelected", getAtom("isSelected", getMolInPanel(pos), idx), false).booleanValue();
    }

    ////////////////////////////////////////////////////////////////
    // ATOMSETS
    ///////////////////////////////////////////////////////////////
    /**
     * Check whether an atomset is visible
     * @param setNum 0-based index of one of the available atomsets in a Molecule
     * @return true the atomset with the id setNum is visible
     */
    public boolean isAtomSetVisible(final int setNum) {
        return enqueueForPrivilegedProcessing("isAtomSetVisible0", this, false, Integer.class, setNum).booleanValue();
    }

    private boolean isAtomSetVisible0(final Integer setNum) {
        return getPanel().isAtomSetVisible(setNum.intValue());
    }

    /**
     * Set visibility of an atomset
     * @param setNum 0-based index of one of the available atomsets in a Molecule
     * @param value if true mark the atomset with the id setNum to be visible
     */
    public void setAtomSetVisible(final int setNum, final boolean value) {
        enqueueForPrivilegedProcessing("setAtomSetVisible0", this, null, Integer.class, setNum, Boolean.class, value);
    }

    private void setAtomSetVisible0(final Integer setNum, final Boolean value) {
        getPanel().setAtomSetVisible(setNum, value);
    }

    /**
     * Set the color of an atom set.
     * @param setNum 0-based index of one of the available atomsets in a Molecule
     * @param color rgb value
     */
    public void setAtomSetColor(final int setNum, final int color) {
        // The AWT Color(int) constructor takes red from bits 16-23, green from 8-15 and blue from
        // 0-7, with alpha always opaque. For example, 0xFF0000 gives red, and any bits above 23
        // are ignored.
        enqueueForPrivilegedProcessing("setAtomSetColor0", this, null, Integer.class, setNum, Color.class, new Color(color));
    }

    private void setAtomSetColor0(final Integer setNum, final Color color) {
        getPanel().setAtomSetColor(setNum, color);
    }

    /**
     * Mark all atoms of the mentioned atom set of the ViewHandler with the given seqnum value.
     * @param panelPos 0-based cell position
     * @param setNum 0-based index of one of the available atomsets in a Molecule
     * @param seqnum the sequence value to set
     */
    public boolean setAtomSetSeq(final int panelPos, final int setNum, final int seqnum) {
        final Boolean result = enqueueForPrivilegedProcessing("setAtomSetSeq0", this, false, Integer.class, panelPos, Integer.class, setNum, Integer.class, seqnum);
        return result.booleanValue();
    }

    private boolean setAtomSetSeq0(final Integer panelPos, final Integer setNum, final Integer seqnum) {
        // The panel position and set number are passed to the view handler unchanged and
        // unchecked.
        getPanel().getViewHandler().setAtomSetSeq(panelPos.intValue(), setNum.intValue(), seqnum.intValue());
        return true;
    }

    //////////////////////////////////////////////////////////////
    // BONDSETS
    //////////////////////////////////////////////////////////////
    /**
     * Sets the color of one bondset.
     * @param bondsetId 0-based index of one of the available bondsets in a Molecule
     * @param color rgb value
     */
    public void setBondSetColor(int bondsetId, int color) {
        // The rgb int is packed the same way as in setAtomSetColor. For example, 0x0000FF gives
        // blue.
        enqueueForPrivilegedProcessing("setBondSetColor0", this, null, Integer.class, bondsetId, Color.class, new Color(color));
    }

    private void setBondSetColor0(final Integer bondsetId, final Color color) {
        getPanel().setBondSetColor(bondsetId, color);
    }

    /**
     * Modify the bondset sequence of the bonds between two atoms of a molecule through the ViewHandler.
     * @param pos 0-based index of the molecule in the panel
     * @param setNum 0-based index of one of the available bondsets in a Molecule
     * @param begin index of the first atom
     * @param end index of the second atom
     */
    public boolean setBondSetSeq(int pos, int setNum, int begin, int end) {
        final Boolean result = enqueueForPrivilegedProcessing("setBondSetSeq0", this, false, Integer.class, pos, Integer.class, setNum, Integer.class, begin, Integer.class, end);
        return result.booleanValue();
    }

    private boolean setBondSetSeq0(final Integer pos, final Integer setNum, final Integer begin, final Integer end) {
        // The Integer arguments are unboxed when passed to the view handler, so a null argument
        // would fail here.
        getPanel().getViewHandler().setBondSetSeq(pos, setNum, begin, end);
        return true;
    }

    /**
     * Set the bondset sequence of all bonds of a molecule through the ViewHandler.
     * @param pos 0-based index of the molecule in the panel
     * @param bsSeq the bondset sequence value
     */
    public boolean setBondSetSeqAll(int pos, int bsSeq) {
        final Boolean result = enqueueForPrivilegedProcessing("setBondSetSeqAll0", this, false, Integer.class, pos, Integer.class, bsSeq);
        return result.booleanValue();
    }

    private boolean setBondSetSeqAll0(final Integer pos, final Integer bsSeq) {
        getPanel().getViewHandler().setBondSetSeqAll(pos, bsSeq);
        return true;
    }

    ////////////////////////////////////////////////////////////////
    // VIEW
    ///////////////////////////////////////////////////////////////
    /**
     * Get the additional scaling factor of a cell.
     * @param pos 0-based position of the cell in the view panel
     * @return the additional scaling factor, 0.0 if it could not be determined
     */
    public double getTabScale(final int pos) {
        return enqueueForPrivilegedProcessing("getTabScale0", this, 0.0, Integer.class, pos).doubleValue();
    }

    private double getTabScale0(final Integer pos) {
        return getPanel().getTabScale(pos);
    }

    /**
     * Get the automatically calculated scaling factor
     * @param pos 0-based position of the cell in the view panel
     * @return the automatically calculated scaling factor, 0.0 if it could not be determined
     */
    public double getBestTabScale(final int pos) {
        return enqueueForPrivilegedProcessing("getBestTabScale0", this, 0.0, Integer.class, pos).doubleValue();
    }

    private double getBestTabScale0(final Integer pos) {
        return getPanel().getBestTabScale(pos);
    }

    /**
     * Get the best scale factor of all cells.
     * @return the best scale factor, 0.0 if it could not be determined
     */
    public double getBestTabScale() {
        // The argument type is given explicitly because a null value carries no class. It selects
        // the getBestTabScale variant that takes an MProgressMonitor, and no monitor is passed.
        return enqueueForPrivilegedProcessing("getBestTabScale", getPanel(), 0.0, MProgressMonitor.class, null).doubleValue();
    }

    public synchronized boolean hasValenceError(final int pos) {
        return enqueueForPrivilegedProcessing("hasValenceError", getMolInPanel(pos), false).booleanValue();
    }

    //--------- private helper methods  ---------------------------------

    private MolAtom getAtom(String methodName, Molecule mol, int pos) {
        // no molecule: the missing molecule has already been reported or yields the default result
        if (mol == null) {
            return null;
        }
        if (pos < 0 || pos >= mol.getAtomCount()) {
            System.err.println(methodName + ": invalid atom index " + pos);
            return null;
        }
        return mol.getAtom(pos);
    }

    //++++++++++++++++++++++++++ end JMViewIface interface implementation +++++++++++++++++++++++++++++++++++++
}
