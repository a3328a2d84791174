/*
 * Holds the state shared by one label-editing session for a single atom: the sketch panel,
 * toolbar, point calculator and a TeX styled document seeded from the atom's current label. The
 * editor component and widget reach the document, canvas, painter and font settings through it. It
 * can also record a single error message per session. Atom lists start as bracketed element
 * symbols, with a '!' prefix when negated; other atoms start from their plain symbol.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.TeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.awt.Font;

import javax.swing.text.StyledDocument;

public class LabelEditorContext {

    private SketchPanel panel;
    private final GraphicalPointCalculator pointCalculator;
    private MolAtom atom;
    private StyledDocument document;
    /**
     * Starts true, so a new session counts as needing a save until setSaveNeeded(false) is called.
     */
    private boolean saveNeeded = true;
    private LabelEditorToolBar toolbar;

    /**
     * The empty string means that no error is recorded; setContextErrorMessage relies on this.
     */
    private String contextErrorMessage = "";

    public LabelEditorContext(MolAtom atom, SketchPanel panel, LabelEditorToolBar toolbar, GraphicalPointCalculator pointCalculator) {
        this.panel = panel;
        this.atom = atom;
        this.toolbar = toolbar;
        this.pointCalculator = pointCalculator;

        String text = AtomLabeller.getAtomSymbol(atom, false, null, new CTransform3D());
        String documentString = labelFor(atom, text);
        document = new SimpleTeXDocument(documentString);
        ((TeXDocument)document).disableAutoFormatting();

        // The toolbar checkboxes start from the atom's current alias and pseudo-atom state.
        this.toolbar.getAliasCheckBox().setSelected(isAtomAlias());
        this.toolbar.getPseudoCheckBox().setSelected(isPseudoAtom());
    }

    private String labelFor(MolAtom atom, String symbol) {
        String result = symbol;

        // 128: atom list, 129: negated atom list
        if (atom.getAtno() == 128 || atom.getAtno() == 129) {
            result = formatAtomList(atom);
        }
        return result;
    }

    /**
     * Each list entry becomes its element symbol followed by a comma, and the last comma is then
     * deleted. For entries with symbols C and N this gives "[C,N]", or "![C,N]" for the negated
     * kind.
     */
    private String formatAtomList(MolAtom atom) {
        StringBuilder sb = new StringBuilder();

        if (atom.getAtno() == 129) {
            sb.append("!");
        }
        sb.append("[");
        int[] list = atom.getList();
        for (int val : list) {
            sb.append(PeriodicSystem.getSymbol(val));
            sb.append(",");
        }
        sb.deleteCharAt(sb.length()-1);
        sb.append("]");

        return sb.toString();
    }

    public MolAtom getAtom() {
        return atom;
    }

    public MolPainter getPainter() {
        return panel.getCanvas().getPainter();
    }

    public SketchCanvas getCanvas() {
        return panel.getCanvas();
    }

    public SketchPanel getPanel() {
        return panel;
    }

    /**
     * Starts from the painter's default settings. When the atom's document has a font for the
     * atom's set, that font is scaled by painter scale / 18 and used instead; for example, a
     * 12-point font at scale 36 becomes 24 points.
     */
    public FontSettings getFontSettings() {
        FontSettings fs = getPainter().getFontSettings(null);
        if (MDocumentUtil.getDocumentOfAtom(atom).getAtomSetFont(atom.getSetSeq()) != null) {
            Font f = ((atom.getParent()).getDocument().getAtomSetFont(atom.getSetSeq())).getAWTFont();
            fs = FontSettingsFactory.buildFromGraphicalFonts(
                    f.deriveFont(f.getSize2D() * (float)(getPainter().getScale() / 18.0)), null);
        }
        return fs;
    }

    public StyledDocument getDocument() {
        return document;
    }

    public LabelEditorToolBar getToolbar() {
        return toolbar;
    }

    public void setSaveNeeded(boolean saveNeeded) {
        this.saveNeeded = saveNeeded;
    }

    public boolean isSaveNeeded() {
        return saveNeeded;
    }

    /**
     * The text comes from the document's toString, so its form depends on the SimpleTeXDocument
     * implementation.
     */
    public String getDocumentString() {
        return document.toString();
    }

    // 136: pseudo atom
    public boolean isAtomAlias() {
        // Alias and pseudo atom exclude each other: both need an alias string, and the atom number
        // alone decides which one applies.
        return atom.getAliasstr() != null && atom.getAtno() != 136;
    }

    private boolean isPseudoAtom() {
        return atom.getAliasstr() != null && atom.getAtno() == 136;
    }

    public String getContextErrorMessage() {
        return contextErrorMessage;
    }

    public void resetContextErrorMessage() {
        contextErrorMessage = "";
    }

    /**
     * An error can be recorded only once per reset. A second call before resetContextErrorMessage
     * throws UnsupportedOperationException, so the first message reported is kept.
     */
    public void setContextErrorMessage(String message) {
        if ("".equals(contextErrorMessage)) {
            contextErrorMessage = message;
        } else {
            throw new  UnsupportedOperationException("We can not overwrite error message once it is set!");
        }
    }

    public GraphicalPointCalculator getGraphicalPointCalculator() {
        return pointCalculator;
    }
}
