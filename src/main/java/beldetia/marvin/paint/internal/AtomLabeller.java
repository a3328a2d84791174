package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.marvin.modules.AtomGrinvLabeller;
import beldetia.marvin.modules.AtomIndexLabeller;
import beldetia.marvin.modules.ChargePainter;
import beldetia.marvin.paint.GraphicalPropertyKey;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.atomutil.AtomLabelDirection;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper for paintning atom details.
 */
public class AtomLabeller {
    /**
     * Bit flags returned by getLabelVisibility and combined with bitwise OR, so one atom can carry
     * any mix of the three.
     */
    public static final int SYMBOL_VISIBLE = 1;
    public static final int LABEL_VISIBLE = 2;
    public static final int H_VISIBLE = 4;

    /**
     * Replaced as a whole by reset(), so every method that walks it is synchronized on this
     * instance.
     */
    private List<AtomLabelProp> labellers;
    private final MolPainterCommon common;

    public AtomLabeller(final MolPainterCommon common) {
        this.common = common;
        reset();
    }

    /**
     * Re-initializes all the current labellers used to get the needed label information.
     * The current labellers are cleared then reinitialized based on the current display options.
     */
    synchronized public void reset() {
        int dispopts = common.getDispopts();
        labellers = new LinkedList<AtomLabelProp>();

        if (common.isAtomMappingVisible()) {
            // mapping goes before the query label
            labellers.add(new AtomMapLabeller());
        }
        if (common.getAtomNumberingType() > 0) {
            AtomIndexLabeller labeller = new AtomIndexLabeller();
            // Only the zero-based option changes the offset; otherwise the labeller keeps its own
            // setting.
            if (common.isZeroBasedAtomIndexingEnabled()) {
                labeller.setIndexOffset(0);
            }
            labeller.setNumberingType(common.getAtomNumberingType());
            labellers.add(labeller);
        }
        if ((dispopts & 0x200) != 0) {
            labellers.add(new AtomGrinvLabeller());
        }
        labellers.add(new AtomExtraLabelLabeller());
        labellers.add(new AtomStereoGroupLabeller());
        AtomQueryLabeller atomQueryLabeller = new AtomQueryLabeller();
        // The query labeller reads the valence display option from common when it builds its text.
        atomQueryLabeller.setCommon(common);
        labellers.add(atomQueryLabeller);
        labellers.add(new AtomLinkNodeLabeller());
        if (common.isAtomPropertiesVisible()) {
            labellers.add(new AtomPropertyLabeller());
        }
    }

    synchronized public void setMol(final MoleculeGraph graph) {
        for (AtomLabelProp prop : labellers) {
            prop.setMol(graph);
        }
    }

    /**
     * Concatenates the texts of the visible labellers, each ending in ',' or ';', then drops one
     * trailing separator and wraps the rest. Example: map 3 plus stereo group "or1" gives
     * "3;or1;", which is returned as "\{3;or1}". Returns "" when no labeller adds anything.
     */
    synchronized public String getExtraLabels(MolAtom atom, int counter) {
        StringBuilder m = new StringBuilder();
        for (AtomLabelProp prop : labellers) {
            if (prop.isVisible(atom)) {
                prop.appendLabel(m, atom, counter);
            }
        }
        int i = m.length();
        if (i > 0 && (m.charAt(i-1) == ',' || m.charAt(i-1) == ';')) {
            m.deleteCharAt(i-1);
        }

        if (m.length() > 0) {
            return "\\{" + m.toString() + "}";
        } else {
            return "";
        }
    }

