/*
 * Collects arrow, color and thickness settings through setters, then applies them to an MPolyline
 * in one call to handleGraphicsGenericLines. Arrow length and width are scaled down. arrowDir
 * picks which end gets them (index 1 in front, 0 behind, both for the other kinds), and arrowStyle
 * picks the flag values. A rectangle with a fill color gets separate line and background colors,
 * while every other polyline takes the pen color. Thickness is scaled, passed through
 * MolBondInfo.round and applied only above a minimum.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;

public class MPolylineInfo {

    /**
     * With nothing set, handleGraphicsGenericLines sets flags (1, 6) for no arrow, sets a null
     * color and leaves thickness unchanged.
     */
    private double arrowLength = 0;
    private double arrowWidth = 0;
    private int arrowDir = 0;
    private int arrowStyle = 0;
    private Color penColor = null;
    private Color fillColor = null;
    private double thickness = 0;

    public void setArrowLength(double arrowLength) {
        this.arrowLength = arrowLength;
    }

    public void setArrowWidth(double arrowWidth) {
        this.arrowWidth = arrowWidth;
    }

    public void setArrowDir(int arrowDir) {
        this.arrowDir = arrowDir;
    }

    public void setArrowStyle(int arrowStyle) {
        this.arrowStyle = arrowStyle;
    }

    public void setPenColor(Color penColor) {
        this.penColor = penColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    public void handleGraphicsGenericLines(final MPolyline mPolyline) {
        // HANDLE ARROW
        double mArrowLength = (arrowLength / 12.5);
        // A length of 25 and a width of 20 both become 2.0.
        double mArrowWidth = (arrowWidth / 10);

        // An arrowDir outside 0 to 5 matches no branch and leaves the arrow settings untouched.
        if (arrowDir == 0) { // no arrow
            mPolyline.setArrowFlags(1, 6);
        } else if (arrowDir == 1) { // arrow in front

            // Styles 1–5 and 15–17 set only the size of the front end, keeping its flags. Styles
            // 10–14 also set flag 2. Any other style changes nothing.
            if ((arrowStyle >= 1 && arrowStyle <= 5)
                || (arrowStyle >= 15 && arrowStyle <= 17)) {
                mPolyline.setArrowWidth(
                        1, mArrowWidth);
                mPolyline.setArrowLength(
                        1, mArrowLength);
            }
            if (arrowStyle >= 10 && arrowStyle <= 14) {
                mPolyline.setArrowWidth(
                        1, mArrowWidth);
                mPolyline.setArrowLength(
                        1, mArrowLength);
                mPolyline.setArrowFlags(
                        1, 2);
            }
        } else if (arrowDir == 2) { // arrow behind
            // On the back end, index 0, the same style groups set flag 1 or flag 5.
            if ((arrowStyle >= 1 && arrowStyle <= 5)
                || (arrowStyle >= 15 && arrowStyle <= 17)) {
                mPolyline.setArrowWidth(
                        0, mArrowWidth);
                mPolyline.setArrowLength(
                        0, mArrowLength);
                mPolyline.setArrowFlags(
                        0, 1);
            }
            if (arrowStyle >= 10 && arrowStyle <= 14) {
                mPolyline.setArrowWidth(
                        0, mArrowWidth);
                mPolyline.setArrowLength(
                        0, mArrowLength);
                mPolyline.setArrowFlags(
                        0, 5);
            }
        } else if (arrowDir == 3) { // arrow in both directions
            // Both ends get the same size. Styles 1–5 and 15–17 flag only the back end, while
            // styles 10–14 flag the front with 2 and the back with 5.
            if ((arrowStyle >= 1 && arrowStyle <= 5)
                || (arrowStyle >= 15 && arrowStyle <= 17)) {
                mPolyline.setArrowWidth(
                        1, mArrowWidth);
                mPolyline.setArrowLength(
                        1, mArrowLength);
                mPolyline.setArrowWidth(
                        0, mArrowWidth);
                mPolyline.setArrowLength(
                        0, mArrowLength);
                mPolyline.setArrowFlags(
                        0, 1);
            }
            if (arrowStyle >= 10 && arrowStyle <= 14) {
                mPolyline.setArrowWidth(
                        1, mArrowWidth);
                mPolyline.setArrowLength(
                        1, mArrowLength);
                mPolyline.setArrowWidth(
                        0, mArrowWidth);
                mPolyline.setArrowLength(
                        0, mArrowLength);
                mPolyline.setArrowFlags(
                        1, 2);
                mPolyline.setArrowFlags(
                        0, 5);
            }
        } else if (arrowDir == 4 || arrowDir == 5) { // double headed arrow
            // Same result as arrowDir 3, except that styles 15–17 are not matched here and set
            // nothing.
            if (arrowStyle >= 1 && arrowStyle <= 5) {
                mPolyline.setArrowWidth(
                        1, mArrowWidth);
                mPolyline.setArrowLength(
                        1, mArrowLength);
                mPolyline.setArrowWidth(
                        0, mArrowWidth);
                mPolyline.setArrowLength(
                        0, mArrowLength);
                mPolyline.setArrowFlags(
                        0, 1);
            } else if (arrowStyle >= 10 && arrowStyle <= 14) {
                mPolyline.setArrowWidth(
                        1, mArrowWidth);
                mPolyline.setArrowLength(
                        1, mArrowLength);
                mPolyline.setArrowWidth(
                        0, mArrowWidth);
                mPolyline.setArrowLength(
                        0, mArrowLength);
                mPolyline.setArrowFlags(
                        1, 2);
                mPolyline.setArrowFlags(
                        0, 5);
            }
        }

        // HANDLE FILL COLOR 
        if (fillColor != null && mPolyline instanceof MRectangle) {

            ((MRectangle) mPolyline).setLineColor(penColor);
            ((MRectangle) mPolyline).setBackground(fillColor);
        } else {
            // Reached for any non-rectangle and for a rectangle without fill, and sets the pen
            // color even when it is null.
            mPolyline.setColor(penColor);
        }

        // A thickness of 10 gives about 0.0914 before rounding. Only a result above 0.064 is
        // applied, so a thinner one leaves the current thickness in place.
        double mThickness = MolBondInfo.round((this.thickness * 0.009142857142857144), 2);
        if (mThickness > 0.064) {
            mPolyline.setThickness(mThickness);
        }
    }
}
