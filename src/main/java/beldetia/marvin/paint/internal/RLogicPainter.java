package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the R-logic of an R-group molecule as one line per R-group, for example
 * "R1 &gt; 0 RestH" or "R2 1-3 if R2 then R1". The text block goes to the left of the molecule
 * bounds, one block height below their bottom.
 */
public class RLogicPainter {

    private final Rectangle2D moleculeBounds;
    private final FontSettings fontSettings;

    /**
     * @param moleculeBounds the screen bounds of the molecule without its R-logic
     * @param fontSettings the fonts of the text
     */
    public RLogicPainter(Rectangle2D moleculeBounds, FontSettings fontSettings) {
        this.moleculeBounds = moleculeBounds;
        this.fontSettings = fontSettings;
    }

    /**
     * Returns the size of the R-logic text block at the origin, or null when the molecule has no
     * R-groups.
     */
    public Rectangle2D getRlogicBounds(RgMoleculeGraphIface mol) {
        List<String> lines = getLines(mol);
        if (lines.isEmpty()) {
            return null;
        }
        double width = 0;
        for (String line : lines) {
            width = Math.max(width, fontSettings.getBounds(line, FontType.Normal).getWidth());
        }
        return new Rectangle2D.Double(0, 0, width, lines.size() * getLineHeight());
    }

    /**
     * Paints the R-logic text block where {@link BoundCalculator} has made room for it.
     */
    public void paintRlogic(Graphics2D g, RgMoleculeGraphIface mol, Color color) {
        Rectangle2D size = getRlogicBounds(mol);
        if (size == null || moleculeBounds == null) {
            return;
        }
        double x = moleculeBounds.getX() - size.getWidth();
        double y = moleculeBounds.getMaxY() + size.getHeight()
                + fontSettings.getAscent("fq", FontType.Normal);
        g.setColor(color);
        g.setFont(fontSettings.getFont());
        for (String line : getLines(mol)) {
            g.drawString(line, (float) x, (float) y);
            y += getLineHeight();
        }
    }

    private double getLineHeight() {
        return fontSettings.getHeight("fq", FontType.Normal);
    }

    private static List<String> getLines(RgMoleculeGraphIface mol) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int rlogic = mol.getRlogic(i);
            String label = mol.getRgroupDisplayLabel(i);
            String range = mol.getRlogicRange(i);
            StringBuilder sb = new StringBuilder(label);
            sb.append(' ');
            sb.append(range == null || range.length() == 0 ? "> 0" : range);
            if ((rlogic & RgMolecule.RG_RESTH) != 0) {
                sb.append(" RestH");
            }
            if ((rlogic & RgMolecule.RG_ID2_FLAG) != 0) {
                int id2 = (rlogic & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF;
                sb.append(" if ").append(label).append(" then R").append(id2);
            }
            lines.add(sb.toString());
        }
        return lines;
    }
}
