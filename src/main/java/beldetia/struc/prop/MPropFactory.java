/*
 * Builds MProp values from a type name and text, from XSD type names, or from plain Java objects.
 * Built-in names map to fixed property classes. Any other name is resolved by reflection to an
 * MProp class whose constructor takes the text, plus an optional progress monitor for scalars or
 * row and column counts for arrays. Parse, lookup and construction errors come out as
 * MolFormatException. The XSD entry points first translate the type through a fixed table.
 */
package beldetia.struc.prop;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolFormatException;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MPropFactory {
	/**
	 * Maps XSD type names to the names createScalar and createArray accept. Names missing from it
	 * give null from getProperty.
	 */
	private static final Properties xsdTypeMap;

	static {
		Properties p = new Properties();
		p.put("string","string");
		p.put("boolean","boolean");
		p.put("int","integer");
		p.put("integer","integer");
		p.put("double","double");
		p.put("decimal","double"); // decimal is not a Java type
		xsdTypeMap = p;
	}
    /**
     * Creates a scalar property of the given type, such as an MStringProp,
     * MBooleanProp, MIntegerProp or MDoubleProp.
     */
    public static MProp createScalar(String type, String s)
            throws MolFormatException {
        // Passes a null monitor, which reaches the two-argument constructor of a reflectively
        // loaded class.
        return createScalar(type, s, null);
    }

    /**
     * Creates a scalar property of the given type, such as an MStringProp,
     * MBooleanProp, MIntegerProp or MDoubleProp.
     */
    public static MProp createScalar(String type, String s, MProgressMonitor mpm)
            throws MolFormatException {
        // A null type throws NullPointerException here, before any lookup.
        if (type.equals("string")) {
            return new MStringProp(s);
        }
        else if (type.equals("boolean")) {
            return new MBooleanProp(s);
        }
        else if (type.equals("integer")) {
            return new MIntegerProp(s);
        }
        else if (type.equals("double")) {
            return new MDoubleProp(s);
        }
        else if (type.equals("Molecule")) {
            return new MMoleculeProp(s);
        }
        else if (type.equals("MDocument")) {
            try {
                // The text is parsed as an MRV document and its property is returned. An
                // IOException is turned into a MolFormatException.
                return MDocument.parseMRV(s).getMProp();
            } catch (IOException e) {
                throw toFormatException(e);
            }
        }
        else if (type.equals("MHCoords3D")) {
            return new MHCoords3DProp(s);
        }
        else if (type.equals("object")) {
            try {
                return new MObjectProp(s);
            } catch (IOException e) {
                throw toFormatException(e);
            }
        }
        else {
            // A name without a dot is looked up in the beldetia.marvin.modules.mprop package, e.g.
            // "Foo" becomes beldetia.marvin.modules.mprop.Foo. A dotted name is used as a full
            // class name.
            String classname = type.indexOf('.') >=0 ? type :
                "beldetia.marvin.modules.mprop." + type;
            // A (String, MProgressMonitor) constructor is preferred, and (String) is the fallback.
            // hasprogress records which argument list to pass.
            Constructor cstr = null;
            boolean hasprogress = true;
            try {
                // A missing class, a class that is not an MProp or one without either constructor
                // all end in the same "Invalid property class" error.
                Class cl = loadPropertyClass(classname);
                try {
                    // The String and MProgressMonitor classes are loaded on first use and cached
                    // in static fields.
                    cstr = cl.getConstructor(new Class[] {stringClass != null?stringClass:(stringClass = MPropFactory.loadClass("java.lang.String")),progressMonitorClass != null?progressMonitorClass:(progressMonitorClass = MPropFactory.loadClass("beldetia.common.util.MProgressMonitor"))});
                }
                catch (NoSuchMethodException nsme) {
                    cstr = cl.getConstructor
                        (new Class[] {stringClass != null?stringClass:(stringClass = MPropFactory.loadClass("java.lang.String"))});
                    hasprogress = false;
                }
            }
            catch (Exception e) {
                throw new MolFormatException
                    ("Invalid property class "+classname, e);
            }

            try {
                return hasprogress ? (MProp)cstr.newInstance
                    (new Object[] {s,mpm}) : (MProp)cstr.newInstance
                    (new Object[] {s});
            }
            catch (InstantiationException ie) {
                throw new MolFormatException
                    ("Cannot create "+classname+": "+ie.getMessage(), ie);
            }
            catch (IllegalAccessException iae) {
                throw new MolFormatException
                    ("Cannot create "+classname+": "+iae.getMessage(), iae);
            }
            catch (InvocationTargetException ite) {
                // The constructor's own exception is unwrapped. A MolFormatException passes
                // through unchanged, and anything else is wrapped.
                Throwable iex = ite.getTargetException();
                if (iex instanceof MolFormatException) {
                    throw (MolFormatException)iex;
                }
                else {
                    throw new MolFormatException(iex);
                }
            }
        }
    }

    /**
     * Creates an MIntegerArrayProp, an MDoubleArrayProp or an array property
     * of the named class.
     */
    public static MProp createArray(String type, String s, int rows, int cols)
            throws MolFormatException {
        // Only "integer" and "double" are built in. Other names go through the same reflective
        // lookup as scalars.
        if (type.equals("integer")) {
            return new MIntegerArrayProp(s, rows, cols);
        }
        else if (type.equals("double")) {
            return new MDoubleArrayProp(s, rows, cols);
        }
        else {
            String classname = type.indexOf('.') >= 0 ? type :
                "beldetia.marvin.modules.mprop." + type;
            Constructor cstr = null;
            try {
                Class cl = loadPropertyClass(classname);
                // Requires a (String, int, int) constructor; Integer.TYPE is the primitive int
                // class.
                cstr = cl.getConstructor
                    (new Class[] {stringClass != null?stringClass:(stringClass = MPropFactory.loadClass("java.lang.String")), Integer.TYPE, Integer.TYPE});
            }
            catch (Exception e) {
                throw new MolFormatException("Invalid property class "+classname, e);
            }

            try {
                // Reflection unboxes the Integer arguments to match the int parameters.
                return (MProp)cstr.newInstance(new Object[] {s, new Integer
                    (rows),new Integer(cols)});
            }
            catch (InstantiationException ie) {
                throw new MolFormatException
                    ("Cannot create "+classname+": "+ie.getMessage(), ie);
            }
            catch (IllegalAccessException iae) {
                throw new MolFormatException
                    ("Cannot create "+classname+": "+iae.getMessage(), iae);
            }
            catch (InvocationTargetException ite) {
                Throwable iex = ite.getTargetException();
                if (iex instanceof MolFormatException) {
                    throw (MolFormatException)iex;
                }
                else {
                    throw new MolFormatException(iex);
                }
            }
        }
    }

    /**
     * An MProp is returned as it is, and known boxed values, Molecule and primitive arrays get
     * matching property classes. Anything else, null included, becomes an MObjectProp.
     */
    public static MProp getMProp(Object obj) {
        if (obj instanceof MProp) {
            return (MProp)obj;
        }
		if (obj instanceof String) {
			return new MStringProp((String)obj);
		} else if (obj instanceof Boolean) {
			return new MBooleanProp(((Boolean)obj).booleanValue());
		} else if (obj instanceof Integer) {
			return new MIntegerProp(((Integer)obj).intValue());
		} else if (obj instanceof Double) {
			return new MDoubleProp(((Double)obj).doubleValue());
		} else if (obj instanceof Molecule) {
			return new MMoleculeProp((Molecule)obj);
		} else if (obj instanceof int[]) {
			return new MIntegerArrayProp((int[])obj);
		} else if (obj instanceof double[]) {
			return new MDoubleArrayProp((double[])obj);
        } else if (obj instanceof Map) {
            // Probably MHCoords3D data
            Map map = (Map)obj;
            // Only the first key and the first value are checked. An Integer key with a DPoint3[]
            // value makes a coordinate property, while an empty map or other types fall through to
            // MObjectProp.
            Object k0 = null;
            Object v0 = null;
            Iterator iK0 = map.keySet().iterator();
            Iterator iV0 = map.values().iterator();
            if (iK0.hasNext()) {
                k0 = iK0.next();
            }
            if (iV0.hasNext()) {
                v0 = iV0.next();
            }
            if (k0 != null && v0 != null) {
                if (k0 instanceof Integer && v0 instanceof DPoint3[]) {
                    return new MHCoords3DProp(map, 0L);
                }
            }
		}
		return new MObjectProp(obj);
	}

	public static MProp createScalarXSD(String xsdType, String s)
	throws MolFormatException {
		// An unknown XSD scalar type gives a string property instead of an error.
		String type = xsdTypeMap.getProperty(xsdType);
		if (type!=null)
			return createScalar(type,s);
		return new MStringProp(s);
	}

	public static MProp createArrayXSD(String type, String s, int rows, int cols)
	throws MolFormatException {
		// Unlike the scalar case, an unknown XSD array type is an error.
		String t = xsdTypeMap.getProperty(type);
		if (t == null)
			throw new MolFormatException("Invalid array type "+type);
		return createArray(t,s,rows,cols);
	}

    /**
     * The instanceof check shows that MolFormatException is an IOException subtype, so one thrown
     * while parsing is passed on as it is.
     */
    private static MolFormatException toFormatException(IOException e) {
        return e instanceof MolFormatException ? (MolFormatException) e : new MolFormatException(e);
    }

    /**
     * Loads the class without initialising it, through this class's loader, and rejects non-MProp
     * classes before any constructor lookup.
     */
    private static Class loadPropertyClass(String classname)
            throws ClassNotFoundException {
        Class cl = Class.forName(classname, false,
                MPropFactory.class.getClassLoader());
        if (!MProp.class.isAssignableFrom(cl)) {
            throw new IllegalArgumentException
                (classname + " is not a property class");
        }
        return cl;
    }

    /**
     * A ClassNotFoundException is turned into an unchecked NoClassDefFoundError that keeps the
     * cause.
     */
    static Class stringClass; static Class progressMonitorClass; static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
