/*
 * Exposes a molecule sketch panel as an applet with a scripting interface. The GUI is built in
 * createGUI, and nearly every public method forwards its work through
 * enqueueForPrivilegedProcessing: it passes the name of a method, the object that owns it, a value
 * of the result's type, and then pairs of parameter type and argument. The named method is usually
 * a private one ending in 0 in this class, otherwise one on the panel, its molecule or its
 * save-image tool. The private methods share one piece of state, the molecule held by the panel's
 * editor, which they reach through getMolInPanel. Atom selection goes through a single
 * AtomSelectionHandler that is built on first use.
 */
package beldetia.marvin.applet;

import beldetia.formats.MolExporter;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Applet wrapping the Marvin sketch panel.
 *
 */

public class JMSketch extends AbstractMarvinApplet implements JMSketchIface {

    /**
     * Built the first time getAtomSelectionHandler runs, then reused for every later selection
     * call.
     */
    private AtomSelectionHandler   selectionHandler      = null;

    /**
     * Stays false until the first call to start. After that, each later start refreshes the
     * scrollbars and repaints.
     */
    private boolean     started = false;

    private static final long serialVersionUID = 1730033855087513440L;

    /**
     * Builds the sketch panel inside the browser-side applet's root pane and runs its init both
     * before and after the preload starts. If a debug parameter is present, it is decoded and
     * parsed as an integer, so a non-numeric value throws NumberFormatException here.
     */
    protected void createGUI() {
        setPanel(new SketchPanel(getAppletInBrowser(), 
                                2,
                                -1,
                                getAppletInBrowser().getRootPane(),
                                null));
        getPanel().init();
        if (getParameter("debug") != null) {
            debug = Integer.parseInt(EncodingUtil.decodeJs(getParameter("debug")));
        }
        getPanel().startPreload();
        getPanel().init();
        getPanel().startstop(false);
        getPanel().setScrollbars();
        repaint();
    }

    public void start() {
        super.start();
        // The first start only sets the flag, because createGUI has just set the scrollbars and
        // repainted; each later start does both again.
        if (started) {
            getPanel().setScrollbars();
            repaint();
        } else started = true;
    }

    protected SketchPanel getPanel() {
        return (SketchPanel) panel;
    }

    protected Molecule  getMolInPanel() {
        return getPanel().getEditor().getMol();
    }

    protected MDocument getDocInPanel() {
        return getPanel().getEditor().getMol().getDocument();
    }


    public boolean isEmpty() {
        // The result is read as a Boolean, so the third argument is a boolean of the matching
        // type.
        return enqueueForPrivilegedProcessing("isEmpty0", this, true).booleanValue();
    }

    private boolean isEmpty0() {
        // Counts as empty only when the molecule and its document are each either null or empty. A
        // null molecule with a non-empty document therefore gives false.
        return ((getMolInPanel() == null) || getMolInPanel().isEmpty()) && ((getDocInPanel() == null) || getDocInPanel().isEmpty());
    }


//properties
    public String getSelectedMol(String format) {
        return enqueueForPrivilegedProcessing("getSelectedMol0", this, "", String.class, format);
    }

