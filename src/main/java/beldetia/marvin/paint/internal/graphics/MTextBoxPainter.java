package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class MTextBoxPainter extends MRectanglePainter {

    /**
     * Paints the text box.
     *
     * @param mobj MTextBox to paint. Must be of type {@link MTextBox}
     * @param g2 Graphics object to draw into
     * @param trans Base coordinate transformation to apply before drawing
     * @param view common painter settings
     * @param showCursor is the cursor visible
     * @param fc foreground color
     * @param bc background color
     * @param cc cursor color
     */
    @Override
    public void paint(MObject mobj, Graphics2D g2, CTransform3D trans, MolPainterCommon view, boolean showCursor, Color fc, Color bc, Color cc) {
        MTextBox mtextBox = (MTextBox)mobj;

        // this makes it working with different zooms
        // too much workaround, some rework needed TODO
        MFont tmpFont = mtextBox.getBaseFont();
        // Temporarily sets the font scale to the size of the font derived for this Graphics2D. It
        // is set back at the end of paint, so any early exit added between the two would leave the
        // box with the zoomed scale.
        mtextBox.setFontScale(FontSettingsFactory.
                buildFromGraphicalFonts(tmpFont.getAWTFont(), g2).
                getFont().getSize2D());
        CTransform3D localTran = mtextBox.convertTransform(trans, true);

        // the height of a bond, 0.55 is emprical
        double bondHeightOrig = 0.55 * (mtextBox.getFontScale() / 10.0) / 10.0;

        // compute the absolute coordinates of the bounding box
        MPoint mp0 = mtextBox.getPoint(0);
        MPoint mp1 = mtextBox.getPoint(1);
        MPoint mp2 = mtextBox.getPoint(2);
        MPoint mp3 = mtextBox.getPoint(3);
        DPoint3 p0 = mp0.getLocation(localTran);
        DPoint3 p1 = mp1.getLocation(localTran);
        DPoint3 p2 = mp2.getLocation(localTran);
        DPoint3 p3 = mp3.getLocation(localTran);
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double dz = p1.z - p0.z;
        double len0 = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double dxv = p3.x - p0.x;
        double dyv = p3.y - p0.y;
        double dzv = p3.z - p0.z;
        double len1 = Math.sqrt(dxv * dxv + dyv * dyv + dzv * dzv);
        double dxd = p2.x - p1.x;
        double dyd = p2.y - p1.y;
        double dzd = p2.z - p1.z;
        double len2 = Math.sqrt(dxd * dxd + dyd * dyd + dzd * dzd);
        // unit vectors of the box edges, defaulting to the axes
        double x0 = 1.0;
        double y0 = 0.0;
        double z0 = 0.0;
        double x1 = 0.0;
        double y1 = 1.0;
        double z1 = 0.0;
        double x2 = 0.0;
        double y2 = 0.0;
        double z2 = 1.0;
        // abs keeps the unit positive even when the transform scale is negative. Edge lengths
        // divided by this unit give box units.
        double bondHeight = Math.abs(localTran.getScale() / view.getBondLengthScaleModifier() * bondHeightOrig);
        // Edges shorter than a tenth of the unit keep the default axis vectors below, so a
        // collapsed box never divides by a near-zero length.
        double minLen2 = 0.1 * bondHeight;
        if (len0 > minLen2) {
            x0 = dx / len0;
            y0 = dy / len0;
            z0 = dz / len0;
        }
        if (len1 > minLen2) {
            x1 = dxv / len1;
            y1 = dyv / len1;
            z1 = dzv / len1;
        }
        if (len2 > minLen2) {
            x2 = dxd / len2;
            y2 = dyd / len2;
            z2 = dzd / len2;
        }

        // Stores the vertical edge (point 0 to point 3) in box units. Later offsets and the
        // line-skipping test compare against it.
        mtextBox.setCurrentHeight(Math.sqrt(dxv * dxv + dyv * dyv + dzv
                * dzv) / bondHeight);

        Font oldFont = g2.getFont();
        g2.setFont(mtextBox.getBaseFont().getAWTFont()); // it should be updated, if fontscale changes. TODO
        FontMetrics tmpFontMetrics = g2.getFontMetrics();

        // Layout the text row-by-row
        MFont baseFont = mtextBox.getBaseFont();
        mtextBox.setCurrentDefaultFontMetrics(tmpFontMetrics);
        // Lines must be laid out before getTextHeight and the cursor code, which only read the
        // laid-out lines.
        layoutLines(mtextBox, g2, baseFont, tmpFontMetrics, p0, p1, bondHeight);


        // paint the text box
        // Set up graphics transformation
        AffineTransform oldTrans = setAffineTransform(g2, p0.x, p0.y,
                x0 * bondHeight, y0 * bondHeight, x1 * bondHeight, y1
                * bondHeight);
        double texth = getTextHeight(mtextBox, g2, tmpFontMetrics);
        // resize the box if it is autoresized
        if (!mtextBox.isAutoHeight() && !mtextBox.isAutoSize()) {
            // Fixed-size box: the height seen on the first paint is frozen once as the minimum
            // that later auto-height resizes may not go below.
            if (!mtextBox.isMinimumHeightSet()) {
                mtextBox.setMinimumHeight(mtextBox.getCurrentHeight());
                mtextBox.setMinimumHeightSet(true);
            }
        } else {
            // Auto height moves the points only when the text height differs and is not under the
            // minimum. Auto size always moves them.
            if ((texth != mtextBox.getCurrentHeight() && texth >= mtextBox.getMinimumHeight())
                    || mtextBox.isAutoSize()) {
                layoutBoxPoints(mtextBox, localTran, mp0, p0, p1, p3, texth,
                        bondHeight, x0, y0, z0, x1, y1, z1, x2, y2, z2);
            }
            // Auto height is cleared after each paint, so it acts once per request.
            mtextBox.setAutoHeight(false);
        }
        // The base transform must be back before super.paint, which draws the border from trans
        // itself and after the points were moved.
        g2.setTransform(oldTrans);

        super.paint(mtextBox, g2, trans, view, showCursor, fc, bc, cc);

        // border is drawn, we set the clip for text
        Shape clipbak = g2.getClip();

        //TODO this should be céntralized somehow
        // Don't clip if vector graphics drawn
        if (!g2.getClass().getName().equals("org.freehep.graphicsio.emf.EMFGraphics2D")
                && !g2.getClass().getName().equals("org.freehep.graphicsio.pdf.PDFGraphics2D")) {
            if (clipbak == null) {
                g2.setClip(mtextBox.getClip(localTran));
            } else {
                // Both shapes are reduced to their bounding rectangles before intersecting, so a
                // rotated box is clipped to its axis-aligned bounds.
                g2.setClip(mtextBox.getClip(localTran).getBounds2D().
                        createIntersection(clipbak.getBounds2D()));
            }
        }

        // Set up the graphics for line drawing
        setAffineTransform(g2, p0.x, p0.y, x0 * bondHeight, y0 * bondHeight, x1
                * bondHeight, y1 * bondHeight);

        Color graphColor = g2.getColor();
        if (fc != null) {
            g2.setColor(fc);
        }
        Color bgcolor = mtextBox.getBackground();
        if (bgcolor == null) {
            // Without a box background, the inverse of the current RGB is used. new Color(int)
            // ignores the top byte, so the result is opaque. Example: black 0xFF000000 inverts to
            // 0x00FFFFFF, which is white.
            bgcolor = new Color(~g2.getColor().getRGB());
        }
        // x positions per sub-/superscript level, used by paintPortion
        double[] maxSubLevel = new double[256];
        // y is the top of the current line in box units. The baseline is y plus the line ascent,
        // and the next top is that baseline plus the descent.
        double y = getVerticalOffset(mtextBox, texth);
        for (int i = 0; i < mtextBox.getLineCount(); i++) {
            MTextDocument.Portion mline = mtextBox.getLine(i);
            // calculate the start of the font baseline. It's the maximum ascend.
            double y0test = y;
            double ybs = y + mline.getAscent(g2, tmpFontMetrics);
            double xs = p0.x;
            // if the word wrapping is done, take the aligment
            if (isLineStartAfterBreak(mtextBox, i)) {
                // Alignment is applied only to the first line and to lines whose previous line
                // ended in space, tab or newline. Other continuation lines start at the left edge.
                xs += getHorizontalOffset(mtextBox, mline.portionWidth(g2,
                        baseFont, tmpFontMetrics));
            }
            // Don't paint the lines if the height is out of the box
            // mtextBox.getCurrentHeight[] is the best estimation for box height
            if (y0test < mtextBox.getCurrentHeight()) {
                // Remove from portion mtextBox.newlinechar
                if (mline.endsWith('\n')) {
                    // The trailing newline is cut so it is not drawn. Lines whose top is at or
                    // below the current height are skipped, but y still advances.
                    mline = mline.getPortion(0, mline.length() - 1);
                }
                // Slot 0 holds the line's start x, used when a sub/superscript sequence jumps back
                // to the first level.
                maxSubLevel[0] = xs;
                paintLine(mtextBox, g2, tmpFontMetrics, mline, i, xs, p0.y +
                        ybs, fc, bgcolor, maxSubLevel);
            }
            y = ybs + mline.getDescent(g2, tmpFontMetrics);
        }

        // Paint caret if necessary
        if (showCursor && mtextBox.isEditable()) {
            paintCursor(mtextBox, g2, p0, baseFont, tmpFontMetrics, cc, texth);
        }

        // Restore the graphics
        g2.setTransform(oldTrans);
        g2.setClip(clipbak);
        g2.setColor(graphColor);
        g2.setFont(oldFont);

        // set back the fontscale to oldFont //TODO rounding errors occurs, which vill affect other drawing processes
        mtextBox.setFontScale(tmpFont.getSizeDouble());
    }

    /**
     * Computes and sets the new points of the box on resize
     */
    private void layoutBoxPoints(MTextBox mtextBox, CTransform3D localTran,
            MPoint mp0, DPoint3 p0, DPoint3 p1, DPoint3 p2, double texth, double scale,
            double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        // compute the new points if the text box size was changed
        DPoint3 p0t = new DPoint3(p0);
        DPoint3 p1t = new DPoint3(p1);
        MPoint mp0t = mp0;
        boolean oldAutoResize = false;
        if (mtextBox instanceof MNameTextBox) {
            oldAutoResize = ((MNameTextBox)mtextBox).isAutoResize();
        }
        CTransform3D trantInv = new CTransform3D(localTran);
        trantInv.invert();
        int xAlignment = mtextBox.getHorizontalAlignment();
        // Here p2 holds the point 3 location passed by paint.
        int unflippedYAlignment = mtextBox.getVerticalAlignment();
        mtextBox.setCurrentHeight(texth);
        // The height is stored in box units first, then converted to transformed units for moving
        // points.
        texth *= scale;

        // If the size if explicitly specified, but no alignment is specified
        // then no need to modify the 0th point
        double textw = mtextBox.getCurrentWidth() * scale;
        DPoint3 p1new;
        if (mtextBox.isAutoSize()) {
            // space alignment (0: left/top, 1: center, 2: right/bottom)
            if (xAlignment != 0 || unflippedYAlignment != 0) {
                // Alignment 1 centers and 2 pins the far edge. Only a non-zero alignment moves
                // point 0.
                if (xAlignment == 1) {
                    // middle point of 2 boundary lines
                    double xTemp = (p0t.x + p1t.x) / 2.0;
                    double yTemp = (p0t.y + p1t.y) / 2.0;
                    double zTemp = (p0t.z + p1t.z) / 2.0;
                    p0t.x = xTemp - 0.5 * x0 * textw;
                    p0t.y = yTemp - 0.5 * y0 * textw;
                    p0t.z = zTemp - 0.5 * z0 * textw;
                } else if (xAlignment == 2) {
                    double xTemp = p1t.x;
                    double yTemp = p1t.y;
                    double zTemp = p1t.z;
                    p0t.x = xTemp - x0 * textw;
                    p0t.y = yTemp - y0 * textw;
                    p0t.z = zTemp - z0 * textw;
                }
                // Vertical alignment starts from the horizontally adjusted point 0.
                if (unflippedYAlignment == 1) {
                    // middle point of 2 boundary lines
                    double xTemp = (p0t.x + p2.x) / 2.0;
                    double yTemp = (p0t.y + p2.y) / 2.0;
                    double zTemp = (p0t.z + p2.z) / 2.0;
                    p0t.x = xTemp - 0.5 * x1 * texth;
                    p0t.y = yTemp - 0.5 * y1 * texth;
                    p0t.z = zTemp - 0.5 * z1 * texth;
                } else if (unflippedYAlignment == 2) {
                    double xTemp = p2.x;
                    double yTemp = p2.y;
                    double zTemp = p2.z;
                    p0t.x = xTemp - x1 * texth;
                    p0t.y = yTemp - y1 * texth;
                    p0t.z = zTemp - z1 * texth;
                }
                // The moved point 0 goes back through the inverse transform into box coordinates.
                DPoint3 p0tinv = new DPoint3(p0t);
                trantInv.transform(p0tinv);
                mp0t = new MPoint(p0tinv);
            }
            // Auto size puts point 1 at point 0 plus the text width along the top edge. Otherwise
            // point 1 stays where it was.
            p1new = new DPoint3(p0t);
            p1new.x += x0 * textw;
            p1new.y += y0 * textw;
            p1new.z += z0 * textw;
        } else {
            // No need to rotate p1 point either
            p1new = new DPoint3(p1t);
        }
        // Points 2 and 3 are always rebuilt at the text height along their edge directions.
        DPoint3 p2new = new DPoint3(p1new);
        DPoint3 p3t = new DPoint3(p0t);
        // Do the rotation of p2 and p3 points
        p2new.x += x2 * texth;
        p2new.y += y2 * texth;
        p2new.z += z2 * texth;
        p3t.x += x1 * texth;
        p3t.y += y1 * texth;
        p3t.z += z1 * texth;

        // Transform back to the 3D space of the molecule
        trantInv.transform(p1new);
        trantInv.transform(p2new);
        trantInv.transform(p3t);
        MPoint[] mpts = new MPoint[4];
        mpts[0] = mp0t;
        mpts[1] = new MPoint(p1new);
        mpts[2] = new MPoint(p2new);
        mpts[3] = new MPoint(p3t);
        mtextBox.setPoints(mpts);
        // The name box's auto-resize flag is read before setPoints and set again if it was on.
        if (oldAutoResize) {
            ((MNameTextBox)mtextBox).setAutoResize(true);
        }
    }

    /**
     * Paints one line of text within the box
     *
     * @param mtextBox textbox to paint
     * @param g Graphics to paint in
     * @param tmpFontMetrics the font metrics appropriate for drawing
     * @param mline the line portion to paint
     * @param row the index of the current line
     * @param x the beginning x coordinate of the line
     * @param ybs the beginning y coordinate of the line
     * @param defaultColor the default foreground color
     * @param bgcolor the background color
     * @param maxSubLevel levels in substring to paint
     */
    private void paintLine(MTextBox mtextBox, Graphics2D g, FontMetrics tmpFontMetrics,
            MTextDocument.Portion mline, int row, double x,
            double ybs, Color defaultColor, Color bgcolor, double[] maxSubLevel) {
        // Selected text is drawn inverted. The graphics color is set to the background, so glyphs
        // use it, and the foreground is passed as the fill color. Passing null means no fill.
        if (mtextBox.hasSelection()) {
            if (row > mtextBox.getSelectionStartRow() && row <
                    mtextBox.getSelectionEndRow()) {
                // paint the selected text with the selected colors
                g.setColor(bgcolor);
                paintPortion(mtextBox, g, defaultColor, mline, x, ybs,
                        maxSubLevel);
                g.setColor(defaultColor);
            } else if (row == mtextBox.getSelectionStartRow()) {
                // paint the first part of the line (non-selected)
                paintPortion(mtextBox, g, null, mline.getPortion(0,
                        mtextBox.getSelectionStartColumn()), x, ybs, maxSubLevel);
                // paint the second part of the line (selected)
                g.setColor(bgcolor);
                // The middle part is drawn only if the selection ends on this same row within the
                // newline-stripped length. Otherwise everything from the start column on is drawn
                // selected.
                if (mtextBox.getSelectionEndRow() ==
                        mtextBox.getSelectionStartRow() && mtextBox.getSelectionEndColumn()
                        <= mline.length()) {
                    paintPortionFrom(mtextBox, g, tmpFontMetrics, defaultColor,
                            mline.getPortion(0, mtextBox.getSelectionEndColumn()),
                            mtextBox.getSelectionStartColumn(), x, ybs, maxSubLevel);
                    // paint the third part of the line (non-selected)
                    g.setColor(defaultColor);
                    paintPortionFrom(mtextBox, g, tmpFontMetrics, null, mline,
                            mtextBox.getSelectionEndColumn(), x, ybs, maxSubLevel);
                } else {
                    // paint the rest of the line (selected)
                    paintPortionFrom(mtextBox, g, tmpFontMetrics, defaultColor,
                            mline, mtextBox.getSelectionStartColumn(), x, ybs,
                            maxSubLevel);
                    g.setColor(defaultColor);
                }
            } else if (row == mtextBox.getSelectionEndRow()) {
                // paint the first part of the line (selected)
                g.setColor(bgcolor);
                paintPortion(mtextBox, g, defaultColor, mline.getPortion(0,
                        mtextBox.getSelectionEndColumn()), x, ybs, maxSubLevel);
                // paint the second part of the line (non-selected)
                g.setColor(defaultColor);
                paintPortionFrom(mtextBox, g, tmpFontMetrics, null, mline,
                        mtextBox.getSelectionEndColumn(), x, ybs, maxSubLevel);
            } else {
                // paint the line with default settings
                paintPortion(mtextBox, g, null, mline, x, ybs, maxSubLevel);
            }
        } else {
            // paint the line with default settings
            paintPortion(mtextBox, g, null, mline, x, ybs, maxSubLevel);
        }
    }

    /**
     * Paints one part of a line.
     * This method assumes the position in the document is valid and pointing
     * to the beginning of a line.
     *
     * @param mtextBox textbox to paint
     * @param g Graphics to paint in
     * @param tmpFontMetrics the font metrics appropriate for drawing
     * @param defaultColor the default foreground color
     * @param mwhole the line portion to paint
     * @param start the index of the character to start drawing
     * @param x the beginning x coordinate of the line
     * @param ybs beginning y coordinate
     * @param maxSubLevel levels in substring to paint
     */
    private void paintPortionFrom(MTextBox mtextBox, Graphics2D g,
            FontMetrics tmpFontMetrics, Color defaultColor, MTextDocument.Portion mwhole, int start, double x,
            double ybs, double[] maxSubLevel) {
        MTextDocument.Portion mportion = mwhole;
        // A start of 0 paints the whole portion. Otherwise x advances by the base-font width of
        // the skipped characters.
        if (start > 0) {
            MFont baseFont = mtextBox.getBaseFont();
            double width = mportion.getPortion(0, start).portionWidth(g, baseFont, tmpFontMetrics);
            mportion = mportion.getPortion(start, mportion.length());
            x += width;
        }
        paintPortion(mtextBox, g, defaultColor, mportion, x, ybs, maxSubLevel);
    }

    /**
     * Paints this part of a line.
     * This method assumes the position in the document is valid and pointing
     * to the beginning of the line.
     *
     * @param mtextBox textbox to paint
     * @param g Graphics to paint in
     * @param defaultcolor the default foreground color
     * @param mportion the portion of the line to paint
     * @param x the start x coordinate of the portion
     * @param ybs the start y coordinate of the portion
     * @param maxSubLevel levels in substring to set
     */
    private void paintPortion(MTextBox mtextBox, Graphics2D g, Color defaultcolor,
            MTextDocument.Portion mportion, double x, double ybs, double[] maxSubLevel) {

        double xs = x;
        // Empty portions return before any section lookup, so an empty line never queries a
        // section index.
        if (mportion.length() == 0) {
            return;
        }
        // The starting and ending positions inside the document
        int spos = mportion.getStartPos();

        // this is the last printable character, not the last character
        int epos = mportion.getEndPos();
        // The sections of the document, a full line can be near a section border
        int si = mtextBox.getTextDocument().getSectionIndexOfCharAt(spos);
        int ei = mtextBox.getTextDocument().getSectionIndexOfCharAt(epos);

        // the first section which includes a part of this line
        MTextDocument.Section section = mtextBox.getTextDocument().getSection(si);
        // level difference from previous text
        byte oldSubLevel = section.getAttributes().getSubLevel();
        int secstart = section.getPosition();
        double ydiff = mtextBox.getTextDocument().getSectionShiftY(si);
        Color graphColor = g.getColor();
        // it's only one section to paint
        if (si == ei) {
            // With a single section, the whole plain text is drawn at that section's vertical
            // shift.
            xs = paintSectionText(mtextBox, g, xs, ybs -
                    ydiff, mportion.getPlainText(), si, graphColor, defaultcolor);
            mtextBox.getTextDocument().updateSubLevel(maxSubLevel, xs, si);

        } else {
            // We have to paint more than 1 sections, this is a bit complicated.
            // We have to paint the beginning and ending portions of the endpoint
            // sections, and we have to paint the whole sections between them

            // the beginning of the line belongs to the first section
            xs = paintSectionText(mtextBox, g, xs, ybs -
                    ydiff, section.substring(spos - secstart), si,
                    graphColor, defaultcolor);
            // With several sections, the tail of the first section is drawn, then every whole
            // section between, then the head of the last one.
            mtextBox.getTextDocument().updateSubLevel(maxSubLevel, xs, si);

            // The section at the positions of si and ei, we continue with the section
            // after it
            for (int j = si + 1; j < ei; j++) {
                MTextDocument.Section s2 = mtextBox.getTextDocument().getSection(j);
                MTextAttributes atts2 = s2.getAttributes();
                String str2 = s2.getString();
                byte newSubLevel = atts2.getSubLevel();
                // get back the relative position if the previous sub/super-script was reset
                if (newSubLevel != 0 && newSubLevel == -oldSubLevel) {
                    // A level that is the exact negation of the previous one (1 then -1, for
                    // example) jumps x back to the position stored at index |previous|-1, so the
                    // two scripts stack.
                    xs = maxSubLevel[Math.abs(oldSubLevel) - 1];
                }
                oldSubLevel = newSubLevel;
                // Each later section adds its own dx offset. The first section of the portion does
                // not.
                xs = paintSectionText(mtextBox, g, xs + atts2.getDx(),
                        ybs - mtextBox.getTextDocument().getSectionShiftY(j), str2, j,
                        graphColor, defaultcolor);
                mtextBox.getTextDocument().updateSubLevel(maxSubLevel, xs, j);
            }
            // the last section belongs to the end of the line
            if (ei < mtextBox.getTextDocument().getSectionCount()) {
                MTextDocument.Section ssl = mtextBox.getTextDocument().getSection(
                        ei);
                // Nothing is drawn from the last section if it starts exactly at the end position.
                int ssecstart = ssl.getPosition();
                // There is no last section, if the line ends
                // with the last character of the document.
                if (epos != ssecstart) {
                    MTextAttributes messl = ssl.getAttributes();
                    byte newSubLevel = messl.getSubLevel();
                    // get back the relative position if the previous sub/super-script was reset
                    if (newSubLevel != 0 && newSubLevel == -oldSubLevel) {
                        xs = maxSubLevel[Math.abs(oldSubLevel) - 1];
                    }
                    byte tmpLevel = newSubLevel; // not needed anymore
                    String str3 = ssl.substring(0, epos - ssecstart);
                    xs = paintSectionText(mtextBox, g, xs + messl.getDx(),
                            ybs - mtextBox.getTextDocument().getSectionShiftY(ei), str3, ei, graphColor, defaultcolor);
                    mtextBox.getTextDocument().updateSubLevel(maxSubLevel, xs, ei);
                }
            }
        }

        // Restore
        g.setColor(graphColor);
    }

    /**
     * Paints a portion of text within a single MTextSection as a part
     * of a line.
     * @param mtextBox textbox to paint
     * @param g Graphics object used for the painting
     * @param xs x coordinate to paint to
     * @param ybs baseline
     * @param str String to paint
     * @param si starting index of the portion
     * @param graphColor the default foreground color
     * @param bgcolor the background color
     * @return the x coordinate of the end of the painted portion
     */
    private double paintSectionText(MTextBox mtextBox, Graphics2D g, double xs, double ybs,
            String str, int si, Color graphColor, Color bgcolor) {
        double whw;
        MTextDocument.Section section = mtextBox.getTextDocument().getSection(si);
        MTextAttributes atts = section.getAttributes();
        MFont secFont = atts.getBaseFont(); // if null, base font is used
        MFont baseFont = mtextBox.getBaseFont();
        FontMetrics tmpFontMetrics;
        double scale = atts.getScale();
        if (secFont != null) {
            // A section font is scaled by the section scale. With no section font, the box base
            // font is scaled instead. The font and color stay changed on return, and paint and
            // paintPortion restore them.
            g.setFont(secFont.getScaledAWTFont((float) scale));
            tmpFontMetrics = section.getFontMetrics(g, baseFont);
        } else {
            g.setFont(baseFont.getScaledAWTFont((float) scale));
            tmpFontMetrics = g.getFontMetrics();
        }

        Color secColor = atts.getForeground();
        // If the portion text section has a color attribute, draw it in that
        g.setColor(secColor != null ? secColor : graphColor);

        // fill the background behind the text of the section
        if (bgcolor != null) {
            Color oldColor = g.getColor();
            int fontAscent = tmpFontMetrics.getAscent();
            int fontDescent = tmpFontMetrics.getDescent();
            int stringWidth = tmpFontMetrics.stringWidth(str);
            g.setColor(bgcolor);
            // The fill uses integer ascent, descent and width from the metrics, while x advances
            // by the double width measured below.
            g.fillRect((int)Math.round(xs), (int)Math.round(ybs - fontAscent),
                    stringWidth, fontAscent + fontDescent);
            g.setColor(oldColor);
        }

        // Draw
        g.drawString(str, (float)xs, (float)ybs);

        // Counting the width of the string.
        if (secFont != null) {
            whw = section.doubleStringWidth(str, secFont, tmpFontMetrics, g);
        } else {
            whw = section.doubleStringWidth(str, null, tmpFontMetrics, g);
        }
        // adding the length of the string to the point
        xs += whw;
        // Returns the x where the next section starts.
        return xs;
    }

    /**
     * Paints the text cursor inside the text box.
     *
     * @param mtextBox textbox to paint
     * @param g Graphics to paint in
     * @param p0 start coordinates of the textitem
     * @param baseFont Font of the document of this box
     * @param fontMetrics FontMetrics to measure the font
     * @param cursorColor cursor color, null means draw cursor with the
     *        default textcolor.
     * @param texth the height of the text in the box.
     */
    private void paintCursor(MTextBox mtextBox, Graphics2D g, DPoint3 p0, MFont baseFont,
            FontMetrics fontMetrics, Color cursorColor, double texth) {
        // With no cursor color, the caret is still drawn for a selected, empty box, using the
        // current color.
        if ((cursorColor == null) && !(mtextBox.isSelected() && mtextBox.isEmpty())) {
            return;
        }
        if (mtextBox.getCursorPos() < 0) {
            return;
        }
        double cpx = 0.0;
        // x coordinate of the cursor is the width of the line part
        // left to the cursor.
        // Horizontal alignment is added later

        if (mtextBox.getCursorColumn() > 0 &&
                mtextBox.getCursorRow() < mtextBox.getLineCount()) {
            MTextDocument.Portion mline = mtextBox.getLine(mtextBox.getCursorRow());
            if (mline.endsWith('\n')) {
                mline = mline.getPortion(0, mline.length() - 1);
            }
            cpx = mline.getPortion(0, mtextBox.getCursorColumn()).portionWidth(
                    g, baseFont, fontMetrics);
        }

        // We have to count the full height of the text
        // The beginning of the text is the first row start point y.
        // The end of the text is the last row ending point y.
        double cly = getVerticalOffset(mtextBox, texth);
        for (int i = 0; i < mtextBox.getCursorRow(); i++) {
            MTextDocument.Portion mline = mtextBox.getLine(i);
            cly += mline.getAscent(g, fontMetrics) + mline.getDescent(g, fontMetrics);
        }

        // Now, finding at which row the cursor is.
        MFont cursorfont = null;
        // Clamps to a valid character index. Example: length 5 and cursor 5 gives 4, and an empty
        // document gives 0.
        int cursorpos = Math.min(Math.max(mtextBox.getCursorPos(), 0),
                Math.max(mtextBox.getTextDocument().length() - 1, 0));
        int si = mtextBox.getTextDocument().getSectionIndexOfCharAt(cursorpos);
        MTextDocument.Section section = mtextBox.getTextDocument().getSection(si);
        // At a section's first character, except at the document end, the previous section
        // supplies the attributes used for the caret's level.
        if (mtextBox.getCursorPos() != mtextBox.getTextDocument().length() &&
                section.getPosition() == cursorpos && si > 0) {
            // the cursor is at the beginning of the section
            // we should take the attributes from the previous section
            si--;
            section = mtextBox.getTextDocument().getSection(si);
        }
        // the attributes of the textdocument from precendents
        MTextAttributes atts = section.getAttributes();

        double charh;
        double bdiff;
        boolean lineStartAfterBreak;
        // With no lines, the caret takes the base-font ascent and counts as a line start.
        if (mtextBox.getLineCount() == 0) {
            charh = fontMetrics.getAscent();
            bdiff = 0.0;
            lineStartAfterBreak = true;
        } else {
            // Expects the cursor row to be a valid line index whenever there are lines.
            MTextDocument.Portion mline = mtextBox.getLine(mtextBox.getCursorRow());
            charh = mline.getAscent(g, fontMetrics);
            bdiff = mline.portionWidth(g, baseFont, fontMetrics);
            lineStartAfterBreak = isLineStartAfterBreak(mtextBox, mtextBox.getCursorRow());
        }
        // The beginning of the line
        double cphx = p0.x + cpx;
        if (lineStartAfterBreak) {
            cphx += getHorizontalOffset(mtextBox, bdiff);
        }
        // baseline y
        double cphy = p0.y + charh + cly;

        // check if there are supersctipr/subscript attributes at caret
        MTextAttributes matts = mtextBox.getTextAttributesAtCursor();
        MFont boxFont = mtextBox.getBaseFont();
        double cursorY;
        FontMetrics specialfontmetrics;
        if (matts != null) {
            cursorfont = matts.getBaseFont();
            if (cursorfont == null) {
                cursorfont = boxFont;
            }
            byte oldSubLevel = atts.getSubLevel(); // change to cursorpos
            byte newSubLevel = matts.getSubLevel();
            double scale = matts.getScale();
            double cursorSize = cursorfont.getSizeDouble() * scale;
            Font awtfont = cursorfont.getScaledAWTFont((float) scale);
            // Going deeper into a script level moves the caret by the section shift plus dy times
            // the caret font size. Example: size 10 and scale 0.7 give 7, and dy 0.5 adds 3.5.
            if (Math.abs(oldSubLevel) < Math.abs(newSubLevel)) {
                // place cursor dx * cursor font height (awtFont not used here!)
                cursorY = cphy - (mtextBox.getTextDocument().getSectionShiftY(si) +
                        matts.getDy() * cursorSize);
                specialfontmetrics = g.getFontMetrics(awtfont);
            } else {
                // The same level, without a sign flip, keeps the section's shift and metrics.
                if (newSubLevel != -oldSubLevel && Math.abs(oldSubLevel) <= Math.
                        abs(newSubLevel)) {
                    // use standard fontmetrics and place at old sub/super-script level
                    specialfontmetrics = section.getFontMetrics(g, boxFont);
                    cursorY = cphy - mtextBox.getTextDocument().getSectionShiftY(si);
                } else {
                    // return to previous normal-text level rather than 0
                    int previousLevelSection = mtextBox.getPreviousNormalTextSectionIndex();
                    if (previousLevelSection >= 0) {
                        cphy -= mtextBox.getTextDocument().getSectionShiftY(
                                previousLevelSection);
                    }
                    cursorY = cphy - matts.getDy() * cursorSize;
                    specialfontmetrics = g.getFontMetrics(awtfont);
                }
            }
        } else {
            // use standard fontmetrics and place at old sub/super-script level
            specialfontmetrics = section.getFontMetrics(g, boxFont);
            cursorY = cphy - mtextBox.getTextDocument().getSectionShiftY(si);
        }

        // fall back to the default font metrics
        if (specialfontmetrics == null) {
            specialfontmetrics = fontMetrics;
        }

        // The caret spans from the descent below to the ascent above its baseline.
        double cursorUpper = specialfontmetrics.getAscent();
        double cursorLower = specialfontmetrics.getDescent();

        // Print the cursor
        if (cursorColor != null) {
            g.setColor(cursorColor);
        }
        g.drawLine((int)Math.round(cphx), (int)Math.round(cursorY + cursorLower),
                (int)Math.round(cphx), (int)Math.round(cursorY - cursorUpper));
    }

    /**
     * Calculates the line portions of the MTextDocument within
     * the given box.
     */
    private void layoutLines(MTextBox mtextBox, Graphics2D g, MFont baseFont,
            FontMetrics tmpFontMetrics, DPoint3 p0, DPoint3 p1, double scale) {
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double dz = p1.z - p0.z;
        // Auto size starts from width 0 and grows to the widest line. Otherwise the width is the
        // top edge length in box units.
        if (mtextBox.isAutoSize()) {
            mtextBox.setCurrentWidth(0.0);
        } else {
            mtextBox.setCurrentWidth(Math.sqrt(dx * dx + dy * dy + dz * dz) / scale);
        }
        // Calculate the line coordinates
        mtextBox.clearLines();
        // We have to break the document into lines, if it contains only
        // newline char-s, then this will be easy.
        int startline = 0;
        boolean outOfBorder = false;
        // the cursor coordinates are updated here
        mtextBox.setCursorRow(0);
        // simple line splitting
        for (int i = 0; (i < mtextBox.getTextDocument().length()) && !outOfBorder; i++) {
            char c = mtextBox.getTextDocument().charAt(i);
            if (c == '\n') {
                MTextDocument.Portion newLine = mtextBox.getTextDocument().getPortion(
                        startline, i);
                // Each line is measured without its newline but stored with it.
                double mwidth = newLine.portionWidth(g, baseFont, tmpFontMetrics);
                if (mtextBox.isAutoSize() && mwidth > mtextBox.getCurrentWidth()) {
                    mtextBox.setCurrentWidth(mwidth);
                }
                // The width is compared with the rounded box width. Example: a width of 10.4
                // rounds to 10, so a 10.3 line no longer fits.
                if (mwidth <= Math.round(mtextBox.getCurrentWidth()) || mtextBox.isAutoSize()) {
                    mtextBox.addLine(mtextBox.getTextDocument().getPortion(startline,
                            i + 1));
                    // the next line starts after the newline
                    startline = i + 1;
                    mtextBox.setRowAndColumn0(startline);
                } else {
                    // The first line that is too wide stops plain splitting, and wrapping restarts
                    // from that line's start.
                    outOfBorder = true;
                }
            }
        }
        // we are ending the preprocessing after the last line of the box got out
        if (!outOfBorder) {
            MTextDocument.Portion lastLine = mtextBox.getTextDocument().getPortion(
                    startline, mtextBox.getTextDocument().length());
            // The last portion has to be checked always
            if (lastLine.length() != 0) {
                double mwidth = 0.0;

                // The last line is measured on a throwaway 1x1 image graphics, not on g.
                BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                Graphics g2 = im.getGraphics();
                mwidth = lastLine.portionWidth(g2, baseFont, tmpFontMetrics);
                g2.dispose();
                if (mtextBox.isAutoSize() && mwidth > mtextBox.getCurrentWidth()) {
                    mtextBox.setCurrentWidth(mwidth);
                }
                if (mwidth <= Math.round(mtextBox.getCurrentWidth()) || mtextBox.isAutoSize()) {
                    mtextBox.addLine(lastLine);
                } else {
                    // The text box can fit only the text before this part
                    outOfBorder = true;
                }
            }
        }
        // if the text is out of the border of the box,
        // then the rest of the document is wrapped
        if (outOfBorder) {
            wrap(mtextBox, startline, g, baseFont, tmpFontMetrics);
        }
        // Here comes the simplest case, when the text ends with a newline
        // We have to insert an empty string as the last line
        if (mtextBox.getTextDocument().endsWith('\n')) {
            // A trailing newline adds an empty last line, so the caret and text height account for
            // the row after it.
            mtextBox.addLine(mtextBox.getTextDocument().getPortion(mtextBox.getTextDocument().
                    length(), mtextBox.getTextDocument().length()));
        }
    }

    /**
     * Returns whether the first character of a line is the beginning of a new
     * line or a continuation of the previous one.
     * @param lineIndex index of the line in this document
     * @return true if the first character is a beginning of a new line, false
     * if it is a continuation of the previous line
     */
    private boolean isLineStartAfterBreak(MTextBox mtextBox, int lineIndex) {
        if (lineIndex == 0) {
            return true;
        }
        int pos = mtextBox.getLine(lineIndex - 1).getEndPos();
        // Position 0 yields 0, which is not in the set, so such a line counts as a continuation.
        int ch = pos > 0 ? mtextBox.getTextDocument().charAt(pos - 1) : 0;
        return " \t\n".indexOf(ch) >= 0;
    }

    /**
     * Gets the leading horizontal offset of an MTextBox line, based on the
     * line width and alignment settings (0: left, 2: right, otherwise center)
     */
    private double getHorizontalOffset(MTextBox mtextBox, double lineWidth) {
        // Example: box width 10 and line width 6 give 4 when right-aligned and 2 when centered.
        // Any value other than 0 or 2 centers.
        return mtextBox.getHorizontalAlignment() == 0 ?
                0 : mtextBox.getHorizontalAlignment() == 2 ?
                (mtextBox.getCurrentWidth() - lineWidth) :
                (mtextBox.getCurrentWidth() - lineWidth) / 2.0;
    }

    /**
     * Gets the leading vertical offset of an MTextBox line, based on the
     * line height and alignment settings (0: top, 2: bottom, otherwise center)
     */
    private double getVerticalOffset(MTextBox mtextBox, double lineHeight) {
        // Called with the whole text height, so the block is aligned as one unit.
        return mtextBox.getVerticalAlignment() == 0 ?
                0 : mtextBox.getVerticalAlignment() == 2 ?
                (mtextBox.getCurrentHeight() - lineHeight) :
                (mtextBox.getCurrentHeight() - lineHeight) / 2.0;
    }

    // Determines the current height of the text in the box.
    private double getTextHeight(MTextBox mtextBox, Graphics2D g, FontMetrics tmpFontMetrics) {
        int rc = mtextBox.getLineCount();
        double x = 0.0;
        // An empty document still gets one font line of height for the caret.
        if (rc == 0) {
            // The document is empty but we have to paint the selection point somewhere
            x = tmpFontMetrics.getAscent() + tmpFontMetrics.getDescent();
        } else {
            for (int i = 0; i < rc; i++) {
                MTextDocument.Portion mline = mtextBox.getLine(i);
                x += mline.getAscent(g, tmpFontMetrics) + mline.getDescent(g, tmpFontMetrics);
            }
        }
        return x;
    }

    /**
     * This method calculates the line breaks in the rest of the document
     */
    static void wrap(MTextBox mtextBox, int i, Graphics g, MFont baseFont,
            FontMetrics tmpFontMetrics) {
        char c;
        int startline = i;
        MTextDocument mtd = mtextBox.getTextDocument();

        MTextDocument.Portion lastUnwrappedLine = null;
        int nextStartLine = -1;
        for (i = startline; i < mtd.length(); i++) {
            c = mtd.charAt(i);
            MTextDocument.Portion mline = mtd.getPortion(startline, i + 1);
            if (c == '\n') {
                // force a line break
                mtextBox.addLine(mline);
                startline = i + 1;
                lastUnwrappedLine = null;
            } else if (mline.portionWidth(g, baseFont, tmpFontMetrics) > mtextBox.getCurrentWidth()) {
                // A breaking character that overflows stays as the last character of the current
                // line.
                if (mtextBox.getBreakingChars().indexOf(c) > -1) {
                    // put this as last character to the line
                    mtextBox.addLine(mline);
                    startline = i + 1;
                    lastUnwrappedLine = null;
                } else {
                    // this ends out of the box, need find a break char backwards
                    if (lastUnwrappedLine != null) {
                        // use the last found breaking char
                        mtextBox.addLine(lastUnwrappedLine);
                        startline = nextStartLine;
                        lastUnwrappedLine = null;
                    } else {
                        // With no break point remembered, the line is split where
                        // findBreakingCharacter says.
                        i = findBreakingCharacter(mtextBox, mtd, startline, i);
                        mtextBox.addLine(mtd.getPortion(startline, i));
                        startline = i;
                    }
                }
            } else {
                // A breaking character at a line's first position is not remembered, so no empty
                // line comes from it.
                if ((mtextBox.getBreakingChars().indexOf(c) > -1) && (i > startline)) {
                    lastUnwrappedLine = mline;
                    nextStartLine = i + 1; // characters after the breaking char
                }
            }
            mtextBox.setRowAndColumn0(startline);
        }
        if (startline < mtd.length()) {
            // The remaining text becomes the last line.
            mtextBox.addLine(mtd.getPortion(startline, mtd.length()));
        }
    }

    /**
     * Scans backwards down to start+1. A breaking character splits after itself and a pre-breaking
     * one splits before itself. With neither, the split is at end.
     */
    private static int findBreakingCharacter(MTextBox mtextBox, MTextDocument mtd, int start, int end) {
        for (int i = end; i > start; i--) {
            if (mtextBox.getBreakingChars().indexOf(mtd.charAt(i)) > -1) {
                return i + 1;
            }
            if (mtextBox.getPreBreakingChars().indexOf(mtd.charAt(i)) > -1) {
                return i;
            }
        }
        return end;
    }

    // Set transformation of the graphics to new x,y system given
    // by the transformation plus origin.
    // Returns the old transformation.
    private static AffineTransform setAffineTransform(Graphics2D g2, double x0, double y0,
            double xi, double yi, double xj, double yj) {
        // Builds a transform whose columns are the two edge vectors (xi,yi) and (xj,yj) and whose
        // translation keeps (x0,y0) fixed. So an offset (a,b) from the origin lands at origin +
        // a*(xi,yi) + b*(xj,yj). Example: xi=yj=2, yi=xj=0, origin (10,5) gives translation
        // (-10,-5), and (10,5) maps to itself. preConcatenate applies this mapping before the
        // previous one.
        AffineTransform newAt = new AffineTransform(xi, yi, xj, yj, x0 - xi * x0 -
                xj * y0, y0 - yi * x0 - yj * y0);
        AffineTransform oldAt = g2.getTransform();
        newAt.preConcatenate(oldAt);
        g2.setTransform(newAt);
        return oldAt;
    }
}