    /**
     * Returnes the visibility of the labels of the specified atom, encoded with the following bit flags:
     * <dl>
     * <dt>SYMBOL_VISIBLE</dt>
     * <dd>The symbol of the atom is visible. This may occur when either any hydrogen atoms bound to the atom
     * are visible, or the atom has any other token representation, i.e. formal charge, RGroup label, mass number, etc.</dd>
     *
     * <dt>LABEL_VISIBLE</dt>
     * <dd>Any other labels that do not belong to the atomic symbol are visible. The {@code atom} may have
     * a query label, extra label or link node. Some Molfile-related info are stored with the atom, i.e. Grinv number
     * and atom stereo group, which affect this attribute too.</dd>
     *
     * <dt>H_VISIBLE</dt>
     * <dd>The hydrogen atoms bound to the {@code atom} are visible.</dd>
     * </dl>
     *
     * @param atom atom to check
     * @param counter the number of bonds of the atom
     * @param dim the dimensionality of the molfile
     * @return the effective label visibility of the specified atom
     */
    public int getLabelVisibility(MolAtom atom, int counter, int dim) {
        int ret = 0;

        // Hydrogens can only become visible for rendering styles up to and including STICKS.
        RenderingStyle rendStyle = RenderingStyle.get(common.getDispopts());
        int hcount = atom.getImplicitHcount() + atom.getExplicitHcount();
        boolean visH = false;
        if (rendStyle.lessOrEquals(RenderingStyle.STICKS)) {
            visH = isHvisible(atom) && hcount != 0;
            if (visH) {
                ret |= H_VISIBLE;
            }
        }
        int atno = atom.getAtno();
        boolean visValenceError = (common.isValenceErrorVisible() && common.isErrorVisible()
                || common.isValenceErrorVisibleInView())
                && atom.hasValenceError();
        // A radical sets the symbol bit even when the 3D symbol switch would hide the symbol,
        // because that clause sits outside the dimension check.
        if (( dim != 3 || common.isAtomSymbolsVisible3D() ) && ((atno != 6 && atno != 0) || counter == 0
                || (atom.getCharge() != 0 && ChargePainter.isChargeVisible(atom))
                || (visH && atom.getImplicitHcount() != 0) || atom.isSelected() || visValenceError
                || atom.getAliasstr() != null || atom.getMassno() != 0)
                || !AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue())) {
            ret |= SYMBOL_VISIBLE;
        }
        if (hasVisibleLabel(atom)) {
            ret |= LABEL_VISIBLE;
        }

