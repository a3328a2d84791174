/*
 * Paints the numbered free attachment points of S-group atoms as framed labels beside each atom,
 * and computes the rectangle such labels occupy. paintSgroupAttachmentPoints walks every atom. For
 * each one it looks up the screen point by the atom's index in the molecule, moves it away from
 * the bonds through getPlacementForAttach, and hands it to drawAttachmentLabels. The context,
 * colors, font settings, transform and points are fixed at construction. Painting changes the
 * context's color and restores it afterwards, and calcSgroupAttachmentBounds reuses only the
 * placement math.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.modules.SgroupUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class SgroupAttachmentPainter {

    private static final Color ATTACH_FRAME_COLOR = new Color(0x00cc33);
    private Graphics2D graphics;
    private Color color;
    private FontSettings fontSettings;
    private CTransform3D transform;
    private double attachOffset;
    private DPoint3[] points;
    private MoleculeGraph molecule;

    public SgroupAttachmentPainter(Graphics2D graphics, Color color, FontSettings fontSettings,
            CTransform3D transform, double attachOffset, DPoint3[] points, MoleculeGraph molecule) {
        this.graphics = graphics;
        // The caller's context keeps this font after construction; drawAttachmentLabels never sets
        // a font, so labels are drawn in it.
        this.graphics.setFont(fontSettings.getFont());
        this.color = color;
        this.fontSettings = fontSettings;
        this.transform = transform;
        this.attachOffset = attachOffset;
        this.points = points;
        this.molecule = molecule;

    }
    
    public void paintSgroupAttachmentPoints() {
        Color oldColor = graphics.getColor();
        for (MolAtom atom : molecule.getAtomArray()) {
            List attachmentPoints = SgroupUtil.getFreeAttachmentPoints(atom);
            if (!attachmentPoints.isEmpty()) {
                // points must be indexed like the molecule's atom array; the clone keeps the
                // stored entry out of the placement step.
                DPoint3 p = points[molecule.indexOf(atom)].clone();
                p = getPlacementForAttach(atom, p, transform, attachOffset, true);
                drawAttachmentLabels(p, attachmentPoints);
            }
        }
        graphics.setColor(oldColor);
    }


    /**
     * Computes the position of the attachment point labels, offset from the atom
     * opposite to its bond directions.
     */
    private static DPoint3 getPlacementForAttach(MolAtom atom, DPoint3 p, CTransform3D transform,
            double attachOffset, boolean invertY) {
        double weights[] = new double[3];
        // The bond vector is rescaled to length attachOffset/2 and reversed, so labels sit
        // opposite the bonds: weights (3,4,0) with attachOffset 10 give l=5, ratio=-1 and
        // (-3,-4,0).
        atom.bondweights(weights, transform);
        double l = Math.sqrt(weights[0] * weights[0] + weights[1] * weights[1] +
                                        weights[2] * weights[2]);
        // With no usable direction (length at most 0.001) a fixed shift of half attachOffset along
        // y is used instead.
        if (l <= 0.001) {
            weights[0] = 0.0;
            weights[1] = -0.5 * attachOffset;
            weights[2] = 0.0;
        } else {
            double ratio = -0.5 * attachOffset / l;
            weights[0] *= ratio;
            weights[1] *= ratio;
            weights[2] *= ratio;
        }
        
        // invertY negates the y shift for painting; calcSgroupAttachmentBounds passes false. With
        // the example above and invertY the labels go to (p.x-3, p.y+4).
        return invertY ? new DPoint3(p.x + weights[0], p.y - weights[1], p.z) :
                new DPoint3(p.x + weights[0], p.y + weights[1], p.z);
    }

    private void drawAttachmentLabels(DPoint3 p, List<Integer> attachmentPoints) {
        float ascent = fontSettings.getAscent("fq", FontType.Normal);
        double descent=fontSettings.getDescent("fq", FontType.Normal);
        // The baseline is placed so the box between ascent and descent is centred on p.y: ascent
        // 10, descent 2 and p.y 100 give y 104.
        double y = p.y + (ascent - 0.5 * (ascent + descent));

        // yUp mirrors the baseline about p.y, one pixel higher: 104-8-1 gives 95, and frameHeight
        // is 104-95+1 = 10; drawRect then adds a pixel of margin on each side.
        int yUp = (int) (y - (y - p.y) * (1 + 1) - 1);
        int frameHeight = (int) (y - yUp + 1);

        // Only the first label is centred on p.x; each further label follows to the right,
        // advancing by its width plus 4 pixels.
        double x = p.x - 0.5 *
                fontSettings.getBounds(attachmentPoints.get(0).toString(), FontType.Normal).getWidth();
        for (Integer attachmentPoint : attachmentPoints) {
            String atStr = attachmentPoint.toString();
            graphics.setColor(ATTACH_FRAME_COLOR);
            graphics.drawRect((int) x - 1, yUp - 1,
                    (int) fontSettings.getBounds(atStr, FontType.Normal).getWidth() + 2, frameHeight+2);
            graphics.setColor(color);
            graphics.drawString(atStr, (int) x, (int) y);
            x += fontSettings.getBounds(atStr, FontType.Normal).getWidth() + 4;
        }
    }
    
    public static Rectangle2D calcSgroupAttachmentBounds(MolAtom atom, List<Integer> atoms,
            DPoint3 p, CTransform3D transform, double attachOffset, FontSettings fontSettings) {
        // The rectangle is sized from the first label only, padded by
        // attachOffset/DEFAULT_PAINT_SCALE on each side and centred on the non-inverted placement.
        p = getPlacementForAttach(atom, p, transform, attachOffset, false);
        Rectangle2D rec = fontSettings.getBounds(atoms.get(0).toString(), FontType.Normal);
        double width = rec.getWidth() + 1.0 / MolPainterCommon.DEFAULT_PAINT_SCALE * attachOffset * 2;
        double height = rec.getHeight() + 1.0 / MolPainterCommon.DEFAULT_PAINT_SCALE * attachOffset * 2;
        return new Rectangle2D.Double(p.x-width/2.0, p.y-height/2.0, width, height);
    }

}
