/*
 * Declares what page script can ask of the viewer on top of MAppletIface. Most methods take a cell
 * position first and act on the molecule, properties or atoms shown in that cell. The rest act on
 * the whole panel: animation, the cell count, the selected cell, and the colour and visibility of
 * atom and bond sets. Many names match those of the sketcher interface, with a leading position
 * added.
 */
package beldetia.marvin.applet;

/**
 * The methods the viewer applet offers to the JavaScript of the page. Cells are addressed by
 * their 0-based position in the view panel.
 */
public interface JMViewIface extends MAppletIface {

    void animate(String effect);

    /**
     * Valid positions run from 0 to getCellCount() minus one.
     */
    boolean isEmpty(int pos);

    String getM(int pos, String format);

    String getMProperty(int pos, String key);

    void setMProperty(int pos, String key, String value);

    int getMPropertyCount(int pos);

    String getMPropertyKey(int pos, int keyIndex);

    void setAtomAlias(int pos, int atomIdx, String alias);

    String getAtomAlias(int pos, int atomIdx);

    void setAtomExtraLabel(int pos, int atomIdx, String atomLabel);

    String getAtomExtraLabel(int pos, int atomIdx);

    double getMolMass(int pos);

    double getMolExactMass(int pos);

    String getMolFormula(int pos);

    /**
     * Unlike most methods here, this one takes the position after its other argument.
     */
    String evaluateChemicalTerms(String term, int pos);

    void addMol(String molString);

    void addMol(String molString, String opt);

    void setMol(String molString);

    void setMol(String molString, String opt);

    void setM(int pos, String molfile);

    void setM(int pos, String molfile, String options);

    String getL(int pos);

    void setL(int pos, String text);

    boolean getC(int pos);

    void setC(int pos, boolean checked);

    void setActionB(int pos, String text);

    void setActionC(int pos, boolean group, String text);

    String getT(int pos);

    void setT(int pos, String text);

    int getCellCount();

    int getSelectedIndex();

    void setSelectedIndex(int pos);

    int getAtomCount(int pos);

    boolean selectAllAtoms(int pos, boolean value);

    boolean selectAtom(int pos, int idx, boolean value);

    boolean isSelected(int pos, int idx);

    /**
     * Atom sets are addressed here by set number, not by cell position.
     */
    boolean isAtomSetVisible(int setNum);

    void setAtomSetVisible(int setNum, boolean value);

    void setAtomSetColor(int setNum, int color);

    boolean setAtomSetSeq(int panelPos, int setNum, int seqnum);

    void setBondSetColor(int bondsetId, int color);

    boolean setBondSetSeq(int pos, int setNum, int begin, int end);

    boolean setBondSetSeqAll(int pos, int bsSeq);

    double getTabScale(int pos);

    double getBestTabScale(int pos);

    double getBestTabScale();

    boolean hasValenceError(int pos);
}
