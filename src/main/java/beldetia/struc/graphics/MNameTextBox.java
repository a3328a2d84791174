package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Extension of text box for storing names (synonyms) of molecules.
 * These text objects have fixed height of one-line text, and
 * a variable width unless they are manually resized.
 * Also, their width is the widest synonym that does not exceed
 * a preferred width. The widest synonym is calculated from the
 * string and the font size.
 */
public class MNameTextBox extends MTextBox {
    private static final long serialVersionUID = 6302424343157644471L;

    /**
     * The Graph Invariant of the Molecule.
     */
    private transient long grinv = -1;
    /**
     * Whether the box is resized automatically; cleared when
     * the points are moved.
     */
    private transient boolean autoResize = true;
    /**
     * Whether the box is aligned automatically; cleared when
     * the box is moved.
     */
    private transient boolean autoAlign = true;
    /**
     * The width does not exceed a preferred width.
     */
    private transient double preferredWidth = 10;
    
    /**
     * The single empty no-arg constructor.
     */
    public MNameTextBox() {
        grinv = -1;
    }

    protected MNameTextBox(MNameTextBox orig) {
        super(orig);
        this.grinv = orig.grinv;
        this.autoResize = orig.autoResize;
        this.autoAlign = orig.autoAlign;
        this.preferredWidth = orig.preferredWidth;
    }

    public MNameTextBox clone() {
        MNameTextBox retval = (MNameTextBox)super.clone();
        retval.grinv = this.grinv;
        retval.autoResize = this.autoResize;
        retval.autoAlign = this.autoAlign;
        retval.preferredWidth = this.preferredWidth;
        return retval;
    }
    
    public boolean isEditable() {
        return false;
    }
    
    /**
     * Without a Graphics, the preferred width is returned. Otherwise the result is 0.4 plus each
     * section's rendered width divided by getFontScale()*1.54, capped at preferredWidth. Example:
     * sections 30 and 16 wide at font scale 10 give 0.4 + 46/15.4, about 3.39.
     */
    public double calcWidth(Graphics2D g) {
        if (g == null) {
            return preferredWidth;
        }
        double w = 0.4;    
        MTextDocument doc = getTextDocument();
        for (int i = 0;i < doc.getSectionCount();++i) {
            MTextDocument.Section sec = doc.getSection(i);
            w += sec.getFontMetrics(g,doc.getDefaultFont())
                .getStringBounds(sec.getString(),g).getWidth() / (getFontScale()*1.54);
        }
        if (w < preferredWidth) {
            return w;
        } else {
            return preferredWidth;
        }
    }

    public void setCurrentWidth(double w) {
        // Stores the width enlarged by 5%, so 4.0 becomes 4.2.
        currentWidth = w*1.05;
    }
    
    public void setAutoHeight(boolean b) {
        autoHeight = b;
    }
    
    // for setting chemical name, allow LaTeX superscripts
    public void setText(String text) {
        MTextDocument doc = getTextDocument();
        MTextAttributes normalAtts = MTextAttributes.DEFAULT;
        MTextAttributes superscriptAtts = new MTextAttributes(normalAtts.getSet(),
                1,normalAtts.getForeground(),
                normalAtts.getBaseFont(),0.7,normalAtts.getDx(),0.6);
        // The text is rebuilt from scratch. Each ^{...} part gets the superscript attributes and
        // the rest gets the normal ones. Example: Fe^{2+} ion gives Fe, then a raised 2+, then "
        // ion". Empty text leaves the document empty.
        doc.remove(0,doc.length());
        int next = 0;
        int start = 0;
        int end = 0;
        while (next < text.length() && start != -1 && end != -1) {
            start = text.indexOf("^{",next);
            if (start == -1) {
                continue;
            }
            end = text.indexOf("}",start);
            doc.append(text.substring(next,start),normalAtts);

            if (end != -1 && start < end) {
                doc.append(text.substring(start+2,end),superscriptAtts);    
            }

            if (end != -1) {
                next = end+1;
            } else {
                next = start;
                start = -1;
            }
        }
        if (start == -1) {
            doc.append(text.substring(next,text.length()),normalAtts);    
        }
    }
    
    /**
     * Returns the Graph Invariant of the Molecule.
     */
    public long getGrinv() {
        return grinv;
    }

    /**
     * Sets the Graph Invariant of the Molecule of which it's name is
     * stored in this text obeject.
     */
    public void setGrinv(long grinv) {
        this.grinv = grinv;
    }