    /**
     * Returns null rather than a string when any step throws. A SecurityException is shown through
     * the panel's firewall error display, and any other exception is printed.
     */
    private String getSelectedMol0(String format) {
        String selectedmol = null;
        try {
            final SelectionMolecule selm = getPanel().getEditor().getSelectionMolecule();
            // A copy of the selection is fused into a new, empty instance of the editor's own
            // molecule class, so the panel's atoms keep their molecule.
            final Molecule mol = (Molecule)getPanel().getEditor().getMol().newInstance();
            mol.fuse(selm.clone());
            selectedmol = MolExporter.exportToFormat(mol, format);
        } catch (SecurityException ex) {
            getPanel().getErrorDisplay().firewallError(ex, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectedmol;
    }

    public String getMol(String format) {
        // getMolInPanel is evaluated on the calling thread when the call is made, so the queued
        // toFormat runs on the molecule that was in the panel at that moment.
        return enqueueForPrivilegedProcessing("toFormat", getMolInPanel(), "", String.class, format);
    }

    public String[] getMolFrags(String format) {
        return enqueueForPrivilegedProcessing("getMolFrags0", this, new String[0], String.class, format);
    }

    private String[] getMolFrags0(String format) {

        // Works on a clone that carries its document, so splitting it into fragments leaves the
        // panel's molecule untouched; each fragment is created with the clone's own class.
        final Molecule mol = getMolInPanel().cloneMoleculeWithDocument();
        final Molecule[] frags = (Molecule[])mol.findFrags(mol.getClass(), 1);
        final String[] ret = new String[frags.length];
        for (int i = 0; i < frags.length; i++) {
            try {
                ret[i] = MolExporter.exportToFormat(frags[i], format);
            } catch (IOException ex) {
                ret[i] = "Unable to export fragment No.:"+i;
            }
        }
        return ret;
    }

    public int getDisconnectedFragmentsCount() {
        return enqueueForPrivilegedProcessing("getDisconnectedFragmentsCount0", this, 0).intValue();
    }

    private int getDisconnectedFragmentsCount0() {
        return getMolInPanel().getFragCount(1);
    }

    public String getMolProperty(String key) {
        // Both getProperty and setProperty are looked up on the molecule fetched at call time, not
        // on this applet.
        return enqueueForPrivilegedProcessing("getProperty", getMolInPanel(), "", String.class, key);
    }

    public void setMolProperty(String key, String value) {
        enqueueForPrivilegedProcessing("setProperty", getMolInPanel(), null, String.class, key, String.class, value);
    }

    public int getMolPropertyCount() {
        return enqueueForPrivilegedProcessing("getPropertyCount", getMolInPanel(), 0).intValue();
    }

    public String getMolPropertyKey(int index) {
        // The index is boxed and declared as Integer.class, which matches getMolPropertyKey0's
        // Integer parameter.
        return enqueueForPrivilegedProcessing("getMolPropertyKey0", this, "", Integer.class, index);
    }

    private String getMolPropertyKey0(Integer index) {
        return getMolInPanel().getPropertyKey(index.intValue());
    }

	// ADVANCED
	public int getAtomCount() {
		return enqueueForPrivilegedProcessing("getAtomCount", getMolInPanel(), 0).intValue();
	}

    public boolean isAtomSelected(int atomIndex) {
        // The third argument, true, only fixes the Boolean result type; the atom's flag comes from
        // isAtomSelected0.
        return enqueueForPrivilegedProcessing("isAtomSelected0", this, true, Integer.class, atomIndex).booleanValue();
    }

    private boolean isAtomSelected0(Integer atomIndex) {
        return getMolInPanel().getAtom(atomIndex.intValue()).isSelected();
    }

    // index -2 stands for all atoms
    public void selectAllAtoms(boolean select){
        enqueueForPrivilegedProcessing("selectAtom0", this, null, Integer.class, -2, Boolean.class, select);
    }

	public void selectAtom(int atomIdx, boolean select) {
		enqueueForPrivilegedProcessing("selectAtom0", this, null, Integer.class, atomIdx, Boolean.class, select);
	}

	/**
	 * Records the choice in the shared handler and then applies it to the graph union of the
	 * editor's molecule. Applying it is what changes the editor's selection, and the repaint then
	 * shows the change.
	 */
	private void selectAtom0(Integer atomIdx, Boolean select) {
		final AtomSelectionHandler ash = getAtomSelectionHandler();
		ash.selectAtom(atomIdx.intValue(), select.booleanValue());
		ash.apply(getPanel().getEditor().getMol().getGraphUnion());
		repaint();
	}

	public void setAtomAlias(int atomIdx, String alias) {
		enqueueForPrivilegedProcessing("setAtomAlias0", this, null, Integer.class, atomIdx, String.class, alias);
	}

	/**
	 * Writes the alias straight onto the atom at that index of the panel's molecule and repaints,
	 * so the label is drawn at once.
	 */
	private void setAtomAlias0(Integer atomIdx, String alias) {
		getMolInPanel().getAtom(atomIdx.intValue()).setAliasstr(alias);
		repaint();
	}

	public String getAtomAlias(int atomIdx) {
		return enqueueForPrivilegedProcessing("getAtomAlias0", this, "", Integer.class, atomIdx);
	}

	private String getAtomAlias0(Integer atomIdx) {
		return getMolInPanel().getAtom(atomIdx.intValue()).getAliasstr();
	}

	public void setAtomExtraLabel(int atomIdx, String extraLabel) {
		enqueueForPrivilegedProcessing("setAtomExtraLabel0", this, null, Integer.class, atomIdx,
				String.class, extraLabel);
	}

	/**
	 * Same pattern as the alias setter: the atom is looked up by index in the panel's molecule,
	 * changed, and then the panel is repainted.
	 */
	private void setAtomExtraLabel0(Integer atomIdx, String extraLabel) {
		getMolInPanel().getAtom(atomIdx.intValue()).setExtraLabel(extraLabel);
		repaint();
	}
	
	public String getAtomExtraLabel(int atomIdx) {
		return enqueueForPrivilegedProcessing("getAtomExtraLabel0", this, "", Integer.class, atomIdx);
	}

	private String getAtomExtraLabel0(Integer atomIdx) {
		return getMolInPanel().getAtom(atomIdx.intValue()).getExtraLabel();
	}
	
    public double getMolMass() {
        return enqueueForPrivilegedProcessing("getMass", getMolInPanel(), 0.0).doubleValue();
    }

    public double getMolExactMass() {
        return enqueueForPrivilegedProcessing("getExactMass", getMolInPanel(), 0.0).doubleValue();
    }

    public String getMolFormula() {
        return enqueueForPrivilegedProcessing("getFormula", getMolInPanel(), "");
    }

    public String evaluateChemicalTerms(String property) {
        // The molecule is fetched on the calling thread and passed along as an explicit
        // Molecule.class argument to evaluateChemicalTerms0.
        return enqueueForPrivilegedProcessing("evaluateChemicalTerms0", this, "", String.class, property, Molecule.class, getMolInPanel());
    }

    protected String evaluateChemicalTerms0(String property, Molecule mol) {
    	return super.evaluateChemicalTerms0(property, mol);
    }

    public void setMol(String mol) {
        // A null title is passed on to the two-argument form unchanged.
        setMol(mol, null);
    }

    public void setMol(String mol, String title) {
        enqueueForPrivilegedProcessing("setMol0", this, null, String.class, mol, String.class, title);
    }

    private void setMol0(String mol, String title) {
        // Null and "" both become the fixed empty-structure text, so the panel's setMol always
        // receives a non-null molfile string.
        final String tm = ((mol == null) || mol.equals("")) ? "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n" : mol; // empty mol file

        getPanel().setMol(tm, title);
    }


// clipboard

    public String getPiece(String format) {
        // getPiece is called on the panel at call time, and the piece it returns is what toFormat
        // later runs on.
        return enqueueForPrivilegedProcessing("toFormat", getPanel().getPiece(), "", String.class, format);
    }

    public void setPiece(String piece) {
        enqueueForPrivilegedProcessing("setPiece0", this, null, String.class, piece);
    }

    private void setPiece0(String piece) {
        getPanel().startLoader(piece, "", 0x20000L, false);
    }

    public void postImage(String format, String where) {
        enqueueForPrivilegedProcessing("postImage0", this, null, String.class, format, String.class, where);
    }

    private void postImage0(String format, String where) {
        // Only the value "file" rewrites the show URL, by appending "?where=file" to its current
        // text. If the new URL is malformed, the exception is printed, the old URL stays and the
        // post still goes ahead.
        if (where.equals("file")) {
            // dirty trick: change show url for whole session
            final URL image_show_url = getPanel().getSaveImageTool().getImageShowURL();
            try {
                getPanel().getSaveImageTool().setImageShowURL(new URL(image_show_url.toString() + "?where=file"));
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
        // Dispatches the post as a panel action whose command is "postimg" plus the upper-cased
        // format, so "png" becomes "postimgPNG". The event source is a fresh Object rather than a
        // UI component.
        final ActionEvent ae = new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "postimg" + format.toUpperCase());
        getPanel().actionPerformed(ae);
    }

    public void undo() {
        enqueueForPrivilegedProcessing("undo", getPanel(), null);
    }

    public void redo() {
        enqueueForPrivilegedProcessing("redo", getPanel(), null);
    }

    public void clean2D() {
        enqueueForPrivilegedProcessing("clean2D", getPanel(), null);
    }

    public void clean3D() {
       enqueueForPrivilegedProcessing("clean3D", getPanel(), null);
    }

    public String getImageShowURL() {
        // The null default is cast to URL so that the result is typed as URL; a null URL is
        // reported as "".
        final URL url = enqueueForPrivilegedProcessing("getImageShowURL", getPanel().getSaveImageTool(), (URL)null);
        return url != null ? url.toString() : "";
    }

    public void setAutoScale(boolean auto) {
        // auto is boxed to Boolean to match setAutoScale0's parameter, and setAutoScale0 then
        // unboxes it for the panel.
        enqueueForPrivilegedProcessing("setAutoScale0", this, null, Boolean.class, auto);
    }

    private void setAutoScale0(Boolean auto) {
        getPanel().setAutoScale(auto.booleanValue());
    }

    public boolean getAutoScale() {
        return enqueueForPrivilegedProcessing("getAutoScale", getPanel(), true).booleanValue();
    }

    /**
     * getScale and setScale hold the applet's lock until the queued call has returned, so
     * setScale0, which runs on the executor meanwhile, must not take it.
     */
    public synchronized double getScale() {
        return enqueueForPrivilegedProcessing("getScale", getPanel(), 0.0).doubleValue();
    }

    public synchronized void setScale(double scale) {
        enqueueForPrivilegedProcessing("setScale0", this, null, Double.class, scale);
    }

    private void setScale0(Double scale) {

        getPanel().setScale(scale.doubleValue());
    }

    //structure check

    public synchronized boolean hasValenceError() {
        // Declared synchronized like getScale and setScale; the default true only fixes the
        // Boolean result type.
        return enqueueForPrivilegedProcessing("hasValenceError", getMolInPanel(), true).booleanValue();
    }

    public void mouseReleased(MouseEvent e) {
        enqueueForPrivilegedProcessing("mouseReleased0", this, null, MouseEvent.class, e);
    }

    /**
     * Acts only when the released component is the panel's M button. Window mode is then set from
     * the button's selected state and the button's mouseExited handler is run, both later on the
     * Swing event thread through invokeLater.
     */
    private void mouseReleased0(MouseEvent e) {
        final Object o = e.getSource();
        if (o instanceof MolButton) {
            final MolButton c = (MolButton)o;
            if (c == getPanel().getMButton()) {
                SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							getPanel().setWinmode(c.isSelected());
							c.mouseExited(null);
						}
				    });
            }
        }
    }

