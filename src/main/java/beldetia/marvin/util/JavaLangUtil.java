package beldetia.marvin.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.HashMap;

public class JavaLangUtil {


    static Class runtimeExceptionClass; 
    static Class illegalArgumentExceptionClass;
    static Class stringClass;
    static Class throwableClass;

    /**
     * This method transplants the <i>chained exception handling</i> type functionality from
     * Java 1.4 to RunTimeException classes in Java 1.3
     * @param cause Throwable object
     */
    public static RuntimeException newRuntimeException(final Throwable cause) {
        // The new exception takes cause's message and, when possible, cause itself; cause must not
        // be null.
        return (RuntimeException)instantiateThrowable( runtimeExceptionClass==null?(runtimeExceptionClass = classForName("java.lang.RuntimeException")):runtimeExceptionClass, cause);
    }
    
    /**
     * This method transplants the <i>chained exception handling</i> type functionality from
     * Java 1.4 to IllegalArgumentException classes in Java 1.3
     * @param cause Throwable object
     */
    public static IllegalArgumentException newIllegalArgumentException(final Throwable cause) {
        return (IllegalArgumentException)instantiateThrowable( illegalArgumentExceptionClass==null?(illegalArgumentExceptionClass = classForName("java.lang.IllegalArgumentException")):illegalArgumentExceptionClass, cause);
    }

    /**
     * This method transplants the <i>chained exception handling</i> type functionality from
     * Java 1.4 to IOException classes in Java 1.3
     * @param cause Throwable object
     */
    public static IOException newIOException(final String message, final Throwable cause) {
        // If initCause is unavailable the IOException is returned without a cause.
        final IOException ioe = new IOException(message);
        setCauseIfPossible(ioe, cause);
        return ioe;
    }

    /**
     * This private method transplants the <i>chained exception handling</i> type functionality from Java 1.4 to Java 1.3
     * @param exceptionType Exception Class
     * @param cause Throwable object
     */
    private static Throwable instantiateThrowable(final Class exceptionType, final Throwable cause) {
	Constructor constructor = null;
	Class[] paramTypes = new Class[] { stringClass==null?(stringClass = classForName("java.lang.String")):stringClass, throwableClass==null?(throwableClass = classForName("java.lang.Throwable")):throwableClass };
	try {
		// The message-and-cause constructor is preferred. If it is missing, a message-only
		// constructor is used and the cause is dropped.
		constructor = exceptionType.getConstructor( paramTypes );
	} catch ( final NoSuchMethodException e ) {
		try { constructor = exceptionType.getConstructor( stringClass==null?(stringClass = classForName("java.lang.String")):stringClass );
			try {
				return (Throwable)constructor.newInstance( new Object[] { cause.getMessage() } ); 
			} catch ( final Exception e2 ) { }
		} catch ( final NoSuchMethodException e3 ) { }
		// With no usable constructor the whole JVM terminates with status 1; no exception reaches
		// the caller.
		cause.printStackTrace();
        System.exit( 1 );
	}
	try {
		// cause.getMessage() may be null, giving an exception with a null message.
		return (Throwable)constructor.newInstance( new Object[] { cause.getMessage(), cause } );
	}
	catch ( final Exception e1 ) { 
		cause.printStackTrace();
        System.exit( 1 );
	}
	// Reached only if System.exit returns.
	return null;	
    }

    public static void setCauseIfPossible(final Throwable exception, final Throwable cause) {
	Class[] paramTypes = new Class[] { throwableClass==null?(throwableClass = classForName("java.lang.Throwable")):throwableClass };
	try {
		// Any failure is swallowed, including initCause rejecting a cause that is already set, so
		// exception may stay without a cause.
		final Method initCauseMethod = exception.getClass().getMethod( "initCause", paramTypes );
	 	initCauseMethod.invoke( exception, new Object[] { cause } );
	} catch ( final Throwable t ) { } // do nothing if initCause is not available
    }

    /**
     * This method transplants the <i>BitSet.nextSetBit</i> functionality from Java 1.4 to Java 1.3
     * @param bitSet BitSet object
     * @param fromIndex int index
     */
    public static int nextSetBit(final BitSet bitSet, final int fromIndex) {
        // The bound is the BitSet's capacity, size(). A fromIndex at or beyond it returns -1, and
        // a negative fromIndex makes get throw.
        for(int i=fromIndex, bound = bitSet.size(); i<bound; i++) {
            if(bitSet.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This method returns a HashMap if we are running Java 1.2 or 1.3,
     * otherwise a LinkedHashMap
     */
    public static HashMap newLinkedHashMap() {
        // Only 1.2 and 1.3 get a plain HashMap with unordered iteration. Every other version, 1.0
        // and 1.1 included, tries LinkedHashMap for insertion order.
        final String JVer = System.getProperty ("java.version");
	    if(JVer.startsWith("1.2") || JVer.startsWith("1.3")) {
            return new HashMap();
        } else {
            try {
                return (HashMap)Class.forName("java.util.LinkedHashMap").newInstance();
            } catch( final ClassNotFoundException e ) {
                e.printStackTrace();
            } catch( final InstantiationException e ) {
                e.printStackTrace();
            } catch( final IllegalAccessException e ) {
                e.printStackTrace();
            }
            // Any failure to create LinkedHashMap terminates the JVM with status 1.
            System.exit( 1 );
            return null;
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
    
}
