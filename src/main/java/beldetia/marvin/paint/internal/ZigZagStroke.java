/*
 * Turns a shape's outline into a zig-zag line. createStrokedShape flattens the shape into straight
 * segments, walks along each one placing vertices at fixed intervals that alternate to either
 * side, and passes the resulting polyline to a base stroke to get the final outline. The
 * constructors only set the base stroke, amplitude and spacing. All fields are final and the walk
 * uses only locals, so one instance can stroke many shapes.
 */
package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Zig-zag style stroke.
 */
class ZigZagStroke implements Stroke {

    /** Stroke used to outline the generated shape. */
    private final Stroke baseStroke;
    /** Amplitude of segments. */
    private final float amplitude;
    /** Gap between segments. */
    private final float spacing;
    /** Max deviation from path splines. */
    private static final float FLATNESS = 1;

    /**
     * Derives the zig-zag from the line width alone, with round caps and miter joins; for example,
     * width 10 gives amplitude 7 and spacing 20.
     */
    public ZigZagStroke(float width) {
        baseStroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        amplitude = (float) (width * 0.7 * FLATNESS);
        spacing = (float) (width * 0.5 * 4 * FLATNESS);
    }
    
    /**
     * Takes all three values as given, so the caller chooses the outline stroke and the zig-zag
     * size independently.
     */
    public ZigZagStroke(Stroke baseStroke, float amplitude, float spacing) {
        this.baseStroke = baseStroke;
        this.amplitude = amplitude;
        this.spacing = spacing;
    }

    /**
     * Only straight segments are handled; curves reach the switch already flattened into lines
     * within FLATNESS of the original, and the output polyline joins consecutive zig-zag vertices
     * directly rather than passing through the original corners.
     */
    @Override
    public Shape createStrokedShape(Shape shape) {
        GeneralPath path = new GeneralPath();

        // Flatten the shape.
        PathIterator pathIt = new FlatteningPathIterator(
            shape.getPathIterator(null), FLATNESS);

        // Build new GeneralPath using zig-zag lines.
        float slope = 0;
        // Distance from the current segment's start to the next vertex; it is carried across
        // segments so the spacing stays even around corners.
        float distanceTravelled = 0;
        float segmentLength;
        float delta;
        float normal;
        float stepX;
        float stepY;
        float coords[] = new float[6];
        float segmentStartX = 0;
        float segmentStartY = 0;
        int segmentType;
        float currentX = 0;
        float currentY = 0;
        float moveX = 0;
        float moveY = 0;
        boolean isMoveToSegment = false;
        int zigzagCount = 0;
        int i = 0;
        int curSlopeMultiplier = 1;
        float ds;
        float dx;
        float dy;
        float t = 0;

        while (!pathIt.isDone()) {
            segmentType = pathIt.currentSegment(coords);
            switch (segmentType) {
                case PathIterator.SEG_MOVETO:
                    // Keep track of the segment start coordinates, so we can complete the shape and
                    // return to the start position (i.e. close path).
                    moveX = currentX = segmentStartX = coords[0];
                    moveY = currentY = segmentStartY = coords[1];
                    path.moveTo(moveX, moveY);
                    isMoveToSegment = true;
                    // Starting at half the spacing keeps the first vertex away from the subpath's
                    // start point.
                    distanceTravelled = spacing / 2;
                    break;

                // Falls through to the line case with the subpath start as target, so the closing
                // edge is zig-zagged like any other line.
                case PathIterator.SEG_CLOSE:
                    // Complete the shape by ending the loop at the segment start.
                    coords[0] = segmentStartX;
                    coords[1] = segmentStartY;
                case PathIterator.SEG_LINETO:
                    float x = coords[0];
                    float y = coords[1];

                    dx = x - currentX;
                    dy = y - currentY;
                    segmentLength = (float) Math.sqrt(dx * dx + dy * dy);

                    // A segment shorter than the remaining distance gets no vertex; the loop below
                    // would not run anyway, and this check also avoids computing 1/segmentLength
                    // for a zero-length segment.
                    if (segmentLength >= distanceTravelled) {
                        ds = 1.0f / segmentLength;
                        final float angle = (float) Math.atan2(dy, dx);

                        // Example with spacing 20 and distanceTravelled 10 on a 30-long segment:
                        // vertices go at 10 and 30, the distance grows to 50, and the subtraction
                        // below leaves 20 for the next segment.
                        while (segmentLength >= distanceTravelled) {
                            stepX = currentX + distanceTravelled * dx * ds;
                            stepY = currentY + distanceTravelled * dy * ds;

                            // (dy, -dx) divided by the length is the unit normal, so delta and
                            // normal offset the vertex perpendicular to the segment by exactly the
                            // amplitude.
                            delta = amplitude * dy * ds;
                            normal = amplitude * dx * ds;

                            // Alternate zig-zag direction.
                            if ((zigzagCount & 0x1) == 0) {
                                path.lineTo(stepX + delta, stepY - normal);
                            } else {
                                path.lineTo(stepX - delta, stepY + normal);
                            }
                            
                            distanceTravelled += spacing;
                            // The count is not reset by a move-to, so the side alternation
                            // continues across subpaths.
                            zigzagCount++;
                        }
                    }

                    // Turns the overshoot past this segment's end into the distance still to go
                    // along the next segment.
                    distanceTravelled -= segmentLength;
                    isMoveToSegment = false;

                    currentX = x;
                    currentY = y;

                    // The close is emitted only after the closing edge's vertices, so the last
                    // vertex joins back to the subpath start.
                    if (segmentType == PathIterator.SEG_CLOSE) {
                        path.closePath();
                    }

                    break;

                default:
                    break;
            }

            pathIt.next();
        }

        // The zig-zag path is only a centreline; the base stroke gives it width, caps and joins.
        return baseStroke.createStrokedShape(path);
    }
}