	/**
	 * The anonymous handler overrides only apply(mg, current, selected); the mg argument is not
	 * read, because the graph union is taken from the editor again.
	 */
	private AtomSelectionHandler getAtomSelectionHandler() {
		if (selectionHandler == null) {
			selectionHandler = new AtomSelectionHandler() {
				public void apply(MoleculeGraph mg, int current, boolean selected) {
					final MolEditor editor = getPanel().getEditor();
					final RectangleSelectSM sm =
							new RectangleSelectSM(editor);
					// Switches the panel into rectangle-select mode before the selection is
					// touched, so each scripted selection leaves that mode active.
					getPanel().setSketchMode(sm, false, false,
							false, true);
					final MoleculeGraph mol =
							editor.getMol().getGraphUnion();
					final SelectionMolecule sel = editor.getSelectionMolecule();
					// Selecting adds the atom through MolEditor.selectAtom. Deselecting removes it
					// from every graph of the selection document and clears its flag. An index
					// outside the union's atoms is caught and leaves the selection as it was.
					try {
						final MolAtom a = mol.getAtom(current);
						if (selected) {
							MolEditor.selectAtom(a,sel);
						} else {
							editor.getSelectionDocument().removeAtomFromGraphs(a);
							a.setSelected(false);
						}
					} catch (ArrayIndexOutOfBoundsException ex) {
						// do not change
					}
				}
			};
		}
		return selectionHandler;
	}


