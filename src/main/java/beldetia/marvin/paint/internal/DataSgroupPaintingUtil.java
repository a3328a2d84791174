package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.geom.Rectangle2D;

/**
 * Computes data sgroup label bounds and the anchor point of a data sgroup's label.
 */
public class DataSgroupPaintingUtil {

    public static Rectangle2D getDoublePreciseDataLabelBounds(DataSgroup sg, FontSettings fs) {
        // The rectangle returned is the bounding rectangle of the data sgroup,
        // containing all its lines set to be displayed.
        //
        // * the coordinates are floating point.
        // * if no FontSettings object is passed, the approx. values will be used
        //   for each character's dimensions.
        // * this rectangle is not related to the sgroup's appearance
        //   (the Graphics2D's transformation is not applied) - logical values on the molecule graph

        double height = 16, ascent = 12, descent = 3;  // approx. values
        if (fs != null) {
            height = fs.getHeight("fq", FontType.Normal);
            ascent = fs.getAscent("fq", FontType.Normal);
            descent = fs.getDescent("fq", FontType.Normal);
        }
        double aWidth = 0.0;
        int lineCount = sg.getDataLineCount();
        int displayedLines = sg.getDisplayedLines();
        double aX = 0.0;
        // Line tops start one ascent above the origin, so y = 0 is the first baseline. For
        // example, with no font settings aY = -12.
        double aY = aX - ascent;
        double dWidth = aX, dHeight = aY;
        // Zero displayed lines means no limit. Otherwise only the first displayedLines lines are
        // measured.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }
        for (int i = 0; i < lineCount; i++) {
            String line = sg.getLineOnScreen(i);
            if (fs != null) {
                height = fs.getHeight(line, FontType.Normal);
                ascent = fs.getAscent(line, FontType.Normal);
                descent = fs.getDescent(line, FontType.Normal);
            }
            dHeight += height;
            if (fs != null) {
                aWidth = fs.getBounds(line, FontType.Normal).getWidth();
            } else {
                // Without font settings each character is estimated at a third of the line height.
                // For example, 9 characters at height 16 give 48.
                aWidth = (height * line.length()) / 3;
            }
            if (aX + aWidth > dWidth) {
                dWidth = aX + aWidth;
            }
        }
        // A descent-wide margin is added on all four sides. With two 9-character lines and the
        // approx. values, the result is x -3, y -15, width 54, height 38.
        aY -= descent;
        dHeight += descent;
        aX -= descent;
        dWidth += descent;
        return new Rectangle2D.Double(aX, aY, dWidth - aX, dHeight - aY);
    }

    static DPoint3 calcDataLocation(DataSgroup sgroup) {
        DPoint3 dataLoc = null;
        // A hidden data sgroup that is not absolutely placed is anchored at its parent's
        // abbreviation atom.
        if (!sgroup.isVisible() && !sgroup.isAbsolutePlacement()) {
            dataLoc = getParentDataLocation(sgroup);
        } else {
            dataLoc = sgroup.getAbsoluteXY();
        }
        return dataLoc;
    }

    static DPoint3 getParentDataLocation(DataSgroup sgroup) {
        DPoint3 dataLoc = null;
        Sgroup parent = sgroup.getParentSgroup();

        // Expects a non-null parent. Returns null for parents other than superatom or amino acid
        // sgroups; both kinds are cast to SuperatomSgroup.
        if ((parent.getSgroupType().equals(SgroupType.SUPERATOM))
                || parent.getSgroupType().equals(SgroupType.AMINOACID)) {
            MolAtom abbrevAtom = ((SuperatomSgroup) parent).getSuperAtom();
            dataLoc = abbrevAtom.getLocation();
        }
        return dataLoc;
    }
}
