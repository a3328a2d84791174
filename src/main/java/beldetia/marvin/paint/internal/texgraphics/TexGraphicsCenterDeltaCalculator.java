/*
 * Measures a TeX-styled atom label and finds where its central characters sit relative to the
 * label's own origin. The constructor parses the string into a styled document, marks the
 * characters to center on with a shared attribute, then walks the document's elements. During the
 * walk it lays each visible run's box to the right of the previous one and starts a new line at
 * each newline. The center delta, the first marked run's x and the H-on-top flag are computed once
 * and only read afterwards, and styling and marking must come before the walk, which reads both.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Internal use only.
 */
class TexGraphicsCenterDeltaCalculator {
    private FontSettings fontSettings;
    private static final String ATOM_LABEL_ATTRIBUTE_NAME = "AtomLabel";
    protected StyledDocument document;
    /**
     * Shared by every instance and filled once in the static block; a run counts as centered when
     * its attributes contain this name attribute, so marking and lookup must use this same set.
     */
    protected static SimpleAttributeSet centerAttribute = new SimpleAttributeSet();
    /**
     * Left x of the first marked run's box, set during the walk; stays 0 when no content run is
     * marked.
     */
    private double hydrOffset = 0;
    private boolean hydrLabelOnTop = false;
    private Point2D centerDelta;

    static {
        centerAttribute.addAttribute(AttributeSet.NameAttribute, ATOM_LABEL_ATTRIBUTE_NAME);
    }

    public TexGraphicsCenterDeltaCalculator(String str, FontSettings settings, MolAtom atom) {
        document = new SimpleTeXDocument(str);
        fontSettings = settings;
        StyleDocumentUtils.setStyle(settings, document);
        hydrLabelOnTop = computeHydrLabelOnTop();

        if (atom instanceof SgroupAtom) {
            positionAsSgroupAtomLabel((SgroupAtom)atom);
        }
        else {
            positionAsSimpleAtomLabel(atom);
        }

        // Center delta gets calculated here
        centerDelta = calculateCenterDelta();
    }

    /**
     * Center of the marked runs in label coordinates; (0,0) when no content run is marked.
     */
    public Point2D getCenterDelta() {
        return centerDelta;
    }

    public double getHydrOffSet() {
        return hydrOffset;
    }

    public boolean isHydrLabelOnTop() {
        return hydrLabelOnTop;
    }