	public String getAtomSymbol(int atomIdx) {
        return enqueueForPrivilegedProcessing("getAtomSymbol0", this, "", Integer.class,
                atomIdx);
	}

	/**
	 * Looks up the atom by index in the panel's molecule and returns its symbol.
	 */
	private String getAtomSymbol0(Integer atomIdx) {
		return getMolInPanel().getAtom(atomIdx.intValue()).getSymbol();
	}

	public int getAtomValenceProperty(int atomIdx) {
		return enqueueForPrivilegedProcessing("getAtomValenceProperty0", this, 0, Integer.class,
				atomIdx).intValue();
	}

	private int getAtomValenceProperty0(Integer atomIdx) {
		return getMolInPanel().getAtom(atomIdx.intValue()).getValenceProp();
	}

	public void setAtomValenceProperty(int atomIdx, int prop) {
		enqueueForPrivilegedProcessing("setAtomValenceProperty0", this, 0, Integer.class, atomIdx,
				Integer.class, prop);
	}

	/**
	 * Unlike the alias and label setters, this setter and the charge and radical setters do not
	 * repaint, so the display changes only at the panel's next repaint.
	 */
	private void setAtomValenceProperty0(Integer atomIdx, Integer prop) {
		getMolInPanel().getAtom(atomIdx.intValue()).setValenceProp(prop.intValue());
	}

