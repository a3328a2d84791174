/*
 * A Swing button that draws its own bevel and optional multi-line text for each state. It shows
 * either a packed bitmap icon or a molecule rendered through a MolPainter. A toggling button with
 * neither text nor icon draws a small check box with a random cross instead. One bitmask of DOWN,
 * MOUSEOVER and DISABLED drives all painting: its low two bits pick the text and offset slots, and
 * the full value picks one of eight icons. Mouse handlers update that mask and call setSelected.
 * When a nonzero rotation step is set, drags around the picture centre become snapped rotations of
 * the molecule, and measureText reruns before sizing and painting.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.io.MPropHandlerUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class MolButton extends AbstractButton implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = -1042182748993396025L;
    // Icon foreground colors for enabled and disabled states
    protected static final int ICONBLACK_ENABLED = 0xff000000;
    /**
     * Same values loadIcons passes to mkImg for the enabled and disabled icon slots.
     */
    protected static final int ICONBLACK_DISABLED = 0x7f000000;

    // Style flags
    public static final int LABEL = 1;
    /**
     * Has the same bit value as NOTOGGLE; drawBorder and paint test style against NOTOGGLE, so
     * setting either flag has the same effect.
     */
    public static final int NOHIDDEN3D = 2;

    // Behaviour flags
    public static final int ONESTATE = 0;
    /**
     * A release deselects only if the button was already selected before the press, so successive
     * clicks alternate the state.
     */
    public static final int TWOSTATE = 1;  // Toggle behavior
    /**
     * Once a press selects it, no release deselects it; only setSelected(false) does.
     */
    public static final int NOTOGGLE = 2;

    // State flags
    public static final int DOWN = 1;
    public static final int MOUSEOVER = 2;
    public static final int DISABLED = 4;

    /**
     * Shared by all instances and guarded by synchronizing on itself; holds the Serif substitutes
     * made by measureText, so each style and size is built once.
     */
    public static Vector<Font> fontcache = new Vector<Font>();

    /**
     * Selection at the moment of the last press, read by mouseReleased to decide whether the press
     * toggles off.
     */
    private boolean wasSelected;

    private static Random rnd = new Random();

    private Dimension reqSize = null;
    private int style = 0;

    /**
     * Index 0 is the up text and 1 the down text; getDescription chooses between them.
     */
    private String descriptions[] = new String[2];

    /**
     * Bitmask of DOWN, MOUSEOVER and DISABLED, so 0 to 7; the low two bits index texts, offsetX
     * and offsetY, and the whole value indexes icons.
     */
    private int state = 0;
    /**
     * State last passed to commitState; starting at -1 makes the first real change always repaint.
     */
    private int lastState = -1;

    /**
     * Pointer position relative to the picture-area centre as set by trackPointer; x grows to the
     * left and y grows upward.
     */
    private int dragX, dragY;
    private boolean dragged;
    /**
     * Pointer position converted the same way at the last press, so mouseDragged can skip events
     * that did not move.
     */
    private int pressX, pressY;
    /**
     * Left-button-held flag; drawBorder keeps the check-box style flat while it is set.
     */
    private boolean pressed;
    /**
     * Endpoints of the two lines of the check-box cross, randomised by updateMarks; entries 0–3
     * lie near the box start and 4–7 near its far edge.
     */
    private int markCoords[] = new int[8];
    /**
     * Set when marks were requested before text metrics existed; measureText regenerates them
     * then.
     */
    private boolean marksPending = false;
    /**
     * Side of the check box, textHeight minus twice depth; it is 0 until measureText has run.
     */
    private int innerSize = 0;

    /**
     * Text per low-state index (up, down, up with pointer, down with pointer); a null slot draws
     * nothing in that state.
     */
    private String texts[] = new String[4];
    /**
     * The widest of texts and the only one measureText sizes, so the button is large enough for
     * every state.
     */
    private String primaryText;
    private int textAscent, textWidth, textHeight;
    private boolean hasText;

    private int behavior = 0;
    private transient Image[] icons = null;
    /**
     * Packed icon sources for the eight states, decoded by mkImg in loadIcons.
     */
    private String iconStrings[] = new String[8];

    private Molecule mol;
    private DPoint3 center;
    /**
     * Top-left of the picture area per low-state index, reset in paint and pushed down by the text
     * height when text is drawn.
     */
    private int offsetX[] = new int[4], offsetY[] = new int[4];
    /**
     * Size of the picture area left after border and text, as computed by the last paint.
     */
    private int paintWidth, paintHeight;
    private MolPainter painter = null;

    /**
     * True when a nonzero rotation step is set; updateRotation does nothing otherwise.
     */
    private boolean rotating;
    /**
     * Milliseconds added to event times to get nextRotTime; the default is -1.
     */
    private int rotDelay = -1;
    private double rotDiff;
    private long nextRotTime;
    /**
     * Set by the first drag far enough from the centre, which records the grab angle; later drags
     * rotate relative to it.
     */
    private boolean rotArmed = false;
    /**
     * rotated makes paint show the sector pattern until the next enter, exit or release;
     * wasRotated copies it after each drag so mouseReleased can keep the selection.
     */
    private boolean rotated, wasRotated;
    /**
     * Angles in radians: the molecule's accumulated rotation kept in (-π, π], the start of the
     * sector pattern, and the pointer angle at which the current step began.
     */
    private double currentAngle, arcStart, grabAngle;
    /**
     * Transient, so loadIcons recreates it after deserialization.
     */
    private transient CTransform3D transform = new CTransform3D();
    /**
     * Border width in pixels, shared by all buttons; paint also uses it for the check-box inset.
     */
    private static int depth = 2; // border depth

    /**
     * Only an empty label means no text; any other value, null included, is copied into all four
     * state slots and becomes primaryText. The button listens to its own mouse events.
     */
    public MolButton(String label) {
        super();
        if (label != null && label.length() == 0) {
            Arrays.fill(texts, null);
            primaryText = null;
            hasText = false;
        } else {
            Arrays.fill(texts, label);
            primaryText = label;
            hasText = true;
        }
        addMouseListener(this);
        addMouseMotionListener(this);
        loadIcons();
        setModel(new JToggleButton.ToggleButtonModel());
    }

    /**
     * behavior is expected to be ONESTATE, TWOSTATE or NOTOGGLE.
     */
    public MolButton(String label, int behavior) {
        this(label);
        this.behavior = behavior;
    }

    public final void setDescriptions(String upDescription,
            String downDescription) {
        descriptions[0] = upDescription;
        descriptions[1] = downDescription;
    }

    /**
     * Also forwards the colour to the painter so the molecule background matches; without a
     * painter only the component colour changes.
     */
    public final void setBackground(Color c) {
        super.setBackground(c);
        MolPainter p = painter;
        if (p != null) {
            p.setBackground(c);
            repaint();
        }
    }

    /**
     * Re-measures at once so the next size query uses the new metrics.
     */
    public final void setFont(Font f) {
        super.setFont(f);
        measureText();
    }

    public final void setStyle(int s) {
        style = s;
    }

    /**
     * Reads the painter's display options, or returns 0 when no painter is set.
     */
    public final int getDispopts() {
        final MolPainter p = painter;
        if (p != null) {
            return p.getCommon().getDispopts();
        }
        return 0;
    }

    /**
     * Repaints only when the painter's options actually changed.
     */
    public final void setDispopts(int mask, int bits) {
        final MolPainter p = painter;
        if (p != null) {
            final MolPainterCommon c = p.getCommon();
            final int d = c.getDispopts();
            c.setDispopts(bits, mask);
            if (d != c.getDispopts()) {
                repaint();
            }
        }
    }

    /**
     * icons is allocated by loadIcons in the constructor, so this is true when an up icon exists
     * or when both a molecule and a painter are set.
     */
    public final synchronized boolean hasIcon() {
        return icons[0] != null || (mol != null && painter != null);
    }

    public final int getBehavior() {
        return behavior;
    }

    public final void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    /**
     * LABEL style ignores selection, and a request that matches the current DOWN bit returns
     * early, so listeners are not notified twice. Selecting goes through doClick, which fires
     * action events; deselecting only updates the model. The DOWN bit then follows, with fresh
     * random cross marks on each selection.
     */
    public final synchronized void setSelected(boolean b) {
        if ((style & LABEL) != 0
                || ((state & DOWN) != 0) == b) {
            return;
        }

        if (b) {
            doClick();
        } else {
            super.setSelected(b);
        }

        if (b) {
            state |= DOWN;
            updateMarks();
        } else {
            state &= ~DOWN;
        }

        if (state != lastState) {
            commitState();
        }
    }

    /**
     * Reads the DISABLED bit instead of the component's own enabled property.
     */
    public final boolean isEnabled() {
        return (state & DISABLED) == 0;
    }

    /**
     * Only the DISABLED bit changes; super.setEnabled is not called, so the change is visible
     * through isEnabled.
     */
    public final synchronized void setEnabled(boolean b) {
        if (b) {
            state &= ~DISABLED;
        } else {
            state |= DISABLED;
        }

        if (state != lastState) {
            commitState();
        }
    }

    @Deprecated
    public final String getLabel() {
        return getText();
    }

    @Deprecated
    public final void setLabel(String text) {
        setText(text);
    }

    @Override
    public final String getText() {
        return texts[0];
    }

    /**
     * Change label for specific state
     * 
     * @param state
     *            the state index of the text; the text is also set for the
     *            same state with the mouse over the button
     * @param text
     *            The text to set
     */
    public final void setText(int state, String text) {
        boolean changed = false;
        synchronized (this) {
            // An empty string clears both the slot and its mouse-over partner; a state outside 0–3
            // throws ArrayIndexOutOfBoundsException.
            if (text != null && text.length() == 0) {
                texts[state] = null;
                texts[state | MOUSEOVER] = null;
            } else {
                texts[state] = text;
                texts[state | MOUSEOVER] = text;
            }
            // Only the up and down slots decide whether any text exists.
            hasText = texts[0] != null || texts[DOWN] != null;

            // Pick the widest text for primary; it will be used to calculate
            // the needed space
            int ix = 0;
            // Without a font, ix stays 0 and the up text becomes primary; on ties the earliest
            // slot wins, since only strictly wider text replaces it.
            int wm = -1;
            final Font f = getFont();
            if (f != null) {
                final FontMetrics fm = getFontMetrics(f);
                for (int i = 0; i < texts.length; ++i) {
                    if (texts[i] != null) {
                        final int w = fm.stringWidth(texts[i]);
                        if (w > wm) {
                            wm = w;
                            ix = i;
                        }
                    }
                }
            }
            // Reference comparison; layout is invalidated only when a different string becomes
            // primary, but the button repaints either way.
            if (texts[ix] != primaryText) {
                primaryText = texts[ix];
                changed = true;
            }
        }

        if (changed) {
            invalidate();
        }
        repaint();
    }

    /**
     * Same rule as the constructor: only an empty string removes all text.
     */
    public final void setText(String s) {
        synchronized (this) {
            if (s != null && s.length() == 0) {
                Arrays.fill(texts, null);
                primaryText = null;
                hasText = false;
            } else {
                Arrays.fill(texts, s);
                primaryText = s;
                hasText = true;
            }
        }
        invalidate();
        repaint();
    }

    /**
     * ONESTATE buttons always report the up description.
     */
    public final synchronized String getDescription() {
        return ((state & DOWN) == 0 || behavior == ONESTATE) ? descriptions[0]
                : descriptions[1];
    }

    /**
     * Sets the rotation delay.
     * 
     * @param milliseconds the delay in milliseconds
     */
    public final void setRotDelay(int milliseconds) {
        rotDelay = milliseconds;
    }

    public double getRotDiff() {
        return rotDiff;
    }

    /**
     * Sets the rotation step. Rotation by dragging is enabled with a nonzero
     * rotation delta, disabled otherwise.
     * 
     * @param radians
     *            rotation delta
     */
    public final void setRotDiff(double radians) {
        // For example, setRotDiff(Math.PI / 6) rotates in 30-degree steps, and 0 turns drag
        // rotation off.
        rotating = radians != 0.0;
        rotDiff = radians;
    }

    /**
     * Width is the wider of text and picture; height is text height plus picture height but at
     * least one text line; the border is added on every side. With depth 2, a 40×15 text over a
     * 20×20 icon gives 44×39. A toggle with neither text nor icon reserves an innerSize square
     * plus border. reqSize, when set, replaces the result.
     */
    public final synchronized Dimension getMinimumSize() {
        final int dd2 = depth * 2;
        int tw = 0, th = 0;
        // Run first because it sets textWidth, textHeight and innerSize, which the sizing below
        // reads.
        measureText();
        if (hasText) {
            tw = textWidth;
            th = textHeight;
        } else if (behavior != ONESTATE && !hasIcon()) {
            th = tw = innerSize + dd2;
        }
        int imageWidth = 0;
        int imageHeight = 0;
        if (icons[0] != null) {
            imageWidth = icons[0].getWidth(null);
            imageHeight = icons[0].getHeight(null);
        } else if (mol != null && painter != null) {
            Rectangle r = painter.getBounds();
            imageWidth = r.width;
            imageHeight = r.height;
        }
        final int maxWidth = tw > imageWidth ? tw : imageWidth;
        int maxHeight = imageHeight + th;
        if (maxHeight < textHeight) {
            maxHeight = textHeight;
        }
        return (reqSize != null) ? reqSize : new Dimension(maxWidth + dd2,
                maxHeight + dd2);
    }

    /**
     * Sets the preferred (and minimum) size of the component
     * 
     * @param d
     *            the preferred size
     */
    public final synchronized void setReqSize(Dimension d) {
        reqSize = d;
    }

    /**
     * Sets the image to be displayed for all button modes.
     * 
     * @param img
     *            the image
     */
    public final void setIcon(Image img) {
        // Replaces all eight slots, enabled and disabled alike; nothing is repainted here.
        for (int i = 0; i < icons.length; ++i) {
            icons[i] = img;
        }
    }

    /**
     * Sets up to 8 icon images by their packed representation:
     * <ul>
     * <li>0: normal up
     * <li>1: normal down
     * <li>2: normal mouse-over up
     * <li>3: normal mouse-over down
     * <li>4-7: disabled icons for states 0-3 respectively </ul> Null entries
     * will be replaced by the state 0 icon, missing ones by the state 4 icon.
     * 
     * @param strings
     *            the packed images
     */
    public final synchronized void setIcons(String[] strings) {
        // A null entry after the first takes strings[0]. Slots past the given ones copy slot 4,
        // which, with fewer than five strings, still holds whatever was stored earlier.
        int i;
        for (i = 0; i < strings.length; ++i) {
            iconStrings[i] = (i != 0 && strings[i] == null) ? strings[0] : strings[i];
        }
        for (i = strings.length; i < 8; ++i) {
            iconStrings[i] = iconStrings[DISABLED];
        }

        // Rebuilds every image, which also replaces the rotation transform.
        loadIcons();
    }

    /**
     * Set molecule to be displayed.
     * 
     * @param m
     *            molecule to be used
     */
    public synchronized void setMol(Molecule m) {
        // The centre of the molecule's graph union becomes the rotation centre. Nothing is
        // repainted or relaid out here, and a null molecule keeps the old centre.
        mol = m;
        if (m != null) {
            center = m.getGraphUnion().calcCenter();
            double rotproprad = 0.;
            try {
                // A "rotation.unit" property in degrees sets the drag step; 30 gives 30·π/180 ≈
                // 0.5236 radians. Any failure reading or parsing it is ignored, and values at or
                // below 1e-6 leave the current step unchanged.
                Object rotprop = m.getPropertyObject("rotation.unit");
                String rotpropstr = rotprop instanceof MProp
                        ? new MPropHandlerUtil().convertToString((MProp) rotprop,
                                null) : null;
                if (rotpropstr != null) {
                    double rotpropval = Double.valueOf(rotpropstr.toString());
                    rotproprad = rotpropval * (Math.PI / 180);
                }
            } catch (Exception ex) {
            }
            if (rotproprad > 1e-6) {
                setRotDiff(rotproprad);
            }
        }
    }

    public final MolPainter getPainter() {
        return painter;
    }

    /**
     * The painter is marked centralized before use; null clears it.
     */
    public final synchronized void setPainter(MolPainter p) {
        painter = p;
        if (p != null) {
            p.setCentralized(true);
        }
    }

    public Molecule getMol() {
        return mol;
    }

    public final synchronized Dimension getPreferredSize() {
        return (reqSize != null) ? reqSize : getMinimumSize();
    }

    /**
     * Neither paint nor update calls super, so Swing's own painting chain is skipped and all
     * drawing comes from paint(Graphics, int, int, int) at full size with the shared border depth.
     */
    final public void paint(Graphics g) {
        update(g);
    }

    final public void update(Graphics g) {
        final Dimension dim = getSize();
        paint(g, dim.width, dim.height, depth);
    }

    /**
     * Only revalidates the given component; null is ignored.
     */
    public static void packParentWindow(JComponent c) {
        if (c != null) {
            c.revalidate();
        }
    }

    /**
     * Fills the face with the current graphics colour, which paint sets to the background. With no
     * bevel the face fills everything: this happens for labels, disabled buttons, up buttons
     * without the pointer when style lacks NOTOGGLE, and check-box toggles that are pressed or not
     * hovered. Otherwise bevel polygons of width depth are drawn: top and left brighter, opposite
     * edges darker when up or in check-box mode, reversed when down.
     */
    final void drawBorder(Graphics g, int w, int h) {
        final int arrowPos;
        final int style = this.style;
        final int state = this.state;
        final boolean canEffectUp = (style & NOTOGGLE) == 0;
        final boolean isUp = (state & DOWN) == 0;
        final boolean mouseOver = (state & MOUSEOVER) != 0;
        final boolean effectiveICONBLACK = (behavior != ONESTATE
                && !hasIcon() && !hasText);
        if ((this.style & LABEL) != 0
                || (state & DISABLED) != 0
                || (canEffectUp && isUp && !mouseOver)
                || (effectiveICONBLACK && (pressed || !mouseOver))) {
            arrowPos = 0;
        } else {
            arrowPos = depth;
            final int xPoints[] = new int[4];
            final int yPoints[] = new int[4];

            xPoints[0] = yPoints[0] = 0;
            xPoints[1] = w;
            yPoints[1] = 0;
            xPoints[2] = w - arrowPos;
            yPoints[2] = arrowPos;
            xPoints[3] = yPoints[3] = arrowPos;

            // Taken from the colour paint set, so the bevel shades follow the state-adjusted
            // background.
            final Color oBackground = g.getColor();
            final Color upColor = oBackground.brighter();
            final Color downColor = oBackground.darker();

            g.setColor((effectiveICONBLACK || isUp) ? upColor : downColor);
            g.fillPolygon(xPoints, yPoints, 4);

            xPoints[1] = yPoints[1] = 0;
            xPoints[2] = arrowPos;
            yPoints[2] = h - arrowPos;
            g.fillPolygon(xPoints, yPoints, 4);

            // Now for the opposing lines.
            g.setColor((effectiveICONBLACK || isUp) ? downColor : upColor);
            for (int i = 0; i < 4; ++i) {
                xPoints[i] = w - xPoints[i];
            }
            g.fillPolygon(xPoints, yPoints, 4);

            xPoints[3] = arrowPos;
            yPoints[3] = h - arrowPos;
            xPoints[0] = 0;
            yPoints[0] = h;
            g.fillPolygon(xPoints, yPoints, 4);

            g.setColor(oBackground);
        }
        g.fillRect(arrowPos, arrowPos, w - 2 * arrowPos, h - 2 * arrowPos);
    }

    /**
     * Called by AWT on mouse enter. Should not be called directly.
     */
    public final void mouseEntered(MouseEvent e) {
        // Disabled and LABEL buttons ignore the pointer.
        if ((state & DISABLED) != 0 || (style & LABEL) != 0) {
            return;
        }
        trackPointer(e.getX(), e.getY());
        state |= MOUSEOVER;

        // Pushes the next rotation time rotDelay past this event unless a drag is in progress.
        if (rotating && !dragged) {
            nextRotTime = e.getWhen() + rotDelay;
        }

        // A visible rotation pattern is cleared by a plain repaint without commitState, so
        // lastState keeps its old value.
        if (rotated) {
            rotated = false;
            repaint();
        } else {
            commitState();
        }
    }

    /**
     * Called by AWT on mouse exit. Should not be called directly.
     */
    public final void mouseExited(MouseEvent e) {
        // Accepts a null event and tracks the point (0,0) instead; disabled buttons still lose
        // MOUSEOVER.
        int x = 0, y = 0;
        if (e != null) {
            x = e.getX();
            y = e.getY();
        }

        if ((style & LABEL) != 0) {
            return;
        }

        trackPointer(x, y);
        state &= ~MOUSEOVER;
        // Leaving without a drag disarms rotation, so the next drag records a fresh grab angle.
        if (rotArmed && !dragged) {
            rotArmed = false;
        }

        if (rotated) {
            rotated = false;
            repaint();
        } else {
            commitState();
        }
    }

    /**
     * Called by AWT on mouse click. Should not be called directly.
     */
    public final void mouseClicked(MouseEvent e) {
    }

    /**
     * Called by AWT on mouse pressed. Should not be called directly.
     */
    public void mousePressed(MouseEvent e) {
        // Only an event whose modifiers are exactly BUTTON1_MASK counts, so other buttons and
        // presses with modifier keys are ignored; pressed is set before the disabled check.
        if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
            pressed = true;
            if ((state & DISABLED) != 0 || (style & LABEL) != 0) {
                return;
            }

            trackPointer(e.getX(), e.getY());
            // Selection before the press is kept so the release can decide whether to toggle off;
            // selecting here fires action events through setSelected.
            wasSelected = isSelected();
            setSelected(true);
            pressX = dragX;
            pressY = dragY;
        }
    }

    /**
     * Called by AWT on mouse released. Should not be called directly.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
            pressed = false;
            if ((style & LABEL) != 0) {
                return;
            }

            trackPointer(e.getX(), e.getY());
            // ONESTATE always deselects. TWOSTATE deselects only if it was selected before the
            // press and the pointer neither dragged nor rotated. NOTOGGLE never deselects on
            // release. A drag on a toggling button therefore leaves it selected.
            if (!(behavior != ONESTATE && (wasRotated || dragged))
                    && (behavior == ONESTATE || (wasSelected
                            && behavior != NOTOGGLE))) {
                setSelected(false);
            }

            // Clears the drag and the rotation arm so the next press starts fresh, and delays the
            // next rotation by rotDelay.
            dragged = false;
            rotArmed = false;
            nextRotTime = e.getWhen() + rotDelay;
            wasRotated = false;
            if (rotated) {
                rotated = false;
                repaint();
            } else {
                commitState();
            }
        }
    }

    /**
     * Called by AWT on mouse move. Should not be called directly.
     */
    public final void mouseMoved(MouseEvent e) {
        if ((state & DISABLED) != 0 || (style & LABEL) != 0) {
            return;
        }

        trackPointer(e.getX(), e.getY());
        if (e.getWhen() >= nextRotTime && rotDelay >= 0 && !(isSelected())) {
        }
        // Plain movement ends any drag state.
        dragged = false;
    }

    /**
     * Called by AWT on mouse drag. Should not be called directly.
     */
    public final void mouseDragged(MouseEvent e) {
        if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
            if ((state & DISABLED) != 0 || (style & LABEL) != 0) {
                return;
            }

            trackPointer(e.getX(), e.getY());
            // Compared in the centre-relative coordinates from trackPointer.
            if (dragX == pressX && dragY == pressY) {
                return; // pointer has not moved since the press
            }

            // wasRotated records whether this drag produced the rotation pattern, for
            // mouseReleased.
            dragged = true;
            updateRotation();
            wasRotated = rotated;
        }
    }

    /**
     * Paints the MolButton onto the given graphics with explicit object width
     * and height and border width.
     * 
     * @param g
     *            the graphics to use for drawing
     * @param w
     *            object width
     * @param h
     *            object height
     * @param d
     *            border width
     */
    protected void paint(Graphics g, int w, int h, int d) {
        // d << 1 is twice the border, so 30×20 with d 2 leaves a 26×16 inner area; an inner side
        // of 0 or less paints nothing.
        final int pw = w - (d << 1);
        final int ph = h - (d << 1);
        final boolean hasIcon = hasIcon();
        // Check-box mode: toggling behaviour with neither icon nor text.
        final boolean ICONBLACK = (behavior != ONESTATE
                && !hasIcon && !hasText);

        if (pw <= 0 || ph <= 0) {
            return;
        }

        measureText();

        final int state = this.state;
        final boolean enabled = (state & DISABLED) == 0;

        Color background = getBackground();
        // Exact comparisons: DOWN alone, without pointer or disabled bits, darkens by 0.83;
        // MOUSEOVER alone with a NOTOGGLE style brightens by 1.2. Labels and check boxes keep the
        // plain background.
        if ((style & LABEL) == 0 && !ICONBLACK) {
            if (state == DOWN) {
                background = brighter(background, .83);
            } else if ((style & NOTOGGLE) != 0 && state == MOUSEOVER) {
                background = brighter(background, 1.2);
            }
        }
        // Used for disabled text, the disabled check box and the rotation pattern.
        final Color textColor = background.darker();

        g.setFont(getFont());
        g.setColor(background);
        drawBorder(g, w, h);

        final int stateIndex = state & (DOWN | MOUSEOVER);
        // Reset on every paint, so the picture area starts just inside the border before text
        // pushes it down.
        offsetY[stateIndex] = offsetX[stateIndex] = d;
        paintWidth = pw;
        paintHeight = ph;

        if (hasText) {
            g.setColor(enabled ? Color.black : textColor);

            // Baseline of the first line; without an icon the text block is centred vertically,
            // otherwise it sits at the top.
            int textY = d + textAscent;
            if (!hasIcon) {
                // center the text block vertically
                textY += (ph - textHeight) / 2;
            }

            final FontMetrics fm = g.getFontMetrics(getFont());
            if (texts[stateIndex] != null) {
                final StringTokenizer st = new java.util.StringTokenizer(texts[stateIndex], "\n");

                while (st.hasMoreTokens()) {
                    final String line = st.nextToken();
                    final int textwidth = fm.stringWidth(line);
                    int textX = d;
                    // Buttons always centre each line. Labels follow their GridBagLayout anchor:
                    // north, south and centre anchors centre, east anchors right-align, and other
                    // anchors left-align. Other layouts count as centred.
                    int constraints = GridBagConstraints.CENTER;
                    Container parent = this.getParent();
                    if (parent != null) {
                        LayoutManager lm = parent.getLayout();
                        if (lm != null && lm instanceof GridBagLayout) {
                            GridBagLayout gbl = (GridBagLayout) lm;
                            GridBagConstraints gbc = gbl.getConstraints(this);
                            constraints = gbc.anchor;
                        }
                    }
                    if ((style & LABEL) == 0 || constraints == GridBagConstraints.CENTER
                            || constraints == GridBagConstraints.NORTH
                            || constraints == GridBagConstraints.SOUTH) {
                        textX += (pw - textwidth) / 2;
                    } else if (constraints == GridBagConstraints.EAST
                            || constraints == GridBagConstraints.NORTHEAST
                            || constraints == GridBagConstraints.SOUTHEAST) {
                        textX += (pw - textwidth);
                    }
                    g.drawString(line, textX, textY);
                    // Lines advance by ascent plus descent, the same line height measureText uses
                    // but without its extra pixel.
                    textY += fm.getAscent() + fm.getDescent();
                }
            }

            // Reserves the whole measured height of primaryText above the picture area.
            offsetY[stateIndex] += textHeight;
            paintHeight -= textHeight;
        }

        if (ICONBLACK) {
            g.setColor(enabled ? Color.black : textColor);
            // The box starts at twice the border so it sits inside the bevel; its side is
            // innerSize from measureText.
            g.drawRect(d << 1, d << 1, innerSize - 1, innerSize - 1);

            // The cross from markCoords appears only when down; it is blue when enabled and
            // otherwise uses the faded text colour.
            if ((stateIndex & DOWN) != 0) {
                if (enabled) {
                    g.setColor(Color.blue);
                }
                g.drawLine(markCoords[0], markCoords[1],
                        markCoords[4], markCoords[5]);
                g.drawLine(markCoords[6], markCoords[2],
                        markCoords[3], markCoords[7]);
            }
        }

        if (hasIcon) {
            // The child graphics is translated to the picture area and clipped to it, so icon and
            // molecule drawing use local coordinates.
            Graphics gg = g.create(offsetX[stateIndex], offsetY[stateIndex],
                    paintWidth, paintHeight);
            final Molecule molecule = getMol();
            // The full state, including DISABLED, selects among the eight icon slots.
            final Image image = icons[this.state];
            if (image != null) {
                final int iconWidth = image.getWidth(null);
                final int iconHeight = image.getHeight(null);
                gg.drawImage(image, (paintWidth - iconWidth) / 2,
                        (paintHeight - iconHeight) / 2, null);
            } else if (molecule != null && painter != null) {
                Rectangle bounds = painter.getBounds();

                painter.setScreen(new Dimension(paintWidth, paintHeight));

                // Scaling only shrinks. For bounds of 100×50 in a 40×40 area, hRatio 0.8 gives
                // 80×40, then wRatio 0.5 gives 40×20, a total factor of 0.4.
                if (bounds.height > paintHeight || bounds.width > paintWidth) {
                    final double hRatio = (bounds.height > paintHeight)
                            ? (1.0 * paintHeight / bounds.height)
                            : 1.0;
                    painter.setScale(painter.getScale() * hRatio);
                    final double wRatio = (bounds.width * hRatio > paintWidth)
                            ? (1.0 * paintWidth / (bounds.width * hRatio))
                            : 1.0;
                    painter.setScale(painter.getScale() * wRatio);
                }

                if (rotated) {
                    // Sectors one rotDiff wide start at arcStart and every second step after it.
                    // Each has a radius of the larger picture side around the projected molecule
                    // centre, so the whole area is striped; fillArc receives degrees.
                    final int toffset = (paintWidth > paintHeight)
                            ? paintWidth : paintHeight;
                    gg.setColor(textColor);
                    for (double theta = arcStart; theta < (arcStart + 2 * Math.PI);
                            theta += 2 * rotDiff) {
                        final Point p = painter.getGraphicalPointCalculator().calcGP(
                                center.x, center.y, center.z);
                        gg.fillArc(p.x - toffset, p.y - toffset,
                                2 * toffset, 2 * toffset,
                                (int) (theta * (180 / Math.PI)),
                                (int) (rotDiff * (180 / Math.PI)));
                    }
                }

                painter.setBackground(background);
                // A molecule that belongs to a document is painted as the whole document.
                MDocument doc = molecule.getDocument();
                if (doc != null) {
                    painter.paintDocument((Graphics2D) gg, doc, null);
                } else {
                    painter.paintMolecule((Graphics2D) gg, molecule);
                }

                // Disabled molecule buttons get an overlay in the background colour with alpha
                // 180.
                if (!isEnabled()) {
                    //render transparent gray mask
                    Color bg = getBackground();
                    gg.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 180));
                    gg.translate(-Math.max(0, paintWidth - bounds.width) / 2,
                            -Math.max(0, paintHeight - bounds.height) / 2);
                    gg.fillRect(0, 0, w, h);
                }
            }
            // Releases the child graphics created above.
            gg.dispose();
        }
    }

    /**
     * With paintWidth 40, offsetX 2 and x 32, dragX is 20 - 32 + 2 = -10, so a point 10 pixels
     * right of centre reads as negative. The offsets and sizes come from the last paint.
     */
    protected final void trackPointer(int x, int y) {
        final int si = state & (DOWN | MOUSEOVER);
        dragX = paintWidth / 2 - x + offsetX[si];
        dragY = paintHeight / 2 - y + offsetY[si];
    }

    /**
     * Overridable hook applied for each snapped rotation step; it requires a molecule.
     */
    protected void transformMol(CTransform3D transform) {
        this.mol.transform(transform);
    }

    /**
     * Recording the state lets setSelected and setEnabled skip repaints when nothing changed.
     */
    private void commitState() {
        repaint();
        lastState = state;
    }

    private void updateRotation() {
        final double atanAngle = java.lang.Math.atan2(-dragY, dragX);
        final int r = (int) (Math.sqrt((double) dragX * dragX + (double) dragY * dragY) + .5);

        // Drags closer to the centre than a quarter of the picture width are ignored.
        if (!rotating || r < paintWidth / 4) {// Too close to the center
            return;
        }

        // With rotDiff 30°, dragging 40° past the grab point gives 1.33, which rounds to one step.
        // The 30° remainder exceeds the 15° half-step, so the molecule turns 30° about the z axis
        // through center. grabAngle also moves 30°, so the next evaluation at the same point sees
        // only 10° and does nothing.
        if (rotArmed) {
            final double pi2 = 2 * Math.PI;
            final double halfPi2 = Math.PI;
            final double halfRotDiff = rotDiff / 2;
            double round;
            double remainder;

            arcStart = atanAngle + currentAngle - grabAngle;
            round = (arcStart - currentAngle) / rotDiff;
            round = rotDiff * Math.round(round);
            // Normalizes the snapped angle to (-π, π], so one event never rotates more than half a
            // turn.
            remainder = Math.IEEEremainder(round, pi2);
            if (remainder > halfPi2) {
                remainder -= pi2;
            } else if (remainder <= -halfPi2) {
                remainder += pi2;
            }

            if (remainder > halfRotDiff || remainder < -halfRotDiff) {
                transform.setRotation(0, 0, 1, remainder);
                transform.setRotationCenter(center);
                transformMol(transform);

                currentAngle = Math.IEEEremainder(currentAngle + remainder, pi2);
                if (currentAngle > halfPi2) {
                    currentAngle -= pi2;
                } else if (currentAngle <= -halfPi2) {
                    currentAngle += pi2;
                }
                grabAngle += remainder;
            }
            // The pattern is shown even when no step was taken.
            rotated = true;
            repaint();
        } else {
            // The first qualifying drag only arms: it records the grab angle and starts the
            // pattern at the current angle without rotating.
            rotArmed = true;
            rotated = false;
            grabAngle = atanAngle;
            arcStart = currentAngle;
        }
    }

    /**
     * When the sansserif family reports zero ascent, a cached Serif font of the same style and
     * size replaces it.
     */
    private synchronized void measureText() {
        final Font font = getFont();
        FontMetrics fm = getFontMetrics(font);
        int tempTextAscent = fm.getAscent();
        // Substitute a serif font when the sansserif font reports no ascent
        if (tempTextAscent == 0 && font.getFamily().equals("sansserif")) {
            Font substitute = null;
            synchronized (fontcache) {
                for (int i = 0; i < fontcache.size() && substitute == null; ++i) {
                    Font f = fontcache.elementAt(i);
                    if (StringUtil.toLowerCase(f.getName()).equals("serif")
                            && f.getStyle() == font.getStyle()
                            && f.getSize() == font.getSize()) {
                        substitute = f;
                    }
                }
                if (substitute == null) {
                    substitute = new Font("Serif", font.getStyle(),
                            font.getSize());
                    fontcache.addElement(substitute);
                }
            }
            // super.setFont bypasses the overridden setFont, which would call measureText again.
            super.setFont(substitute);
            fm = getFontMetrics(substitute);
            tempTextAscent = fm.getAscent();
        }

        // if text is null, a single line height is used
        int lineCount = 0;

        if (primaryText != null) {
            textAscent = tempTextAscent;
            textWidth = 0;

            final StringTokenizer st = new java.util.StringTokenizer(primaryText, "\n");
            while (st.hasMoreTokens()) {
                final int stringWidth = fm.stringWidth(st.nextToken());
                if (stringWidth > textWidth) {
                    textWidth = stringWidth;
                }
                lineCount++;
            }
        }

        if (lineCount == 0) {
            lineCount = 1;
        }

        // Ascent 11 and descent 3 give 29 for two lines and 15 for one, and a single line gives
        // innerSize 11 with depth 2. A null primaryText counts as one line and leaves textWidth
        // and textAscent unchanged.
        textHeight = ((tempTextAscent + fm.getDescent()) * lineCount) + 1;

        innerSize = textHeight - (depth << 1);
        if (marksPending) {
            updateMarks();
        }
    }

    private synchronized void updateMarks() {
        // innerSize 0 means measureText has not run yet, so the marks are deferred to it.
        if (innerSize == 0) {
            marksPending = true;
        } else {
            final int startOffset = depth;
            final int endOffset = startOffset + innerSize;

            for (int i = 0; i < 8; ++i) {
                // The remainder of a signed int by depth 2 is -1, 0 or 1, so start coordinates
                // fall from 1 to 3 and the far ones also add innerSize + 2.
                markCoords[i] = startOffset + (rnd.nextInt() % startOffset);
                if (i >= 4) {
                    markCoords[i] += endOffset;
                }
            }
            marksPending = false;
        }
    }

    /**
     * Calculate an brighter color by factor. Color components greater 255 are
     * normalized.
     */
    private static Color brighter(Color color, double factor) {
        // Factors below 1 darken, as with paint's 0.83; the three-argument constructor gives an
        // opaque colour, so alpha is dropped.
        return new Color((int) Math.min(color.getRed() * factor, 255), 
                (int) Math.min(color.getGreen() * factor, 255), 
                (int) Math.min(color.getBlue() * factor, 255));
    }

    /**
     * Calculate the portion of the dimension available for painting.
     * 
     * @param dim
     *            the total dimension
     * @return the dimension of the painted area
     */
    public static Dimension paintSize(Dimension dim) {
        // For example, 30×10 gives 26×6, and any side of 4 or less gives 0.
        final int dd2 = depth * 2;
        final int pw = (dim.width > dd2) ? (dim.width - dd2) : 0;
        final int ph = (dim.height > dd2) ? (dim.height - dd2) : 0;

        return new Dimension(pw, ph);
    }

    private void loadIcons() {
        // Fresh images are built on each call, and slots with a null source stay null; the
        // transient transform is recreated here as well.
        icons = new Image[8];
        for (int i = 0; i < iconStrings.length; ++i) {
            Image temp = null;

            if (iconStrings[i] != null) {
                // Slots with the DISABLED bit, 4–7, get the half-alpha foreground.
                final int popt = (i & DISABLED) == 0 ? 0xff000000 : 0x7f000000;

                temp = mkImg(iconStrings[i], popt);
            }
            icons[i] = temp;
        }
        transform = new CTransform3D();
    }

    /**
     * Size comes from string length: 15 chars give 9×9, 25 give 12×12, anything else 20×20. The
     * first char is a digit giving bits per pixel. Each further char carries 6 bits: 0-9, A-Z,
     * a-z, '+' and '-' map to 0–63, holding 6 / bits pixels, lowest bits first. With 1 bit, 81
     * pixels need 14 chars plus the digit, which is 15.
     */
    protected final Image mkImg(String data, int popt) {
        Image result;
        int width;

        switch (data.length()) {
            case 15:
                width = 9;
                break;
            case 25:
                width = 12;
                break;
            default:
                width = 20;
                break;
        }

        int i;
        final int length = width * width;
        final int[] imagedata = new int[length];
        final int palette[] = new int[4];
        final int paletteBits = (int) data.charAt(0) - (int) '0';
        final int charAt6 = 6 / paletteBits;
        final int andwith = (1 << paletteBits) - 1;

        // Index 0 is fully transparent and 1 is black with popt's alpha; indices 2 and 3 stay 0,
        // which is also transparent.
        palette[0] = 0x00ffffff;
        palette[1] = 0x00000000 | popt;

        for (i = 0; i < length; ++i) {
            // The char holding pixel i, skipping the leading digit.
            final char data_i_div_charAt6_p1 = data.charAt(i / charAt6 + 1);
            int data_i_div_charAt6_p1_word = (int) data_i_div_charAt6_p1 - (int) '0';

            if (data_i_div_charAt6_p1 >= 'a') {
                data_i_div_charAt6_p1_word = (int) data_i_div_charAt6_p1 - (int) 'a' + 36;
            } else if (data_i_div_charAt6_p1 >= 'A') {
                data_i_div_charAt6_p1_word = (int) data_i_div_charAt6_p1 - (int) 'A' + 10;
            } else if (data_i_div_charAt6_p1 == '-') {
                data_i_div_charAt6_p1_word = 0x0000003f;
            } else if (data_i_div_charAt6_p1 == '+') {
                data_i_div_charAt6_p1_word = 0x0000003e;
            }
            // Pixel i takes the bits at position bits × (i mod pixels per char); with 1 bit, pixel
            // 7 is bit 1 of the second data char.
            final int imageindex = (data_i_div_charAt6_p1_word >> (paletteBits
                    * (i % charAt6))) & andwith;

            imagedata[i] = palette[imageindex];
        }
        final ImageProducer ip = new MemoryImageSource(width, width, imagedata,
                0, width);

        result = createImage(ip);

        return result;
    }

    /**
     * icons and transform are transient, so they are rebuilt from iconStrings after the default
     * fields are read.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        loadIcons();
    }
}