    // Hydrogen label is on top, if it's the first character in the label and the label is
    // at least two lines.
    private boolean computeHydrLabelOnTop() {
        String documentStr = "";
        try {
            documentStr = document.getText(0, document.getLength());
        }
        catch (BadLocationException e) {}
        // Only a label whose offset 0 holds 'H' counts; an unreadable document leaves the text
        // empty, which gives false.
        boolean startsWithH = documentStr.indexOf('H') == 0;
        boolean isMultiline = documentStr.indexOf('\n') != -1;
        if (startsWithH && isMultiline) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Builds one run's box starting at x 0: the width comes from the glyph outline of the run text
     * in the settings font with the run's style, and the y is an alignment-based offset minus the
     * deepest glyph bottom, so runs line up on a shared baseline.
     */
    private Rectangle2D getElementBounds(Element elem) {
        AttributeSet attr = elem.getAttributes();
        int style = 0;
        double fontBoldFactor = 1;

        if (StyleConstants.isBold(attr)) {
            style |= Font.BOLD;
            fontBoldFactor = 1.05;
        }
        if (StyleConstants.isItalic(attr)) {
            style |= Font.ITALIC;
            // Italic replaces the bold factor rather than multiplying it, so bold italic widens by
            // 1.10, not 1.155.
            fontBoldFactor = 1.10;
        }

        Font font = fontSettings.getFont();
        font = font.deriveFont(style);

        String str = getElementText(elem);

        GlyphVector glyphVector = font.createGlyphVector(fontSettings.getFontRenderingContext(), str);
        Area area = new Area(glyphVector.getOutline());
        Rectangle2D aib = area.getBounds2D();

        double giver = 0;

        // Largest bottom edge of any glyph relative to the baseline; stays 0 when no glyph reaches
        // below it.
        for (int i = 0; i < glyphVector.getNumGlyphs(); i++) {
            if (glyphVector.getGlyphVisualBounds(i).getBounds2D().getMaxY() > giver) {
                giver = glyphVector.getGlyphVisualBounds(i).getBounds2D().getMaxY();
            }
        }


        // Example: a bold outline 10 wide and 8 tall gives a box 10.5 wide and 10 tall.
        double width = aib.getWidth() * fontBoldFactor;
        double height = aib.getHeight();

        height = height * 1.25;
        Rectangle2D bounds_rect;

        // Building the view and querying its alignment happen under a lock on the class, so
        // concurrent calculators serialize here.
        synchronized (GlyphView.class) {
            GlyphView view = new GlyphView(elem);
            // A vertical alignment of 0.8 on a box 10 high gives an offset of 2 before the glyph
            // bottom is subtracted.
            double yTranslate = height * (1 - view.getAlignment(View.Y_AXIS));
            bounds_rect = (new Rectangle2D.Double(0, yTranslate-giver, width, 1.25 * aib.getHeight()));
        }

        return bounds_rect;
    }

    private String getElementText(Element element) {
        String str = "";

        try {
            final int start = element.getStartOffset();
            final int end = element.getEndOffset();
            str = document.getText(start, end - start);
        }

        catch (BadLocationException e) {
        }

        return str;
    }

    /**
     * Only a run that is exactly one line-break character is invisible; any other text, including
     * spaces, counts as visible.
     */
    private boolean hasVisibleText(Element element) {
        String text = getElementText(element);
        if (!("\n".equals(text)) && !("\r".equals(text))) {
            return true;
        }
        return false;
    }
    /**
     * Places a run's box at the right edge and top of the current last line area, merges it into
     * that line and returns the placed box; when the label has H on top and the flag is set, the
     * box moves further right by hydrOffset.
     */
    private Area appendElementArea(List<Area> area_list, Element elem, boolean nugga) {
        Area text_area = new Area(getElementBounds(elem));
        double x = area_list.get(area_list.size() - 1).getBounds2D().getMaxX();
        if (hydrLabelOnTop && nugga) {
            x += hydrOffset;
        }
        text_area.transform(AffineTransform.getTranslateInstance(x,
                area_list.get(area_list.size() - 1).getBounds2D().getY()));
        area_list.get(area_list.size() - 1).add(text_area);
        return text_area;
    }
    /**
     * The first marked run sets the delta to its box center, and each later one sets it to the
     * midpoint of the previous delta and its own center. With centers at x 4, 8 and 10 the result
     * is x 8, not the mean 7.33.
     */
    private Point2D calculateCenterDelta() {
        List<Area> area_list = new LinkedList<Area>();
        // Each line starts as a 0.001 square seed so its bounds exist before any run joins it; a
        // width above 0.0011 later shows the line received content.
        area_list.add(new Area(new Rectangle2D.Double(0, 0, 0.001, 0.001)));

        ElementIterator iter = new ElementIterator(document);
        Element element = iter.first();

        boolean modifyFlag = false;

        Point2D displacement = new Point2D.Double(0.0, 0.0);
        while (element != null) {
            boolean actual = element.getAttributes().containsAttributes(centerAttribute);
            if (actual) {
                modifyFlag = true;
            }

            if (element.getName().equals("content")) {
                if (hasVisibleText(element)) {
                    Area text_area = appendElementArea(area_list, element, false);
                    if (element.getAttributes().containsAttributes(centerAttribute)) {
                        // A delta x of exactly 0 is read as no marked run seen yet.
                        if (displacement.getX() == 0.0) {
                            displacement = new Point2D.Double(text_area.getBounds2D().getCenterX(), text_area.getBounds2D().getCenterY());
                            hydrOffset = text_area.getBounds2D().getX();
                        }
                        else {
                            displacement = new Point2D.Double((displacement.getX() + text_area.getBounds2D().getCenterX()) / 2.0,
                                    (displacement.getY() + text_area.getBounds2D().getCenterY()) / 2.0);
                        }
                    }
                }
            }

            // Once a second line exists, a marked element shifts the first line's area right by
            // the current delta x, and clearing the flag stops the shift from repeating for that
            // element.
            if (area_list.size() > 1 && modifyFlag) {
                Area line_area = area_list.get(0);
                line_area.transform(AffineTransform.getTranslateInstance(displacement.getX(), 0));
                modifyFlag = false;
            }

            String text;
            if ((text = getElementText(element)).endsWith("\n")) {

                // A newline adds a line only if the current line got content, so blank lines do
                // not stack; the new line sits one font size lower, at the delta x if a marked
                // element is still pending.
                if (area_list.get(area_list.size() - 1).getBounds2D().getWidth() > 0.0011) {
                    area_list.add(new Area(new Rectangle2D.Double(
                            (modifyFlag) ? displacement.getX() : 0,
                            area_list.get(area_list.size() - 1).getBounds2D().getY() + fontSettings.getFont().getSize2D(), 0.001, 0.001)));
                }
            }
            element = iter.next();
        }

        return displacement;
    }

    /**
     * Marks the first occurrence of the atom symbol in the label as the center; for a null atom,
     * an empty symbol or a symbol absent from the label, the whole text is marked. Example: label
     * "CH3" with symbol "C" marks offset 0, length 1.
     */
    protected synchronized void positionAsSimpleAtomLabel(MolAtom atom) {
        try {
            int centerStartIndex = 0;
            int centerLength = 0;
            String centerText = null;
            if (atom != null && !atom.getSymbol().isEmpty()) {
                centerText = atom.getSymbol();
                int textIndex =
                        document.getText(0, document.getLength()).indexOf(centerText);
                if (textIndex >= 0) {
                    centerStartIndex = textIndex;
                }
                else {
                    centerText = document.getText(0, document.getLength());
                }
            }
            else {
                centerText = document.getText(0, document.getLength());
            }
            centerLength = centerText.length();
            // Passing false merges the marker into the run attributes, keeping the bold and italic
            // set by styling.
            document.setCharacterAttributes(centerStartIndex, centerLength, centerAttribute, false);
        }
        catch (BadLocationException e) {}
    }

    /**
     * Centers on the symbol of the atom at the lowest-ordered attachment point, searched in the
     * right name, the left name or the label text, taking the first of these that the label
     * equals; without attachment points the whole label is marked.
     */
    protected synchronized void positionAsSgroupAtomLabel(SgroupAtom atom) {

        try {
            int centerStartIndex = 0;
            int centerLength = 0;
            String centerText = null;
            if (atom.getSgroup().getAttachmentPointCount() > 0) {
                int apid =
                        java.util.Collections.min(
                                atom.getSgroup().getAttachmentPointOrders()
                        );
                centerText = //Symbol of the atom at the first attachment point
                        atom.getSgroup().getAttachmentPoint(apid).getAtom().getSymbol();

                // Example: a label equal to the right name "COOH" with attachment atom symbol "C"
                // marks offset 0, length 1.
                if (atom.getRightName() != null && atom.getRightName().
                        equals(document.getText(0, document.getLength()))) {
                    centerStartIndex =
                            atom.getRightName().indexOf(centerText);
                }
                else if (atom.getLeftName() != null && atom.getLeftName().
                        equals(document.getText(0, document.getLength()))) {
                    centerStartIndex =
                            atom.getLeftName().indexOf(centerText);
                }
                else {
                    int textIndex =
                            document.getText(0, document.getLength()).indexOf(centerText);
                    if (textIndex >= 0) {
                        centerStartIndex = textIndex;
                    }
                    else {
                        // The start offset stays 0 here, so marking falls back to the length of
                        // the group atom's own symbol from the label start.
                        centerText = atom.getSymbol();
                    }
                }
                // A symbol missing from the matched name gives -1, which is handled the same way:
                // offset 0 with the group atom's own symbol length.
                if (centerStartIndex < 0) {
                    centerStartIndex = 0;
                    centerText = atom.getSymbol();
                }
            }
            else {
                centerText = document.getText(0, document.getLength());
            }
            centerLength = centerText.length();
            document.setCharacterAttributes(centerStartIndex, centerLength, centerAttribute, false);
        }
        catch (BadLocationException e) {}
    }
}