    /**
     * Returns whether the auto resize is set or not.
     */
    public boolean isAutoResize() {
        return autoResize;
    }

    /**
     * Sets the auto resize property.
     */
    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }
    
    /**
     * Returns whether the auto alignment is set or not. 
     */
    public boolean isAutoAlign() {
        return autoAlign;
    }

    /**
     * Sets the auto alignment property.
     */
    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
    }

    /**
     * @return the preferred width in angstroms when rendered
     * in a 1.54 angstrom fontsize.
     */
    public double getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(double w) {
        preferredWidth = w;
    }

    public void transform(CTransform3D t,int type,CTransform3D contVector) {
        DPoint3 dp1 = null;
        // Point 0 is recorded before the transform. If the transform moves it, automatic alignment
        // is switched off and stays off until it is set again.
        if (autoAlign && getPointCount() > 0) {
            dp1 = getPoint(0).getLocation();
        }
        super.transform(t,type,contVector);
        if (autoAlign && getPointCount() > 0 &&
                dp1 != null && !dp1.equals(getPoint(0).getLocation())) {
            autoAlign = false;
        }
    }

    public void setPoints(MPoint[] p) {
        MPoint[] p1 = null;
        // The old points are taken before super.setPoints. Any point whose location changes turns
        // automatic resizing off.
        if (autoResize) {
            p1 = getPoints();
        }
        super.setPoints(p);
        if (autoResize) {
            for (int i = getPointCount()-1;i >= 0;--i) {
                if (p1 != null && !p1[i].getLocation().equals(getPoint(i).getLocation())) {
                    autoResize = false;
                }
            }
        }
    }
    
    public void addAttributeKeys(List<String> v) {
        super.addAttributeKeys(v);
        v.add("autoResize");
        v.add("autoAlign");
        v.add("preferredWidth");
    }
    
    /**
     * Superclass keys take precedence. The three keys below match case-insensitively.
     */
    public String getAttribute(String key) {
        String value = super.getAttribute(key);
        if (value != null) {
            return value;
        }
        if (key.equalsIgnoreCase("autoResize")) {
            return autoResize?"true":"false";
        } else if (key.equalsIgnoreCase("autoAlign")) {
            return autoAlign?"true":"false";
        } else if (key.equalsIgnoreCase("preferredWidth")) {
            return String.valueOf(preferredWidth);
        }
        return null;
    }
    
    /**
     * Boolean values must be true or false, in any case; anything else throws
     * IllegalArgumentException. A preferredWidth that is not a number throws
     * NumberFormatException.
     */
    public void setAttribute(String key,String value) {
        if (key.equalsIgnoreCase("autoResize")) {
            if (value.equalsIgnoreCase("true")) {
                autoResize = true;
            } else if (value.equalsIgnoreCase("false")) {
                autoResize = false;
            } else {
                throw new IllegalArgumentException("invalid autoResize attribute "+value);
            }
        } else if (key.equalsIgnoreCase("autoAlign")) {
            if (value.equalsIgnoreCase("true")) {
                autoAlign = true;
            } else if (value.equalsIgnoreCase("false")) {
                autoAlign = false;
            } else {
                throw new IllegalArgumentException("invalid autoAlign attribute "+value);
            }
        } else if (key.equalsIgnoreCase("preferredWidth")) {
            preferredWidth = Double.valueOf(value);
        } else {
            super.setAttribute(key,value);
        }
    }
    
    public String getPreBreakingChars() {
        return "[{(";
    }
    
    public String getBreakingChars() {
        return " \t-]}),";
    }

    /**
     * All four fields are transient and are stored only through this method. readObject must read
     * them in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        int revision = 0;

        out.writeByte(revision);
        out.writeLong(grinv);
        out.writeBoolean(autoResize);
        out.writeBoolean(autoAlign);
        out.writeDouble(preferredWidth);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {

        int revision = in.readByte();

        switch (revision) {
        default:
            // Revision 0 and negative values use the revision 0 layout; later revisions are
            // rejected.
            if (revision > 0) {
                throw new IOException("Cannot deserialize text object "+
                                      "with future version ("+revision+")");
            }
            grinv = in.readLong();
            autoResize = in.readBoolean();
            autoAlign = in.readBoolean();
            preferredWidth = in.readDouble();
            break;
        }
    }
}