        return ret;
    }

    /**
     * True when any labeller is visible, or the atom has a query label, an extra label or a
     * repetition maximum other than 1.
     */
    synchronized private boolean hasVisibleLabel(MolAtom atom) {
        for (AtomLabelProp prop : labellers) {
            if (prop.isVisible(atom)) {
                return true;
            }
        }
        return !atom.getQueryLabel().equals("") || atom.getExtraLabel() != null || atom.getMaxRepetitions() != 1;
    }

    /**
     * Check whether hydrogen atoms bound to the given <code>atom</code> are visible.
     * It is possible that the atom has explicit hydrogen, but these are not treated
     * as visible, i.e.
     *    \   / H
     *   C === C
     *    /   \
     * Note that atom's stereo group property is ignored.
     *
     * @param atom the atom to check
     * @return <code>true</code> if hydrogen atoms bound to the given <code>atom</code> are visible,
     *                                   otherwise <code>false</code>
     */
    public boolean isHvisible(MolAtom atom) {
        // Number of bonds to atoms other than the explicit hydrogens.
        int atno = atom.getAtno();
        int atnoh = atom.getBondCount() - atom.getExplicitHcount();
        // The two lowest dispopts bits select the mode: 3 shows hydrogens on every atom, 1 or 2
        // show them on atoms other than plain carbon, and 2 also shows them on atoms with at most
        // one such bond.
        int dispoptH = common.getDispopts() & 3;
        return dispoptH == 3 ||
               (dispoptH >= 1 &&
                (atno != 6 || atom.getCharge() != 0 ||
                 !AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue()) || 
                 atom.getMassno() != 0 || atom.isSelected())) ||
               dispoptH == 2 && atnoh <= 1;
    }

    /**
     * This method returns a string which is the atom's symbol.
     * The symbol is a description of the atom, for example &quot;NH&quot;.
     *
     * @param atom the atom that will draw its symbol
     * @param coordinateRange receives the symbol position values, may be <code>null</code>
     * @param transform the input coordinate system for orientation based label direction calculation
     * @param flags the symbol formatting flags
     * @return the displayed name of the atom as a {@link String}
     */
    private static String getAtomSymbolsWithDoubleArray(MolAtom atom, double[] coordinateRange, CTransform3D transform, int flags) {
        int[] ranges = null;
        if (coordinateRange != null) {
            ranges = new int[coordinateRange.length];
            for (int i = 0; i < ranges.length; i++) {
                ranges[i] = (int) coordinateRange[i];
            }
        }
        String symbol = findBestPaintableAtomSymbol(atom, transform, flags, ranges);
        if (ranges != null && coordinateRange != null) {
            for (int i = 0; i < ranges.length; i++) {
                coordinateRange[i] = ranges[i];
            }
        }
        return symbol;
    }

    /**
     * Returns the paintable symbol of the atom.
     *
     * @param atom the atom
     * @param useHtmlSymbol whether to request HTML formatting
     * @param coordinateRange receives the symbol position values, may be <code>null</code>
     * @param transform the input coordinate system for orientation based label direction calculation
     * @return the atom symbol
     */
    public static String getAtomSymbol(MolAtom atom, boolean useHtmlSymbol, double[] coordinateRange, CTransform3D transform) {
        // Flag 2 is set only for HTML output; flag 8 is always set.
        int flags = 0;
        if (useHtmlSymbol) {
            flags |= 2;
        }
        flags |= 8;
        String ret = convertToSimpleTextIfNotSgroup(atom, getAtomSymbolsWithDoubleArray(atom, coordinateRange, transform, flags));

        // replacing '*' with '∗'
        if (atom.getAtno() == 133) {
            ret = ret.replaceAll("\\*", "∗");
        }


        int atno = atom.getAtno();
        if (atno == 136) {
            ret = "\\italic{" + ret + "}";
        } else if (atno == 135) {
            ret = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), ret);
        } else if (atno == 137 && atom.getBondCount() == 0 && atom.getCharge() == 0) {
            ret += "∗";
        } else if (atno == 138 && atom.getBondCount() > 0) {
            ret = "";
        }
        // Tabs are removed last, after all wrapping and token replacement.
        ret = ret.replaceAll("\t", "");
        return ret;
    }

    /**
     * Only amino acid Sgroup atoms change, and only when one-letter peptide display is on; all
     * other symbols are returned unchanged.
     */
    static String fixPeptideSymbol(String symbol, MolAtom atom, MolPainterCommon common) {
        if (atom instanceof SgroupAtom && isAminoAcidSgrooup(((SgroupAtom) atom)) && common.isOneLetterPeptideDisplay()) {
            symbol = "\\bold{\\italic{" + common.getOneLetterFormatOfPeptide(symbol) + "}}";
        }
        return symbol;
    }

    private static boolean isAminoAcidSgrooup(final SgroupAtom atom) {
        return atom.getSgroup() instanceof AminoAcidSgroup;
    }

    /**
     * Returns -1 when the symbol is null or the Sgroup has no bound attachment atom. For an Sgroup
     * atom it searches for the first attachment atom's symbol, using the last match when the label
     * direction is 1 and a left name exists.
     */
    private static int findBondCharPosition(final MolAtom atom, final String symbol, CTransform3D transform) {
        int pos = -1;
        if (symbol != null) {
            if (atom instanceof SgroupAtom) {
                MolAtom[] attachAtoms = ((SgroupAtom) atom).getSgroup().getBoundAttachAtoms();
                if (attachAtoms.length > 0) {
                    String label = attachAtoms[0].getSymbol();
                    int labelDir = 0;
                    if(transform != null){
                        labelDir = atom.getPreferredLabelDir(transform, 0);
                    }
                    if (labelDir == 1 && ((SgroupAtom) atom).getLeftName() != null) {
                        pos = symbol.lastIndexOf(label);
                    } else {
                        pos = symbol.indexOf(label);
                    }
                }
            } else {
                pos = symbol.indexOf(atom.getSymbol());
            }
        }
        return pos;
    }

    /**
     * Sets the <code>s[0]</code> to point at the first character of the atom symbol,
     * and sets the <code>s[1]</code> to the number of characters in the symbol.
     * <em>RGroup atom label is not handled currently.</em>
     *
     * @param atom the atom to check
     * @param symbol the symbol string to search in
     * @param s receives the start position and the length of the symbol
     * @param transform the input coordinate system for orientation based label direction calculation
     */
    static void findAtomSymbol(MolAtom atom, String symbol, double[] s, CTransform3D transform) {
        if (atom instanceof SgroupAtom) {
            s[0] = findBondCharPosition(atom, symbol, transform);
            s[1] = 1;
        } else {
            if (symbol.length() == 0) {
                return;
            }
            char c = symbol.charAt(0);
            int i = 0;
            // skip the isotope notation
            if (symbol.startsWith(": ")) {
                String rest = symbol;
                while (rest.startsWith(": ")) {
                    rest = rest.substring(2);
                    i += 2;
                }
                c = symbol.charAt(i);
            }
            if (c == '_' || c == '^') {
                i += 1;
                c = symbol.charAt(i);
                if (c == '{') {
                    // text notation for super/subcript
                    int brCount = 1;
                    i += 1;

                    while (brCount > 0 && i < symbol.length()) {
                        c = symbol.charAt(i);
                        if (c == '{') {
                            brCount++;
                        } else if (c == '}') {
                            brCount--;
                        }
                        i++;
                    }
                    if (brCount != 0) {
                        // error: unbalanced curly brackets
                        return;
                    }
                }
            }
            s[0] = i;

            String atomSymb = symbol;
            String endStr = " :";
            // Trailing " :" markers are stripped first so they are not counted in the symbol
            // length.
            while (atomSymb.endsWith(endStr)) {
                atomSymb = atomSymb.substring(0, atomSymb.length() - endStr.length());
            }
            while (i < atomSymb.length() && atomSymb.charAt(i) != '_' && atomSymb.charAt(i) != '^') {
                ++i;
            }
            s[1] = i - s[0];
        }
    }

    /**
     * Returns the proper atom label visibility for the given atom taking in
     * account all relevant display options (except for numbering).
     *
     * @see #getLabelVisibility(MolAtom, int, int)
     * @param atom the atom
     * @return the label visibility flags of the atom
     */
    public int getLabelVisibility(final MolAtom atom) {
        MoleculeGraph mol = atom.getParent();
        // The rules below can still set or clear bits after the general computation; the carbon
        // rule runs last and takes precedence.
        int ret = getLabelVisibility(atom, atom.getBondCount(), mol.getDim());
        // Symbol is visible if its bond angle is close to 180 degrees - used in wires only
        if (RenderingStyle.get(common.getDispopts()).equals(RenderingStyle.WIREFRAME) &&
            (ret & SYMBOL_VISIBLE) == 0 && atom.getBondCount() == 2 &&
            atom.getBond(0).getType() == atom.getBond(1).getType() && mol.getDim() == 2)
        {
            MolBond b1 = atom.getBond(0);
            MolBond b2 = atom.getBond(1);
            MolAtom a1 = b1.getOtherAtom(atom);
            MolAtom a2 = b2.getOtherAtom(atom);
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);

            DPoint3 ap = new DPoint3(atom.getLocation()); // main atom
            if (i1 >= 0 && i2 >= 0) {
                DPoint3 a1p = new DPoint3(a1.getLocation());
                DPoint3 a2p = new DPoint3(a2.getLocation());

                double v1x = a1p.x - ap.x;
                double v1y = a1p.y - ap.y;
                double v2x = a2p.x - ap.x;
                double v2y = a2p.y - ap.y;
                double dot = v1x * v2x + v1y * v2y;
                if (dot < 0) {
                    // dot * val_sqr is cos² of the angle between the two bonds, and dot < 0 means
                    // the angle is obtuse. The test therefore holds for angles above about 171.9°.
                    // Example: v1=(1,0), v2=(-1,0.1) gives 1/1.01 ≈ 0.990.
                    double val_sqr = dot / (v1x * v1x + v1y * v1y) / (v2x * v2x + v2y * v2y);
                    if (dot * val_sqr > .98d) {
                        ret |= SYMBOL_VISIBLE;
                        int hcount = atom.getImplicitHcount() + atom.getExplicitHcount();
                        int dispopts = common.getDispopts();
                        if (hcount != 0 && ((dispopts & 3) != 0)) {
                            ret |= H_VISIBLE;
                        }
                    }
                }
            }
        }
        if (atom.getAtno() == 6 && atom.getBondCount() != 0) {
            // Only 0 (clear unless selected) and 0x20000000 (force on) change the bit; other
            // values of these two bits leave it as computed.
            int val = common.getDispopts() & 0x30000000;
            // default is the lowest value (0)
            if (val == 0x00000000 && !atom.isSelected()) {
                // remove symbol visible bit if value is the default
                ret &= ~SYMBOL_VISIBLE;
            } else if (val == 0x20000000) {
                // Always show atom labels for carbon atoms
                ret |= SYMBOL_VISIBLE;
            }
        } else if (atom.getAtno() == 138 && atom.getBondCount() > 0) {
            // Don't show the symbol attached to a heavy atom
            ret &= ~SYMBOL_VISIBLE;
        }
        return ret;
    }

    /**
     * Atoms with atomic number 135 skip the conversion here; getAtomSymbol converts them itself
     * afterwards.
     */
    protected static String convertToSimpleTextIfNotSgroup(final MolAtom atom, final String str) {
        String label = str;
        if (atom.getAtno() != 135) {
            label = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), label);
        }
        return label;
    }

    /**
     * This method finds the best label to be painted in an optimal way which contains the most appropriate characters.
     *
     * @param atom the atom to paint
     * @param transform The transform information between the input coordinate system and the paint coordinate system.
     * @param asSGroup the symbol formatting flags
     * @param indices receives the symbol position values, may be <code>null</code>
     * @return the paintable atom symbol
     */
    protected static String findBestPaintableAtomSymbol(MolAtom atom, CTransform3D transform, int asSGroup, int[] indices) {
        // A user formatted label takes precedence; the generated label is used only when none is
        // set.
        String label = getFormattedLabel(atom, transform);
        if (label == null) {
            label = generateNormalLabel(atom, transform, asSGroup, indices);
        }
        return label;
    }

    private static String generateNormalLabel(MolAtom atom, CTransform3D transform, int asSGroup, int[] indices) {
        int flags = atom.getFlags();
        return appendAtomSetFormatting(atom, atom.getAtomSymbol(asSGroup, flags, indices, transform));
    }

    /**
     * Append atom set font modifiers to the atom label.
     * The only supported modifiers are italic and bold.
     * @param atom the atom
     * @param label the label to append modifiers
     * @return label, with atom set modifiers, if any
     */
    private static String appendAtomSetFormatting(MolAtom atom, String label) {
        final String ret;
        final MDocument molecule = MDocumentUtil.getDocumentOfAtom(atom);
        if (molecule != null) {
            final MFont font = molecule.getAtomSetFont(atom.getSetSeq());
            ret = appendFormattingFromFont(label, font);
        } else {
            ret = label;
        }
        return ret;
    }

    /**
     * Generate label modifiers based on the text formatting used in the MS.
     * The only supported modifiers are italic and bold.
     * @param label the MarvinSketch formatted label
     * @param font the {@link beldetia.struc.graphics.MFont}
     * @return the label with modifiers applied, or the original label if the font is null
     * or the font is not italic and not bold
     */
    public static String appendFormattingFromFont(String label, MFont font) {
        String ret = label;
        // Italic is applied first, so a bold italic label becomes "\b{\i{label}}".
        if (font != null) {
            if (font.isItalic()) {
                ret = "\\i{" + ret + '}';
            }
            if (font.isBold()) {
                ret = "\\b{" + ret + '}';
            }
        }
        return ret;
    }

    /**
     * Returns the user formatted label based on the current label direction.
     * Return null if the custom label is not set.
     *
     * @param atom the atom
     * @param transform The transform information between the input coordinate system and the paint coordinate system.
     * @return the formatted label or <code>null</code>
     */
    private static String getFormattedLabel(MolAtom atom, CTransform3D transform) {
        // The generic formatted label is used unless the label direction is 0 or 1 and a matching
        // right or left label exists.
        String label = (String) atom.getProperty(GraphicalPropertyKey.FORMATTED_LABEL.toString());
        if (AtomLabelDirection.calculate(atom, transform, 0) == 0
                && atom.getProperty(GraphicalPropertyKey.FORMATTED_RIGHT_LABEL.toString()) != null) {
            label = (String) atom.getProperty(GraphicalPropertyKey.FORMATTED_RIGHT_LABEL.toString());
        }
        if (AtomLabelDirection.calculate(atom, transform, 0) == 1
                && atom.getProperty(GraphicalPropertyKey.FORMATTED_LEFT_LABEL.toString()) != null) {
            label = (String) atom.getProperty(GraphicalPropertyKey.FORMATTED_LEFT_LABEL.toString());
        }
        return label;
    }

    static void appendFormattedChiralityLabelBasedOnOption(StringBuilder sb, MolAtom atom, double[] size, int stereoPrefixDisplayOption) {
        String stereoSymb = generateChiralityStringBasedOnOption(atom, stereoPrefixDisplayOption);
        if (stereoSymb.isEmpty()) {
            return;
        }
        String stereoStr = "\\italic{(" + stereoSymb + ")}";
        // size[1] is set only when the stereo text is the first thing in sb.
        if (sb.length() == 0) {
            size[1] = 3;
        }
        sb.append(stereoStr);
    }

    /**
     * The first matching bit test wins. When both 8 and 0x10 are set the label is "R/S", or "R?/S"
     * when bit 4 is set. The bare "?" appears only when option 3 is active.
     */
    static String generateChiralityStringBasedOnOption(final MolAtom atom, final int stereoPrefixDisplayOption) {
        MoleculeGraph mol = atom.getParent();
        String stereoLabel = "";
        if (showStereo(atom, stereoPrefixDisplayOption)) {
            int chirality = mol.getChirality(mol.indexOf(atom));
            String pseudostereo = (chirality & 4) == 4 ? "?" : "";
            if ((chirality & 0x18) == 0x18) {
                stereoLabel = "R" + pseudostereo + "/S";
            } else if ((chirality & 8) == 8) {
                stereoLabel = "R" + pseudostereo;
            } else if ((chirality & 0x10) == 0x10) {
                stereoLabel = "S" + pseudostereo;
            } else if ((chirality & 0x20) == 0x20) {
                stereoLabel = "r" + pseudostereo;
            } else if ((chirality & 0x40) == 0x40) {
                stereoLabel = "s" + pseudostereo;
            } else if ((chirality & 0x100) == 0x100) {
                stereoLabel = "M" + pseudostereo;
            } else if ((chirality & 0x80) == 0x80) {
                stereoLabel = "P" + pseudostereo;
            } else if ((chirality & 0x18) == 0x18) {
                stereoLabel = "R" + pseudostereo + "\\S";
            } else if ((chirality & 3) == 3 &&
                (stereoPrefixDisplayOption == 3)) {
                stereoLabel = "?";
            }
        }
        return stereoLabel;
    }

    /**
     * Atoms in absolute stereo or stereo group type 1 are level 0, others level 1. Option 0
     * therefore shows nothing, option 1 shows only level 0, and option 2 or higher shows both.
     */
    private static boolean showStereo(MolAtom atom, int stereoPrefixDisplayOption) {
        return getAtomStereoLevel(atom) < stereoPrefixDisplayOption;
    }

    private static int getAtomStereoLevel(MolAtom atom) {
        if (atom.getParent().isAbsStereo() || atom.getStereoGroupType() == 1) {
            return 0;
        } else {
            return 1;
        }
    }
}
