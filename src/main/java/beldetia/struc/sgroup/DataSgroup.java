package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

public class DataSgroup extends Sgroup {

	private static final long serialVersionUID = -3132191586564122343L;

	private static final String[] CONTEXTS = new String[] {
		"Atom",
		"Bond",
		"Single Bond",
		"Double Bond",
		"Fragment",
		"Group (Selection)"
	};
	
	public final static int DT_UNSPEC    = 0;
	public final static int DT_FORMATTED = 1;
	public final static int DT_NUMERIC   = 2;
	public final static int DT_TEXT      = 3;
	public final static int DT_URL       = 4;
	
	public final static int HIDDEN       = -2;
	
	transient private String fieldName = "";
	transient private int fieldType;
	transient private String units;
	transient private String queryCode;
	transient private String queryOp;
	transient private double x;
	transient private double y;
	transient private boolean detached = true;
	transient private boolean displayUnits = false;
	transient private boolean absPlacement = true;
	transient private int lineLen;
	transient private int numLines;
	transient private char tag = ' ';
	transient private int pos;
	transient private Vector<String> lines;
	transient private String context;
	private StringBuffer sb;
	
	public DataSgroup(Molecule owner) {
		super(owner, 10);
		lines = new Vector<String>();
	}
	
	public DataSgroup(DataSgroup dataSgroup, Molecule newOwner, Sgroup newParent, int[] atommap) {
		super(dataSgroup, newOwner, newParent, atommap);
		this.fieldName = dataSgroup.fieldName;
		this.fieldType = dataSgroup.fieldType;
		this.units = dataSgroup.units;
		this.queryCode = dataSgroup.queryCode;
		this.queryOp = dataSgroup.queryOp;
		this.x = dataSgroup.x;
		this.y = dataSgroup.y;
		this.detached = dataSgroup.detached;
		this.displayUnits = dataSgroup.displayUnits;
		this.absPlacement = dataSgroup.absPlacement;
		this.lineLen = dataSgroup.lineLen;
		this.numLines = dataSgroup.numLines;
		this.tag = dataSgroup.tag;
		this.pos = dataSgroup.pos;
		this.lines = new Vector<String>(dataSgroup.lines);
		this.context = dataSgroup.context;
	}

    public DataSgroup(DataSgroup dataSgroup, Molecule newOwner, Sgroup newParent) {
        this(dataSgroup, newOwner, newParent, null);
    }
    
    @Override
    protected Sgroup cloneSgroup(Molecule newOwner, Sgroup newParent, int[] atommap) {
        return new DataSgroup(this, newOwner, newParent, atommap);
    }

	/**
	 * Obtains the context of the data field group.
	 * @return "Atom", "Bond", "Single Bond", "Double Bond", "Fragment",
	 * "Group (Selection)"
	 */
	public String getContext() {
		return context;
	}

	/**
	 * Sets the context of the data field group.
	 * @param context can be null, "Atom", "Bond", "Single Bond",
	 * "Double Bond", "Fragment", "Group (Selection)".
	 */
	public void setContext(String context) {
		this.context = context;
		setContextDependentDetachMode();
	}

	/**
	 * Obtains the id of the context, using the name to id table of 
	 * CONTEXTS(DataSgroup).
	 * @return the id of the context
	 */
	public int getContextId() {
		// Gives -1 when the context is null or not in CONTEXTS.
		return Arrays.asList(CONTEXTS).indexOf(context);
	}

	/**
	 * Sets the context of the data field group, using the name to id table of
	 * CONTEXTS(DataSgroup).
	 * Note: some other setting will be automatically set.
	 * @param ctx index in the CONTEXTS(DataSgroup) table.
	 */
	public void setContext(int ctx) {
		// An index outside 0..5 throws ArrayIndexOutOfBoundsException.
		this.context = CONTEXTS[ctx];
		setContextDependentDetachMode();
	}
	
	/**
	 * Any context except "Atom", including null, forces detached mode. "Atom" leaves the current
	 * mode unchanged.
	 */
	private void setContextDependentDetachMode() {
		if (!"Atom".equals(context)) {
			setDataDetached(true);
		}
	}

	/**
	 * Obtains the fieldname of the data field group.
	 */
	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * Sets the fieldname of the data field group.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

    /**
	 * Obtains the fieldtype of the data field group.
	 */
	public int getFieldType() {
		return this.fieldType;
	}

