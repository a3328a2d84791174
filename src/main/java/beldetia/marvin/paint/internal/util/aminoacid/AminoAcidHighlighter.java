/*
 * Paints a filled circle in the fixed highlight color at an atom's screen position, as an
 * MGraphics element. paint swaps in the highlight color, fills the circle and then restores the
 * previous color of the Graphics2D, so painting that follows is unaffected.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.marvin.paint.internal.graphics.MGraphics;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 *
 * Simple class which paints a small filled circle at the position of an atom.
 *
 */
public class AminoAcidHighlighter implements MGraphics {

  public static final Color COLOR_HIGHLIGH = new Color(0xD0B2FF);

  private static double HIGHLIGHT_RADIUS = 1.3;

  private final MolAtom atom;

  private CTransform3D transform;

  private Color savedColor;

  public AminoAcidHighlighter(MolAtom atom, CTransform3D t) {
    this.atom = atom;
    this.transform = t;
  }

  private void setHighlightColor(Graphics2D g2) {
    this.savedColor = g2.getColor();
    g2.setColor(COLOR_HIGHLIGH);
  }

  private void restoreColor(Graphics2D g2) {
    g2.setColor(this.savedColor);
  }

  @Override
  public void paint(Graphics2D g2) {
    setHighlightColor(g2);

    DPoint3 p = getAtomScreenPoint();
    // Width and height are HIGHLIGHT_RADIUS times the transform scale, offset by half of that to
    // center the circle on the atom. abs keeps the size positive for a negative scale; scale 20
    // gives 1.3 × 20 = 26 pixels.
    g2.fill(new Ellipse2D.Double(
        p.x - Math.abs(HIGHLIGHT_RADIUS * this.transform.getScale() / 2),
        p.y - Math.abs(HIGHLIGHT_RADIUS * this.transform.getScale() / 2),
        Math.abs(HIGHLIGHT_RADIUS * this.transform.getScale()),
        Math.abs(HIGHLIGHT_RADIUS * this.transform.getScale())));

    restoreColor(g2);
  }

  private DPoint3 getAtomScreenPoint() {
    // Copies the atom's model coordinates into a new point and maps them to screen space with the
    // stored transform.
    DPoint3 p = new DPoint3();
    this.atom.getLocation(p);
    transform.transform(p);
    return p;
  }
}
