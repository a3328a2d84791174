/*
 * Builds Java objects from XML by reflection: readObject takes the current object tag's id and
 * class, resolves the class (short names through a static table), then walks nested constructor
 * and call tags to create the instance and invoke methods on it. Arguments come from arg, array
 * and elem tags and are gathered as two parallel arrays, parameter classes and values, which
 * getConstructor and getMethod use for exact-signature lookup. Every step drives the inherited tag
 * cursor (readNextTag, getTagProperty, isTagSingle, isTagClosing), so tag properties must be read
 * before the cursor moves on. Values may be ints, doubles, strings, colors, MPoints or public
 * static fields named by qualified name.
 */
package beldetia.marvin.common;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * XML reader.
 */

public class MGUIXMLReader extends XmlImport {
	/**
	 * Maps a simple class name, the text after the last dot, to its full name, so XML can write
	 * class="MPoint" or class="ArrowSM$Regular"; filled once by the static block below.
	 */
	private static Hashtable shortNames;

	static {
		StringTokenizer st = new StringTokenizer("beldetia.struc.MPoint" +
									" beldetia.struc.graphics.MEFlow" +
									" beldetia.struc.graphics.MPolyline" +
									" beldetia.struc.graphics.MRectangle" +
									" beldetia.struc.graphics.MBracket" +
									" beldetia.struc.graphics.MTextBox" +
									" beldetia.marvin.sketch.modules.ArrowSM" +
									" beldetia.marvin.sketch.modules.ArrowSM$Regular" +
									" beldetia.marvin.sketch.modules.ArrowSM$TwoHeaded" +
									" beldetia.marvin.sketch.modules.EFlow1SM" +
									" beldetia.marvin.sketch.modules.EFlowSM" +
									" beldetia.marvin.sketch.modules.BracketSM" +
									" beldetia.marvin.sketch.modules.LineSM" +
									" beldetia.marvin.sketch.modules.PolylineSM" +
									" beldetia.marvin.sketch.modules.RectangleSM" +
									" beldetia.marvin.sketch.modules.TextBoxSM");
		Hashtable ht = new Hashtable();

		while (st.hasMoreTokens()) {
			String cn = st.nextToken();
			// For "beldetia.marvin.sketch.modules.ArrowSM$Regular" the last dot precedes
			// "ArrowSM$Regular", which becomes the key, so nested classes keep their '$' form.
			int i = cn.lastIndexOf('.');

			ht.put(cn.substring(i + 1), cn);
		}
		shortNames = ht;
	}

    /**
     * @param is a <code>java.io.InputStream</code> value
     * @exception java.io.IOException if an error occurs
     */
	public MGUIXMLReader(InputStream is) throws IOException {
		// The positioned stream tracks lines read, which getLineCount reports.
		initImport(new PositionedInputStream(is));
	}

    /**
     * Gets the line count attribute of the MGUIXMLReader object
     *
     * @return The lineCount value
     */
	public int getLineCount() {
		return inputStream.getLineCount();
	}

    /**
     *
     * @param tagName <CODE>String</CODE> tag name
     * @param superClass super class of objects to read
     * @param vs <CODE>Vector</CODE> to store objects
     * @param ht <CODE>Hashtable</CODE> for table mapping
     * @exception java.io.IOException error reading file or parsing file
     */
	public void readObject(String tagName, Class superClass, Vector vs, Hashtable ht) throws IOException {
		Object obj = null;
        // Both properties belong to the object tag itself and must be read now, before readNextTag
        // moves the cursor into the body.
        String id = getTagProperty("id");
        String className = getTagProperty("class");
		Class cls = loadClass(className);

		// The type is checked before anything is instantiated, so a class outside the expected
		// hierarchy is rejected without running its constructor.
		if (!superClass.isAssignableFrom(cls)) {
			throw new IOException(superClass + " is not assignable from " + cls);
		}
                // A self-closing object tag has no body and falls through to the no-argument
                // constructor below.
                if (!isTagSingle()) {
                    while (true) {
                            String cn = readNextTag(null);

                            // Loops until the closing tag of the same name (case-insensitive) or
                            // end of input; tags other than constructor and call are skipped.
                            if (cn == null
                                || (cn.equalsIgnoreCase(tagName)
                                    && isTagClosing()
                                    && !isTagSingle())) { // end of object tag
                                    break;
                            }

                            // A constructor tag must come before any call tag, because the first
                            // call without one already creates the object with the no-argument
                            // constructor, and a second construction throws.
                            if (cn.equalsIgnoreCase("constructor")) {
                                    if (obj != null) {
                                            throw new IOException(tagName + " " + id + " already constructed");
                                    }
                                    obj = createFromConstructor(cls);
                            } else if (cn.equalsIgnoreCase("call")) {
                                    if (obj == null) {
                                            try {
                                                    obj = cls.newInstance();
                                            } catch (java.lang.IllegalAccessException e) {
                                                    throw new IOException("" + cls + ": illegal constructor access");
                                            } catch (java.lang.InstantiationException e) {
                                                    throw new IOException(e.toString());
                                            }
                                    }
                                    invokeCall(cls, obj);
                            }
                    }
                }

                // Reached when the body held no constructor or call tag.
                if (obj == null) {
                    try {
                            obj = cls.newInstance();
                    } catch (java.lang.IllegalAccessException e) {
                            throw new IOException("illegal access of constructor for " + cls);
                    } catch (java.lang.InstantiationException e) {
                            throw new IOException(e.toString());
                    }
		}

		if (vs != null) {
			vs.addElement(obj);
		}

		if (ht != null) {
			// Hashtable does not accept null keys, so when ht is supplied the tag needs an id
			// property.
			ht.put(id, obj);
		}
	}