    /**
	 * Sets the fieldtype of the data field group.
     * @see #DT_FORMATTED
     * @see #DT_NUMERIC
     * @see #DT_TEXT
     * @see #DT_UNSPEC
     * @see #DT_URL
	 */
	public void setFieldType(int t) {
		this.fieldType = t;
	}

    /**
     * Sets the fieldtype of the data field group as a Mol file single letter
     * field type code.
     */
    public void setFieldType(String t) {
        // Null or an unknown code leaves the type unchanged. No code maps to DT_UNSPEC.
        if (t != null) {
            if (t.equals("F")) {
                setFieldType(DT_FORMATTED);
            } else if (t.equals("T")) {
                setFieldType(DT_TEXT);
            } else if (t.equals("N")) {
                setFieldType(DT_NUMERIC);
            } else if (t.equals("U")) {
                setFieldType(DT_URL);
            }
        } 
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

	/**
	 * Obtains the query code of the data field group.
	 */
	public String getQueryCode() {
		return this.queryCode;
	}

	/**
	 * Sets the query code of the data field group.
	 */
	public void setQueryCode(String c) {
		this.queryCode = c;
	}

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

	/**
	 * Obtains the x part of the placement of the data field group.
	 */
	public double getX() {
		return this.x;
	}

    /**
	 * Sets the x part of the placement of the data field group.
	 */
	public void setX(double x) {
		this.x = x;	
	}

	/**
	 * Obtains the y part of the placement of the data field group.
	 */
	public double getY() {
		return this.y;
	}

    /**
	 * Sets the y part of the placement of the data field group.
	 */
	public void setY(double y) {
		this.y = y;
	}

    /**
	 * Sets the absolute placement of the data field group. Changes the 
	 * relative coordinates accordingly.
	 */
	public void setAbsoluteXY(DPoint3 p) {
		setAbsoluteXY(p.x, p.y);
	}

    /**
	 * Sets the absolute placement original x,y coordinates of 
	 * the data field group. Changes the 
	 * relative coordinates accordingly.
	 */
	public void setAbsoluteXY(double x, double y) {
		detached = true;
		if (absPlacement) {
			this.x = x;
			this.y = y;
		} else {
			DPoint3 orig = new DPoint3();
			getPlacementOrigin(orig);
			this.x = x - orig.x;
			this.y = y - orig.y;
		}
	}

	/**
	 * Obtains the absolute placement of the data field group.
	 */
	public DPoint3 getAbsoluteXY() {
		DPoint3 p = new DPoint3();
		getPlacementOrigin(p);
		p.x += this.x;
		p.y += this.y;
		return p;
	}

	/**
	 * Gets the original point of placement of a
	 * rel. data field group.
	 */
	public void getPlacementOrigin(DPoint3 orig) {
		orig.z = orig.y = orig.x = 0.0;
		if (!isAbsolutePlacement()) {
			int atomCount = getAtomCount();
			if (atomCount != 0) {
				getObjectsMiddle(orig);
			} else {
				Sgroup parent = getParentSgroup();
				Sgroup s = parent != null ? parent : this;
				if (s.getBracketCount() != 0) {
					MBracket b = s.getBrackets().get(0);
					DPoint3 p = b.getPoint(1).getLocation();
					orig.x = p.x + 0.154;
					orig.y = p.y - 0.308;
					orig.z = p.z;
				}
			}
		}
	}

	/**
	 * Gets the middle of the object.
	 */
	public void getObjectsMiddle(DPoint3 orig) {
		orig.z = orig.y = orig.x = 0.0;
		int atomCount = getAtomCount();
		for (int i = 0; i < atomCount; i++) {
			MolAtom matom = getAtom(i);     	
			orig.x += matom.getX();
			orig.y += matom.getY();
		}
		if (atomCount != 0) {
			// Averages only x and y, so z stays 0. For example, atoms at (0,0) and (2,4) give
			// (1,2). With no atoms the point stays at the origin.
			orig.x /= atomCount;
			orig.y /= atomCount;
		}
	}

	/**
	 * Returns true if the displayed data in 3D is detached from the 3D
	 * coordinates of the data field group.
	 */
	public boolean isDataDetached() {
		return detached;
	}

	/**
	 * Sets the detachment mode of the data field group.
	 */
	public void setDataDetached(boolean detached) {
		this.detached = detached;
	}

	/**
	 * Returns true if units should be displayed by the data field group.
	 */
	public boolean isUnitDisplayed() {
		return this.displayUnits;
	}

    /**
	 * Sets the display units mode of the data field group.
	 */
	public void setUnitDisplayed(boolean displayUnits) {
		this.displayUnits = displayUnits;
	}

	/**
	 * Returns true if the data field group has absolute
	 * placement coordinates.
	 */
	public boolean isAbsolutePlacement() {
		return this.absPlacement;
	}

    /**
	 * Sets the absolute placement status of the data field group.
	 */
	public void setAbsolutePlacement(boolean absPlacement) {
		this.absPlacement = absPlacement;
	}

	/**
	 * Obtains the displayed character number in an onscreen form.
	 */
	public int getDisplayedChars() {
		return this.lineLen;
	}

	/**
	 * Sets the displayed character number in an onscreen form.
	 */
	public void setDisplayedChars(int lineLen) {
		this.lineLen = lineLen;
	}

	/**
	 * Obtains the number of displayed lines in an onscreen form.
	 */
	public int getDisplayedLines() {
		return this.numLines;
	}

    /**
	 * Sets the number of displayed lines in an onscreen form.
	 */
	public void setDisplayedLines(int numLines) {
		this.numLines = numLines;
	}

	/**
	 * Obtains the character displayed in onscreen form at the left of the
	 * dataname.
	 */
	public char getTag() {
		return this.tag;
	}

	/**
	 * Sets the character displayed in onscreen form at the left of the
	 * dataname.
	 */
	public void setTag(char tag) {
		this.tag = tag;
	}

	/**
	 * Obtains the Mol file data field section position of the data
	 * field group.
	 */
	public int getPos() {
		return this.pos;
	}

    /**
	 * Sets the Mol file data field section position of the data
	 * field group.
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}

	/**
	 * Gets the data of the datafield group.
	 */
	public String getData() {
		return glueData(lines);
	}

   /**
	* Creates one large string from the data lines by
	* adding line feeds between lines.
	*/
	private String glueData(Vector<String> lines) {
		// Lines are joined with '\n' and no trailing newline, so ["a","b"] gives "a\nb".
		switch (lines.size()) {
			case 0:
				return "";
			case 1:
				return lines.elementAt(0);
			default:
				StringBuilder sb = new StringBuilder(lines.size() * 50);
				for (int i = 0; i < lines.size(); i++) {
					sb.append(lines.elementAt(i)).append('\n');
				}
				sb.setLength(sb.length() - 1);
				return sb.toString();
		}
	}

	/**
	 * Sets the data of the datafield group.
	 * @param data a string with the datalines separated with linefeeds.
	 */
	public void setData(String data) {
		parseLines(data);
	}

	/**
	 * Data must not be null. Splitting on '\n' always adds the text after the last break, so
	 * "a\nb" gives two lines, "a\n" gives "a" and "", and "" gives one empty line.
	 */
	private void parseLines(String data) {
		if (lines == null) {
			lines = new Vector<String>();
		}
		lines.removeAllElements();
		int pos = 0;
		int lfpos = data.indexOf((int)'\n', pos);
		while (lfpos != -1) {
			lines.addElement(data.substring(pos, lfpos));
			pos = lfpos + 1;
			lfpos = data.indexOf((int)'\n', pos);
		}
		/* add last line */
		int tvsize = data.length();
		lines.addElement(data.substring(pos, tvsize));
	}

	/**
	 * Obtains the number of data lines of the data field group.
	 */
	public int getDataLineCount() {
		return lines.size();
	}

	/**
	 * Obtains such a line.
	 */
	public String getDataLine(int index) {
		return lines.elementAt(index);
	}

	/**
	 * Sets such a line.
	 */
	public void setDataLine(int index, String s) {
		lines.setElementAt(s, index);
	}

	/**
	 * Appends a line.
	 */
	public void addDataLine(String line) {
		lines.addElement(line);
	}

	/**
	 * Obtains the datafield group dataline represented onscreen.
	 * @param lindex the index of the dataline starting at 0.
	 */
	public String getLineOnScreen(int lindex) {
		if (sb == null) {
			sb = new StringBuffer(300);
		}
		int numLines = getDataLineCount();
		int maxLines = getDisplayedLines();
		boolean hiddenLines = false;
		sb.setLength(0);
		if (getDataLineCount() <= lindex) {
			return sb.toString();
		}
		sb.append(getDataLine(lindex));
		if (maxLines != 0) {
			if (numLines > maxLines) {
				numLines = maxLines;
				hiddenLines = true;
			}
		}
		boolean hiddenChars = false;
		if (getDisplayedChars() != 0) {
			if (sb.length() > getDisplayedChars()) {
				sb.setLength(Math.max(0, getDisplayedChars()));
				sb.append("...");
				hiddenChars = true;
			}
		}
		if (lindex == 0) {
			char tag = getTag();
			String queryOp = getQueryOp();
			String units = getUnits();
			if (tag != ' ') {
				sb.insert(0, '=');
				sb.insert(0, tag);
			}
			if (queryOp != null) {
				sb.insert(0, ' ');
				sb.insert(0, queryOp);
			}
			if (isUnitDisplayed() && units != null) {
				sb.append(' ');
				sb.append(units);
			}
		}
		// The local numLines here is the clamped count of lines shown. The last shown line gets
		// "..." when further lines are hidden, but not if it was already cut.
		if (lindex == numLines - 1) {
			if (hiddenLines && !hiddenChars) {
				sb.append("...");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns false if the data field group should be visible onscreen but
	 * with no brackets drawn.
	 */
	public boolean hasBrackets() {
        // HIDDEN is stored as the displayed-line count to mark a group drawn without brackets.
        return numLines != HIDDEN;
	}
	
	/**
	 * No lines show "n/a", and several lines show only the first plus "...". Field "pKa" with data
	 * "4.2" gives "pKa = 4.2", or "pKa > 4.2" when the query operator is ">".
	 */
	public String getSubscript() {
		String s;
		switch (lines.size()) {
			case 0:
				s = "n/a";
			break;
			case 1:
				s = lines.elementAt(0);
			break;
			default:
				s = lines.elementAt(0) + "...";
			break;
		}
        if (queryOp != null) {
            return fieldName + " " + queryOp + " " + s;
        } else {
            return fieldName + " = " + s;
        }
	}

    /**
	 * Transforms the placement coordinates of the data sgroup.
	 */
	protected void transformByParent(CTransform3D t, boolean a) {
		// Only the 2D placement is transformed: z is fed in as 0 and dropped afterwards.
		DPoint3 p = new DPoint3();
		p.x = getX();
		p.y = getY();
		p.z = 0.0;
		t.transform(p);
		setX(p.x);
		setY(p.y);		
	}

    private void writeObject(ObjectOutputStream out)
	throws IOException {
		out.writeByte(1); // version
		out.writeBoolean(absPlacement);
		// The fields are transient and written by hand. Data goes out as one joined string and is
		// split again on reading, so an empty line list comes back as one empty line.
		out.writeObject(getData());
		out.writeBoolean(detached);
		out.writeInt(lineLen);
		out.writeInt(numLines);
		out.writeObject(fieldName);
		out.writeInt(fieldType);
		out.writeInt(pos);
		out.writeObject(queryCode);
        out.writeObject(queryOp);
		out.writeChar(tag);
        out.writeBoolean(displayUnits);
        out.writeObject(units);
		out.writeDouble(x);
		out.writeDouble(y);
        out.writeObject(context);
	}

	private void readObject(ObjectInputStream in)
	throws ClassNotFoundException, IOException {
		byte serializationVersion = in.readByte();
		if (serializationVersion > 1) {
			throw new IOException("Cannot deserialize data Sgroup"
				+ " with future version (" + serializationVersion + ")");
		}
		boolean ab = in.readBoolean();
		setAbsolutePlacement(ab);
		String data = (String)in.readObject();
		setData(data);
		boolean dt = in.readBoolean();
		setDataDetached(dt);
		int lineLen = in.readInt();
		setDisplayedChars(lineLen);
		int nl = in.readInt();
		setDisplayedLines(nl);
		String fieldName = (String)in.readObject();
		setFieldName(fieldName);
		int fieldType = in.readInt();
		setFieldType(fieldType);
		int pos = in.readInt();
		setPos(pos);
		String queryCode = (String)in.readObject();
		setQueryCode(queryCode);
        String query = (String)in.readObject();
        setQueryOp(query);
		char tag = in.readChar();
		setTag(tag);
        boolean bu = in.readBoolean();
        setUnitDisplayed(bu);
        String units = (String)in.readObject();
        setUnits(units);
		double x = in.readDouble();
		setX(x);		
		double y = in.readDouble();
		setY(y);
        // Only version 1 streams carry the context. An older stream leaves it null.
        if (serializationVersion >= 1) {
            String stx = (String)in.readObject();
            this.context = stx;
        }
	}
}
