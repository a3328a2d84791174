/*
 * Declares what page script can ask of the sketcher on top of MAppletIface: the molecule or its
 * selection as text in a named format, its properties, atom selection, labels, charge and valence
 * settings, mass and formula, and editing commands such as undo, redo and cleaning. No method
 * takes a cell position, because each one acts on the one molecule of the sketcher.
 */
package beldetia.marvin.applet;

/**
 * The methods the sketcher applet offers to the JavaScript of the page. Atoms are addressed by
 * their 0-based index in the molecule of the sketcher.
 */
public interface JMSketchIface extends MAppletIface {

    boolean isEmpty();

    String getSelectedMol(String format);

    String getMol(String format);

    String[] getMolFrags(String format);

    int getDisconnectedFragmentsCount();

    /**
     * The keys can be listed with getMolPropertyCount and getMolPropertyKey, and each value is
     * then read here by its key.
     */
    String getMolProperty(String key);

    void setMolProperty(String key, String value);

    int getMolPropertyCount();

    String getMolPropertyKey(int index);

    /**
     * The atom methods below take indexes from 0 to this count minus one.
     */
    int getAtomCount();

    boolean isAtomSelected(int atomIndex);

    void selectAllAtoms(boolean select);

    void selectAtom(int atomIdx, boolean select);

    void setAtomAlias(int atomIdx, String alias);

    String getAtomAlias(int atomIdx);

    void setAtomExtraLabel(int atomIdx, String extraLabel);

    String getAtomExtraLabel(int atomIdx);

    double getMolMass();

    double getMolExactMass();

    String getMolFormula();

    String evaluateChemicalTerms(String property);

    void setMol(String mol);

    void setMol(String mol, String title);

    String getPiece(String format);

    void setPiece(String piece);

    void postImage(String format, String where);

    void undo();

    void redo();

    void clean2D();

    void clean3D();

    String getImageShowURL();

    void setAutoScale(boolean auto);

    boolean getAutoScale();

    double getScale();

    void setScale(double scale);

    boolean hasValenceError();

    String getAtomSymbol(int atomIdx);

    int getAtomValenceProperty(int atomIdx);

    void setAtomValenceProperty(int atomIdx, int prop);

    int getAtomCharge(int atomIdx);

    void setAtomCharge(int atomIdx, int prop);

    int getAtomRadicalState(int atomIdx);

    void setAtomRadicalState(int atomIdx, int prop);

    void setAbsoluteStereoFlag(boolean absStereo);
}