    /**
     *
     * @param cls <CODE>Class</CODE>
     * @param obj <CODE>Object</CODE>
     * @exception java.io.IOException <CODE>IOException</CODE>
     */
	private void invokeCall(Class cls, Object obj) throws IOException {
        // The method name is read before readArguments advances the cursor past this tag.
        String methodName = getTagProperty("name");
        Object[] args = readArguments("call");

		try {
			Class[] cs = (Class[])args[0];
			Object[] os = (Object[])args[1];
            // getMethod matches only public methods whose parameter types equal the arg classes
            // exactly, so an arg declared "int" matches an int parameter but not an Integer or
            // long one; invoke unboxes the Integer value.
            Method m = cls.getMethod(methodName, cs);

			m.invoke(obj, os);
		} catch (NoSuchMethodException e) {
			throw new IOException(cls.toString() + "." + methodName +
								  ": method not found");
		} catch (java.lang.IllegalAccessException e) {
			throw new IOException(cls.toString() + "." + methodName +
								  ": illegal method access");
		} catch (InvocationTargetException e) {
			// An exception thrown inside the invoked method arrives wrapped and is reported
			// through its string form.
			throw new IOException(e.toString());
		}
	}

    /**
     *
     * @param cls <CODE>Class</CODE>
     * @return <CODE>Object</CODE>
     * @exception java.io.IOException <CODE>IOException</CODE>
     */
	private Object createFromConstructor(Class cls) throws IOException {
		Object[] args = readArguments("constructor");

		try {
			Class[] cs = (Class[])args[0];
			Object[] os = (Object[])args[1];
			// Only public constructors with exactly these parameter classes are found.
			Constructor constr = cls.getConstructor(cs);

			return constr.newInstance(os);
		} catch (NoSuchMethodException e) {
			throw new IOException("constructor not found for " + cls);
		} catch (java.lang.IllegalAccessException e) {
			throw new IOException("illegal access of constructor for " + cls);
		} catch (java.lang.InstantiationException e) {
			throw new IOException(e.toString());
		} catch (InvocationTargetException e) {
			throw new IOException(e.toString());
		}
	}

    /**
     * Reads the arguments until the closing end tag.
     *
     * @return <CODE>Object[]</CODE> arguments
     * @exception java.io.IOException <CODE>IOException</CODE>
     */
	private Object[] readArguments(String endTag) throws IOException {
        Vector classes = new Vector();
        Vector values = new Vector();

		if (isTagSingle()) { // no arguments
			return new Object[] {new Class[0], new Object[0]};
		}

		while (true) {			
			String cn = readNextTag(null);

			// Stops at the closing tag named endTag or at end of input; tags other than arg are
			// ignored.
			if (cn == null
				|| (cn.equalsIgnoreCase(endTag) && isTagClosing()
                && !isTagSingle())) { //end of arguments tag
				break;
			}
			if (cn.equalsIgnoreCase("arg")) { // arg tag
                Object[] obj = readArgument();
                classes.addElement(obj[0]);
                values.addElement(obj[1]);
			}
		}

		Class[] classesArray = new Class[classes.size()];
		Object[] valuesArray = new Object[values.size()];
        classes.copyInto(classesArray);
		values.copyInto(valuesArray);

		Object[] retval = new Object[2];
		retval[0] = classesArray;
		retval[1] = valuesArray;
		return retval;
	}