	public int getAtomCharge(int atomIdx) {
		return enqueueForPrivilegedProcessing("getAtomCharge0", this, 0, Integer.class,
				atomIdx).intValue();
	}

	private int getAtomCharge0(Integer atomIdx) {
		return getMolInPanel().getAtom(atomIdx.intValue()).getCharge();
	}

	public void setAtomCharge(int atomIdx, int prop) {
		enqueueForPrivilegedProcessing("setAtomCharge0", this, 0, Integer.class, atomIdx, Integer.class,
				prop);
	}

	private void setAtomCharge0(Integer atomIdx, Integer charge) {
		getMolInPanel().getAtom(atomIdx.intValue()).setCharge(charge.intValue());
	}

	public int getAtomRadicalState(int atomIdx) {
		return enqueueForPrivilegedProcessing("getAtomRadicalState0", this, 0, Integer.class,
				atomIdx).intValue();
	}

	private int getAtomRadicalState0(Integer atomIdx) {
		return getMolInPanel().getAtom(atomIdx.intValue()).getRadical();
	}

	public void setAtomRadicalState(int atomIdx, int prop) {
		enqueueForPrivilegedProcessing("setAtomRadicalState0", this, 0, Integer.class, atomIdx,
				Integer.class, prop);
	}

	private void setAtomRadicalState0(Integer atomIdx, Integer rad) {
		getMolInPanel().getAtom(atomIdx.intValue()).setRadical(rad.intValue());
	}

	public void setAbsoluteStereoFlag(boolean absStereo) {
		enqueueForPrivilegedProcessing("setAbsoluteStereoFlag0", this, 0, Boolean.class, absStereo);
	}

	/**
	 * Sets the absolute stereo flag on the molecule that is in the panel when the queued call
	 * runs; no repaint follows.
	 */
	public void setAbsoluteStereoFlag0(Boolean absStereo) {
		getMolInPanel().setAbsStereo(absStereo.booleanValue());
	}
}
