/*
 * Draws the "Absolute" text near the top-right of each structure whose isAbsStereo flag is set.
 * showAbsStereoLabel picks a path by structure kind. Reaction components are labelled one by one.
 * R-group structures label their root and, if R-group definitions are shown, their members. Plain
 * molecules are labelled directly. getStereoLabelRectangle places each label from the structure's
 * margin-free bounds and the measured size of the bold TeX label, and the StringPainter draws the
 * text at that corner.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AbsStereoPainter {

    private final MolPainterCommon molPainter;
    private final StringPainter stringPainter;
    public static final String ABS_STEREO_LABEL = "Absolute";

    public AbsStereoPainter(MolPainterCommon molPainter, StringPainter stringPainter) {
        this.molPainter = molPainter;
        this.stringPainter = stringPainter;
    }

    public void showAbsStereoLabel(
            FontSettings fontSettings,
            Graphics2D g,
            MoleculeGraph mol, MoleculeBoundProvider bounds) {
        // The reaction test comes first, so when a reaction is found its components are labelled
        // separately and the R-group and plain branches are skipped.
        RxnMolecule reaction = RxnMolecule.getReaction(mol);
        if (reaction != null) {
            showReactionAbsStereoLabels(fontSettings, g, reaction, bounds);
        } else if (mol instanceof RgMoleculeGraphIface) {
            showRgAbsStereoLabels(fontSettings, g, (RgMoleculeGraphIface)mol, bounds);
        } else if (!mol.isEmpty() && mol.isAbsStereo()) {
            drawAbsStereoLabel(fontSettings, g, mol, bounds);
        }
    }

    private void showReactionAbsStereoLabels(
            FontSettings fontSettings,
            Graphics2D g,
            RxnMolecule rxn, MoleculeBoundProvider bounds) {
            // reaction component roles: reactants, products, agents
            for (int role = 0; role < 3; role++) {
                for (int i = 0; i < rxn.getComponentCount(role); i++) {
                    Molecule component = rxn.getComponent(role, i);
                    // Same rule as for plain molecules: empty components are skipped.
                    if(!component.isEmpty() && component.isAbsStereo()){
                        drawAbsStereoLabel(fontSettings, g, component, bounds);
                    }

                }
            }
    }
    private void showRgAbsStereoLabels(FontSettings fontSettings, Graphics2D g, RgMoleculeGraphIface mol, MoleculeBoundProvider bounds) {
        // A hidden absolute label suppresses every R-group label, both the root's and the
        // members'.
        if (!molPainter.isAbsLabelVisible()) {
            return;
        }
        // Re-enters the dispatcher, so the root still has to pass the empty and isAbsStereo checks
        // there.
        showAbsStereoLabel(fontSettings, g, mol.getRootG(), bounds);

        if (!molPainter.isRgDefinitionVisible()) {
            return;
        }
        showRgroupAbsStereoLabels(fontSettings, g, mol, bounds);
    }

    private void showRgroupAbsStereoLabels(FontSettings fontSettings, Graphics2D g, RgMoleculeGraphIface mol, MoleculeBoundProvider bounds) {
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                MoleculeGraph rgroupMember = mol.getRgroupMemberG(i, j);
                // showAbsStereoLabel checks the member again, including the empty check that this
                // loop does not make.
                if (rgroupMember.isAbsStereo()) {
                    showAbsStereoLabel(fontSettings, g, rgroupMember, bounds);
                }
            }
        }
    }

    private void drawAbsStereoLabel(
            FontSettings fontSettings,
            Graphics2D g,
            MoleculeGraph member, MoleculeBoundProvider bounds) {
        Rectangle2D stereoLabelRectangle = getStereoLabelRectangle(fontSettings, member, bounds);
        // Only the rectangle's corner is used, truncated to int pixels; its width and height are
        // ignored here.
        stringPainter.drawString(g, ABS_STEREO_LABEL,
                        (int) stereoLabelRectangle.getX(),
                        (int) stereoLabelRectangle.getY());
    }
    
    public Rectangle2D getStereoLabelRectangle(
            FontSettings fontSettings,
            MoleculeGraph mol, MoleculeBoundProvider bounds) {
        MolPainterCommon molPainterCommon = bounds.getMolPainterCommon();
        double marginSize = molPainterCommon.getMarginSize();
        // The margin is set to zero only while the bounds are measured and is restored right
        // after, so the label hugs the drawn atoms rather than the padded box.
        molPainterCommon.setMarginSize(0);

        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(false);
        settings.setCalcAbs(false);
        Rectangle2D boundsForMol = bounds.getSimpleBoundsFor(mol, settings);
        molPainterCommon.setMarginSize(marginSize);

        TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(new TeXGraphicsConfiguration(null, "\\bold{"+ABS_STEREO_LABEL+"}", fontSettings));
        
        // The label is measured at the origin; only its width and height matter.
        Rectangle2D abs = texG.getBounds2D(new Point2D.Double());

        // The label's right edge lines up with the structure's right edge and its bottom touches
        // the top; e.g. bounds x 10..50, y 20..60 with a 30×8 label give absX 20 and absY 12.
        double absX = boundsForMol.getMaxX() - abs.getWidth();
        double absY = boundsForMol.getMinY() - abs.getHeight();
        // The returned rectangle takes its size from the structure, not from the label.
        return 
                new Rectangle2D.Double(absX, absY, boundsForMol.getWidth(), boundsForMol.getHeight());
    }

}