    /**
     * Reads one argument.
     *
     * @return <CODE>mixed[]</CODE> pair of the class and value
     * @exception java.io.IOException <CODE>IOException</CODE>
     */
    private Object[] readArgument() throws IOException {
		// Returns {parameter class, value}; all three properties are read first because a
		// non-single arg moves the cursor.
		Object valueObj = null;
		Class valueClass = null;
        String className = getTagProperty("class");
        String value = getTagProperty("value");
        String parse = getTagProperty("parse");
        if (isTagSingle()) {
        	// parse wins over class/value; when it does not start with "MPoint ", parseMPoint
        	// gives null and control drops to the exception after this block.
        	if (parse != null) {
				Object[] pair = parseMPoint(parse);
				if (pair != null) {
					return pair;
				}
        	} else if (className != null && value != null) {
				// Type names match exactly and case-sensitively; for class="int" value="7" the
				// pair is {int.class, Integer 7}, so primitive-parameter lookups succeed.
				if (className.equals("String")) {
					valueClass = 
							(classString == null ? (classString = forName("java.lang.String")) : classString);
					valueObj = value;
					return new Object[] {valueClass, valueObj};
				} else if (className.equals("int")) {
					valueClass = int.class;
					valueObj = parseInteger(value);
					return new Object[] {valueClass, valueObj};
				} else if (className.equals("double")) {
					valueClass = double.class;
					valueObj = parseDouble(value);
					return new Object[] {valueClass, valueObj};
				} else if (className.equals("Color")) {
					valueClass = 
								(classColor == null ? (classColor = forName("java.awt.Color")) : classColor);
					valueObj = parseColor(value);
					return new Object[] {valueClass, valueObj};
				} else {
					throw new IOException("value \"" + value + "\" cannot be parsed, " + className +
									  " is unknown");
				}
        	}
        	throw new IOException("arg cannot be parsed, type=" + className + 
				    ", value=" + value + ", parse=" + parse);
        } else {// not a singleton tag
			Object[] retval = null;

			while (true) {
				String cn = readNextTag(null);

				if (cn == null
					|| (cn.equalsIgnoreCase("arg") && isTagClosing()
						&& !isTagSingle())) {
					break;
				}
				if (cn.equalsIgnoreCase("array")) {
					if (retval != null) {
						throw new IOException("an array is already defined in arg");
					}
					retval = readArray();
				} else {
					throw new IOException(cn + " is not allowed in arg");
				}
			}
			if (retval == null) {
				throw new IOException("empty arg element");
			}
			return retval;
		}
    }

    /**
     *
     * @return Object[] <CODE>Object[]</CODE>
     * @exception java.io.IOException <CODE>IOException</CODE>
     */
    private Object[] readArray() throws IOException {
		Vector elems = new Vector();
        String className = getTagProperty("class");
		// The element class goes through loadClass, so it is either a short name from the table or
		// a dotted name passed to Class.forName.
		Class cls = loadClass(className);

		while (true) {
			String cn = readNextTag(null);

			if (cn == null
				|| (cn.equalsIgnoreCase("array") && isTagClosing()
						&& !isTagSingle())) {
				break;
			}
			if (cn.equalsIgnoreCase("elem")) { // elem tag
                elems.addElement(readElement(cls));
			} else {
				throw new IOException("unknown tag \"" + cn + "\" in array");
			}
		}

		// Array.set stores each element by reflection and rejects one whose type does not fit the
		// component class.
		Object array = Array.newInstance(cls, elems.size());
		for (int i = 0; i < elems.size(); i++) {
			Array.set(array, i, elems.elementAt(i));
		}
		
		// Return {the parameter class, the parameter array}
		return new Object[] {array.getClass(), array};
    }

    /**
     *
     *@param cls <CODE>Class</CODE> class of the array
     * @exception java.io.IOException <CODE>IOException</CODE>
     */
    private Object readElement(Class cls) throws IOException {
        String value = getTagProperty("value");
        String parse = getTagProperty("parse");
        if (isTagSingle()) {
			Object valueObj;
        	Class valClass;
        	if (parse != null) {
				Object[] pair = parseMPoint(parse);
				if (pair != null) {
					return pair[1];
				} else {
					throw new IOException("parse property cannot be parsed");
				}
        	} else if (value != null) {
				valClass = (classString == null ? 
						(classString = forName("java.lang.String")) : classString);
				if (valClass.equals(cls)) {
					valueObj = value;
					return valueObj;
				}

				valClass = (classInteger == null ? 
						(classInteger = forName("java.lang.Integer")) : classInteger);
				if (valClass.equals(cls) || int.class.equals(cls)) {
					return parseInteger(value);
				}

				valClass = (classDouble == null ? 
						(classDouble = forName("java.lang.Double")) : classDouble);
				if (valClass.equals(cls) || double.class.equals(cls)) {
					return parseDouble(value);
				}

				valClass = (classColor == null ? 
						(classColor = forName("java.awt.Color")) : classColor);
				if (valClass.equals(cls)) {
					return parseColor(value);
				}

				throw new IOException("value cannot be parsed, " + cls + " is unknown");
			} else {
				throw new IOException("neither parse nor value specified");
			}
        } else {
        	// A bodied elem is not supported: its tags are consumed up to the closing elem so the
        	// cursor stays aligned, then it always throws.
        	while (true) {
        		String cn = readNextTag(null);

        		if (cn == null
					|| (cn.equalsIgnoreCase("elem") && isTagClosing()
						&& !isTagSingle())) {
					break;
				}
			}
        	throw new IOException("elem cannot be parsed, value=" + value + 
                                                  ", parse=" + parse);
        }
    }

