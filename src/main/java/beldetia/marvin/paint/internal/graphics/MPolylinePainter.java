/*
 * Paints an MPolyline. It first fills a polygon through all transformed points when a background
 * and face are set. It then strokes each consecutive pair through connect, plus a closing segment
 * when flag bit 1 is set, and finally highlights the referenced points. connect shortens segment
 * ends by the skip distances through shiftEndPoint, fits arrow heads with calcArrowHeads, and
 * hands the final line or arc to LinePainter. A segment's arc angle is reduced in degrees by each
 * arrow head and bent-end shift.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MPolylinePainter implements GraphicsPainter {

    public MPolylinePainter() {
    }

    @Override
    public void paint(MObject d, Graphics2D g, CTransform3D trf, MolPainterCommon common, boolean print, Color border_color, Color selected_color, Color hilite_color) {
        MPolyline gr = (MPolyline) d;
        // With fewer than two points the segment loop draws nothing.
        final int POINTS = d.getPointCount();

        DPoint3 pp1 = new DPoint3(0,0,0);
        DPoint3 pp2 = new DPoint3(0,0,0);

        Color fillcolor = d.getBackground();
        final Color orig = g.getColor();

        // The fill uses every point as a polygon vertex whether or not the polyline is flagged
        // closed.
        if (fillcolor != null && gr.hasFace()) {
            final double[] x = new double[POINTS];
            final double[] y = new double[POINTS];
            final DPoint3 p = new DPoint3(0,0,0);
            for (int i = 0; i < POINTS; i++) {
                d.getPoint(i).getLocation(p, trf);
                x[i] = p.x; y[i] = p.y;
            }
            g.setColor(fillcolor);
            GraphicsUtil.fillPolygon(g, x, y);
        }

        if (gr.hasOutline()) {
            Color paint = (d.isSelected()) ? selected_color : d.getLineColor();
            g.setColor((paint == null) ? border_color : paint);

            final double thick = gr.getThickness() * Math.abs(trf.getScale());
            BasicStroke ps = new BasicStroke((float)thick, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
            final Stroke old_stroke = g.getStroke();
            g.setStroke(ps);
            // pp1 and pp2 serve only as templates that connect copies, so they stay unchanged
            // across segments.
            for(int k=1; k<POINTS; k++){
                connect(gr, g, trf, k-1, k, pp1, pp2, thick);
            }
            if((gr.getFlags() & 1)!=0){ // closed polyline
                connect(gr, g, trf, POINTS-1, 0, pp1, pp2, thick);
            }
            g.setStroke(old_stroke);
        }
        // The highlight is drawn after the outline so that point markers sit on top.
        paintHilight(gr, g, trf, common, print, selected_color, hilite_color);
        g.setColor(orig);
    }


    /**
     * This overload ignores border_color and forwards to the variant below.
     */
    public void paintHilight( MPolyline gr, Graphics2D g, CTransform3D trf, MolPainterCommon common, boolean print, Color border_color, Color selected_color, Color hilite_color){
        paintHilight(gr, g, trf, common, print, selected_color, hilite_color);
    }
    public void paintHilight( MPolyline gr, Graphics2D g, CTransform3D trf, MolPainterCommon common, boolean print, Color selected_color, Color hilite_color) {
        // Nothing is painted unless a hilite colour is given or the polyline is selected. The
        // chosen colour is passed as border_color to a painter looked up by each point's runtime
        // class.
        if (hilite_color != null || gr.isSelected()) {
            Color paint = (gr.isSelected()) ? selected_color : hilite_color;
            for (int i = 0; i < gr.getPointRefCount(); i++) {
                MPoint msp = gr.getPointRef(i, trf);
                GraphicsPainter pp = new GraphicsPresentationChooser().getGraphicsPainter(msp.getClass());
                pp.paint(msp, g, trf, common, print, paint, selected_color, hilite_color);
            }
        }
    }

    protected void connect(MPolyline gr, Graphics2D gc, CTransform3D trf, int k0, int k1, DPoint3 pp1, DPoint3 pp2, double thick) {
        // The copies are overwritten with the transformed endpoints k0 and k1. pa and pb below
        // keep these originals while pt0 and pt1 may be replaced by shifted ends.
        DPoint3 pt0 = new DPoint3(pp1);
        DPoint3 pt1 = new DPoint3(pp2);
        getPointLocation(gr, trf, k0, pt0);
        getPointLocation(gr, trf, k1, pt1);

        double[] blh = (gr.isArrow()) ? new double[2] : null; // arrow head widths
        final double scale = Math.abs(trf.getScale());

        double[] skip = null;
        // Skip distances are converted to screen units only when either is nonzero; otherwise skip
        // stays null and no end is shortened.
        if ((gr.getSkip(0)!=0) || (gr.getSkip(1)!=0)){
            skip = new double[2];
            for (int i=0; i<2; i++){
                skip[i]=gr.getSkip(i)*scale; // raw -> screen
            }
        }

        double ratios[] = null;
        DPoint3[] arp1 = null; DPoint3[] arp2 = null;
        DPoint3 pa = pt0; DPoint3 pb = pt1;
        // The arc angle is negated when the 2D determinant is non-positive (a mirroring
        // transform).
        final double sign = (trf.determinant2D()>0) ? 1 : -1;
        double arcdeg = sign * gr.getArcAngle();
        if (gr.isArrow()){
            arp1 = new DPoint3[2]; arp2 = new DPoint3[2];
            final double arcdegree[] = new double[1]; // angle
            ratios = new double[2];// px/length
            // arcdegree is a one-element out parameter carrying the arc angle reduced for the
            // heads. The returned pair are the endpoints the line body is drawn between.
            final DPoint3[] q = calcArrowHeads(gr, pt0, pt1, scale, arcdeg, arp1, arp2, blh, arcdegree, ratios);
            arcdeg = arcdegree[0];
            pt0 = q[0]; pt1 = q[1]; // shifted points
        }
        Stroke old_stroke = null;
        final double p1xa[][] = new double[2][];
        final double p2xb[][] = new double[2][];
        // Arrows switch to butt caps so that the stroke does not extend half its width past the
        // head base.
        if( gr.isArrow() || skip != null){
            if(gr.isArrow()){
                old_stroke = gc.getStroke();
                gc.setStroke(new BasicStroke((float)thick,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER));
            }

            for(int k=0; k<2; k++){
                p1xa[k]=new double[4];
                p2xb[k]=new double[4];
                final DPoint3 hl = (arp1 != null) ? arp1[k] : null; // head location
                final DPoint3 ll = (arp2 != null) ? arp2[k] : null; // line location
                if(skip != null){
                    // The returned degrees shorten the arc; straight segments return 0.
                    arcdeg -= shiftEndPoint(gr, skip[k], pa, pb, pt0, pt1, k, ll, hl, sign);
                }
                if(gr.isArrow() && (blh!=null) && (blh[k]!=0)){
                    int dir;
                    final DPoint3 dpt1, dpt2;
                    // Bit 1 of an end's arrow flags swaps the head and line points and mirrors the
                    // tip bits.
                    if((gr.getArrowFlags(k) & 1)!=0){
                      // switch dpt1,2 and reflect(dir1&dir2)
                        dpt1 = ll;
                        dpt2 = hl;
                        dir = getMirroredArrowFlags(gr, k);
                    }else{
                        dpt1 = hl;
                        dpt2 = ll;
                        dir = gr.getArrowFlags(k);
                    }
                    if (ratios != null) {
                        // Bits 0x18 of end 1's flags choose computing the head outline into
                        // p1xa/p2xb instead of drawing it immediately.
                        if((gr.getArrowFlags(1) & 0x18) != 0){
                            LinePainter.calculateArrowHead(dpt1, dpt2, ratios[k], p1xa[k], p2xb[k], dir);
                        }else{
                            LinePainter.drawArrowHead(gc, dpt1, dpt2, ratios[k], p1xa[k], p2xb[k], dir);
                        }
                    }
                }
            }
        }
        // When tip bits 6 of end 1 are set, the tail style comes from end 0's flags.
        final int arrowtail = (gr.getArrowFlags(1) & 6) != 0 ? gr.getArrowFlags(0) : gr.getArrowFlags(1);
        LinePainter.draw_ArrowTail_Line_Arc( gc, pt0, pt1,  arcdeg, p1xa, p2xb, arrowtail, scale, thick );
        if (gr.isArrow()) gc.setStroke(old_stroke);
    }
    protected void getPointLocation(MPolyline gr, CTransform3D trf, int k0, DPoint3 dp){
        gr.getPoint(k0).getLocation(dp, trf);
    }

    protected DPoint3[] calcArrowHeads (
            MPolyline mpl, DPoint3 pt0, DPoint3 pt1, final double scale, double  arcdegree,
            final DPoint3[] arp1, final DPoint3[] arp2, final double[] width,
            final double[] arcdeg,   // OUT
            final double[] ratios
    ){
        // The degrees-to-radians conversion is reversed at the getArcRadius call, so that call
        // receives the original degrees.
        final double arcdeg_rad = arcdegree * Math.PI / 180;
        final boolean bent = (arcdeg_rad!=0) ? true:false;
        for (int i = 0; i<2; i++){
            width[i] = mpl.getArrowWidth(i)*scale;
        }
        final double vx = pt1.x - pt0.x;
        final double vy = pt1.y - pt0.y;
        final double vz = pt1.z - pt0.z;
        // slen is the 3D chord length. A zero chord or zero arrow length sets that head's width to
        // 0, so connect skips it.
        final double slen = Math.sqrt(vx*vx+vy*vy+vz*vz);

        DPoint3 pa = pt0; DPoint3 pb = pt1;
        final double rad_1 = (bent) ? MPolyline.getArcRadius(pt0, pt1, arcdeg_rad*180/Math.PI) : 0;
        double omega = 0;
        // With mega (any of bits 0xe0 on end 1) the line still runs to the original endpoints.
        // Exactly 128 keeps the arc angle unchanged.
        boolean mega = (mpl.getArrowFlags(1) & 0xe0) != 0;
        final boolean combined_heads = mpl.getArrowFlags(1) == 128;
        for (int k = 0; k<2; k++){
            final double ilen = mpl.getArrowLength(k)*scale;
            if(ilen==0 || slen == 0){
                width[k] = 0;
            }else{
                // delta is the head length as a fraction of the chord, e.g. ilen 10 on slen 100
                // puts the head base 10% in. The ratio is half width over length, e.g. width 8
                // gives 0.4.
                final double delta = ilen / slen;
                ratios[k] = 0.5 * width[k] / ilen;
                double phi = 0;

                // Clamping keeps asin in its domain when the head is longer than the diameter; a
                // straight line divides by zero radius here but never uses phi.
                double tmpc = ilen / (2 * rad_1);
                if (tmpc>1) tmpc=1; // clean up...
                if (tmpc<-1) tmpc=-1;

                if (bent) {
                    // phi is half the central angle of a chord of length ilen on the arc's circle,
                    // since a chord c = 2r·sin(θ/2).
                    phi = Math.asin(  tmpc ); // radian
                    if (arcdeg_rad<0){
                        phi = -phi;
                    }
                }

                // For end 1 arp1 is the head base pulled back along the chord and arp2 the tip at
                // pt1; end 0 mirrors this.
                if (k==1){
                    arp1[k] = new DPoint3(pt1.x-delta*vx, pt1.y-delta*vy, pt1.z- delta*vz);
                    arp2[k] = new DPoint3(pt1);
                    pb = (!mega) ? arp1[k] : pt1 ;
                } else {
                    arp1[k] = new DPoint3(pt0);
                    arp2[k] = new DPoint3(pt0.x+delta*vx, pt0.y+delta*vy, pt0.z+ delta*vz);
                    pa = (!mega) ? arp2[k] : pt0;
                }

                if (bent){
                    // On a bent line the base point is rotated about the tip by zeta, half the arc
                    // minus phi, in the direction matching each end.
                    double zeta = arcdeg_rad / 2 - phi;
                    if (k==1){
                        rotate(arp2[k], zeta, arp1[k]);
                    }else{
                        rotate(arp1[k], -zeta, arp2[k]);
                    }
                }
                // Each head removes its full central angle 2·phi, e.g. a 90° arc with phi of 10°
                // per head ends at 50°.
                omega -= 2 * phi;
            }
        }
        arcdeg[0] = (combined_heads) ? arcdegree : (arcdeg_rad + omega) * 180 / Math.PI;
        return new DPoint3[]{pa, pb};
    }

    protected int getMirroredArrowFlags(MPolyline mpl, int k) {
        final int flags = mpl.getArrowFlags(k);
        // Swaps tip bits 2 and 4, e.g. flags 0x13 become 0x15. A tip of 0 or 6 leaves the flags
        // unchanged.
        final int tip = flags & 6;
        final int rest = flags & ~6;
        // swap the two tip bits
        if (tip == 2) {
            return rest | 4;
        }
        if (tip == 4) {
            return rest | 2;
        }
        return flags;
    }

    /**
     * Moves p in place about center in the XY plane, keeping its distance and leaving z untouched.
     */
    protected void rotate(DPoint3 center, double angle, DPoint3 p){
        final double alfa = Math.atan2(p.y-center.y, p.x-center.x);
        final double d = center.distance2D(p);
        final double beta = alfa + angle;
        p.x = center.x + d * Math.cos(beta);
        p.y = center.y + d * Math.sin(beta);
    }
    protected double shiftEndPoint(
            MPolyline mpl,
            double delta, // absolut denom of elongation (==skip in screen coord)
            DPoint3 pt0, DPoint3 pt1, // original endpoints
            DPoint3 pa, DPoint3 pb,   // shifted endpoints
            int direction, // 0: pa, 1: pb
            DPoint3 pins, // second point of the wing line
            DPoint3 pout, // first point of the wing line
            double sign
    ){
        double res;
        // Applies the same mirroring sign as connect, so a bent segment is shifted along the arc
        // in its drawn direction.
        double arcdeg = sign * mpl.getArcAngle();
        if (arcdeg!=0) {
            res = shiftEndPointsOfBentArrow(delta, pt0, pt1, pa, pb,  direction, pins, pout, arcdeg);
        } else {
            res = shiftEndPointsOfStraightArrow(delta, pt0, pt1, pa, pb,  direction, pins, pout);
        }
        return res;
    }

    protected double shiftEndPointsOfStraightArrow(
                double delta,
                DPoint3 pt0, DPoint3 pt1,
                DPoint3 pa, DPoint3 pb,
                int direction, DPoint3 pins, DPoint3 pout){
        // Moves pa toward pt1 or pb toward pt0 by delta along the unit chord, e.g. pt0 (0,0), pt1
        // (100,0), delta 5, direction 1 gives pb.x 95.
        final double scale = pt0.distance(pt1);
        final double kx = (pt1.x - pt0.x)/scale;
        final double ky = (pt1.y - pt0.y)/scale;
        final double kz = (pt1.z - pt0.z)/scale;
        double dx = delta*kx;
        double dy = delta*ky;
        double dz = delta*kz;
        if (direction==1){
            pb.x -= dx; pb.y -= dy; pb.z -= dz;
            dx = -dx; dy = -dy; dz = -dz;
        } else {
            pa.x += dx; pa.y += dy; pa.z += dz;
            }
        // Wing points get the same offset unless they are the same object as pa or pb, which would
        // shift them twice.
        if (pins != null && pins != pa && pins != pb) {
            pins.x += dx; pins.y += dy; pins.z += dz;
        }
        if (pout != null && pout != pa && pout != pb) {
            pout.x += dx; pout.y += dy; pout.z += dz;
        }
        return 0;
    }
    protected double shiftEndPointsOfBentArrow(
                double delta,
                DPoint3 pt0, DPoint3 pt1,
                DPoint3 pa, DPoint3 pb,
                int direction, DPoint3 pins, DPoint3 pout, double arcdeg){
        final double arcdeg_rad = arcdeg * Math.PI / 180;
        final DPoint3 centre = MPolyline.getArcCenter(pt0, pt1, arcdeg);
        final double rad_0 = centre.distance(pt0);
        // delta is treated as an arc length, so the angle is delta/radius, e.g. 5 over radius 50
        // is 0.1 rad, or about 5.73°. The sign follows the arc direction.
        final double shift = (arcdeg_rad<0) ? -delta/rad_0 : delta/rad_0;
        double beta = shift;

        if (direction==1){
            rotate(centre, -beta, pb);
            beta = -beta;
        } else {
            rotate(centre, beta, pa);
        }
        // The wing points rotate by the same signed angle as the moved end, with the same guard
        // against double shifting as the straight case.
        if (pins != null && pins != pa && pins != pb) rotate(centre, beta, pins);
        if (pout != null && pout != pa && pout != pb) rotate(centre, beta, pout);

        return shift * 180 / Math.PI;
    }

    
}