    /**
     * For "MPoint 3 4.5" the tokens after the prefix give x=3.0 and y=4.5 and the result is
     * {MPoint class, MPoint(3.0, 4.5)}; tokens past the second number are ignored, and text
     * without the prefix returns null so the caller decides.
     */
    private Object[] parseMPoint(String text) throws IOException {
		Object[] retval = new Object[2];
		if (text.startsWith("MPoint ")) {
			retval[0] = (classMPoint == null ? (classMPoint = forName("beldetia.struc.MPoint")) : classMPoint);
			StringTokenizer st = new StringTokenizer(text);
			st.nextToken();
			try {
				double x = Double.valueOf(st.nextToken()).doubleValue();			
				double y = Double.valueOf(st.nextToken()).doubleValue();
				retval[1] = new MPoint(x, y);
				return retval;
			} catch (NumberFormatException e) {
				throw new IOException("cannot parse " + text);
			}
		}
		return null;
    }
    
    /**
     * A numeric literal is tried first; otherwise the text names a public static field, e.g.
     * "java.lang.Integer.MAX_VALUE" resolves to class java.lang.Integer and field MAX_VALUE, read
     * with getInt(null).
     */
    private Integer parseInteger(String text) throws IOException {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			String[] ss = {text};
			Class cls = resolveClass(ss);
			String fname = ss[0];
			try {
				Field f = cls.getField(fname);
				return new Integer(f.getInt(null));
			} catch (java.lang.IllegalAccessException e2) {
				throw new IOException(text + ": illegal access");
			} catch (NoSuchFieldException e2) {
				throw new IOException(text + ": field does not exist");
			}
		}
    }
    
    /**
     * Same scheme as parseInteger; getDouble also widens int or float fields, so
     * "java.lang.Math.PI" yields that constant.
     */
    private Double parseDouble(String text) throws IOException {
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			String[] ss = {text};
			Class cls = resolveClass(ss);
			String fname = ss[0];
			try {
				Field f = cls.getField(fname);
				return new Double(f.getDouble(null));
			} catch (java.lang.IllegalAccessException e2) {
				throw new IOException(text + ": illegal access");
			} catch (NoSuchFieldException e2) {
				throw new IOException(text + ": field does not exist");
			}
		}
    }
    
    private Color parseColor(String text) throws IOException {
		try {
			// ColorParser reports bad text as IllegalArgumentException, which becomes an
			// IOException like the other parse failures.
			return ColorParser.parseColor(text);
		} catch (IllegalArgumentException e) {
			throw new IOException(text + ": color cannot be parsed");
		}
    }

	/**
	* @param ss an array of <CODE>String</CODE>s; fully qualified name is in ss[0]; 
	*		on return, ss[0] is the field name, the Class obj of the qualifier is returned.
	* @return <CODE>Class</CODE>
	* @exception IOException <CODE>IOException</CODE>
	**/

	private Class resolveClass(String[] ss) throws IOException {
		String fullname = ss[0];
		int i = fullname.lastIndexOf('.');
		// i > 0 demands a qualifier before the last dot; "abc" or ".x" throws, and a qualifier
		// without dots such as "MPoint" still resolves through shortNames in loadClass.
		if (i > 0) {
			Class cls = loadClass(fullname.substring(0, i));
			if (cls != null) {
				ss[0] = fullname.substring(i+1);
				return cls;
			}
		}
		throw new IOException("Class not found for " + fullname);
	}

    private Class loadClass(String className) throws IOException {
		String cs = className;
		// Dotted names go straight to Class.forName; undotted ones must appear in shortNames, or
		// cs stays null and the IOException below is thrown.
		if (cs.indexOf('.') < 0) {
			cs = (String)shortNames.get(className);
		}
		if (cs != null) {
			try {
				return Class.forName(cs);
			} catch (ClassNotFoundException e) {
			}
		}
        throw new IOException(className + ": class not found");        
    }

    /**
     * Lazily cached Class objects, each filled on first use by readArgument, readElement or
     * parseMPoint.
     */
    static Class classString, classColor, classInteger, classDouble, classMPoint;
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as cause,
     * since the names passed here are fixed in this class.
     */
    static Class forName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError ncde = new NoClassDefFoundError();
			ncde.initCause(e);
			throw ncde;
		}
    }
}
