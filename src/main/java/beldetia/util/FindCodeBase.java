package beldetia.util;

import beldetia.common.util.BasicEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

public class FindCodeBase {

    /**
     * When set, this property takes precedence over locating the code base from where the class
     * was loaded.
     */
    private static final String CODEBASEDIR_SYSTEM_PROPERTY_NAME = "cxn.codebasedir";

    private static String classfile = "/beldetia/util/FindCodeBase.class";

    private static String getEncodedAbsolutPath(String fname) {
        URL url = FindCodeBase.class.getResource(fname);
        if (url == null) return null;
        String abspath = url.getPath();
        // Under Java Web Start, a jar resource whose path does not end with fname is replaced by
        // the JWS code base plus "lib/".
        if (BasicEnvironment.JAVAWEBSTART && url.getProtocol().equals("jar") && !abspath.endsWith(fname)) {
         // covering a hacky solution: this logic should be in BasicEnvironment.getResource
         abspath =getJwsCodeBase()+"lib/";}
        return abspath;
    }

    /**
     * @deprecated Use {@link BasicEnvironment#getResource(Class, String)} 
     * @param fname String
     * @return URL
     */
    @Deprecated
    public static URL getResource(Class<?> cls, String fname) {
    	return BasicEnvironment.getResource(cls, fname);
    }
    
    /**
     * Method getCodeBaseDir.
     * @return String
     */
    public static String getCodeBaseDir() {
	return getCodeBaseDir(classfile);
    }

    
    /**
     * Method getCodeBaseDir.
     * @param fname String file name
     * @return String
     */
    public static String getCodeBaseDir(String fname) {
       try {
           // getProperty () could be denied in applet
           String cbd = System.getProperty(CODEBASEDIR_SYSTEM_PROPERTY_NAME);
           if (cbd != null) {
               // Remote URLs are returned as is, without checking that they are reachable.
               if (cbd.startsWith("http:") || cbd.startsWith("https:")) {
                   // we do not validate (i.e. get a URLConnection)
                   return cbd;
               }
               File f = new File(cbd);
               try {
                   // A local path is used only if it exists. Otherwise an error is printed and
                   // discovery from the class location runs instead.
                   if (f.exists()) {
                       return cbd;
                   }
                   System.err.println("INVALID PATH: The value cxn.codebasedir system property has to be a remote "
                           + "URL or a canonical path of a directory on the local filesytem:"+cbd);
               } catch (SecurityException e) {
                   System.err.println("FindCodeBase cannot check whether the following path exists:"+cbd);
               }
           }
       } catch (SecurityException e) {
               e.printStackTrace();
       }
        
        String abspath = getEncodedAbsolutPath(fname);
        if (abspath == null) {
        	System.err.println("The code base can not be determined.");
            return null;
        	}
        // lastIndexOf strips the resource path from the end. If fname is not found, the path is
        // returned unchanged.
        int idx = abspath.lastIndexOf(fname);
        String codeBaseName = null;

        if (idx == -1) {
            return (abspath);
        } else {
            codeBaseName = abspath.substring(0, idx);
            // For "file:/x/lib/a.jar!/beldetia/util/FindCodeBase.class", cutting fname leaves
            // "file:/x/lib/a.jar!", and removing "file:" leaves "/x/lib/a.jar!".
            if (codeBaseName.startsWith("file:")) {
                codeBaseName = codeBaseName.substring("file:".length());
            }

            if (codeBaseName.endsWith("!")) {
                // jar URL: use the directory containing the jar
                String jarurl = codeBaseName.substring(0, codeBaseName.length()-1);
                // Continuing the example, "/x/lib/a.jar" becomes "/x/lib/", keeping the trailing
                // slash.
                jarurl =  jarurl.substring(0, jarurl.lastIndexOf("/")+1);
                codeBaseName = jarurl;
            }

            if (codeBaseName.startsWith("http://") || codeBaseName.startsWith("https://")) {
                return (codeBaseName);
            }

            // Decodes URL escapes such as "%20" so the result is a usable file path.
            codeBaseName = URLDecoder.decode(codeBaseName.replace("+", "%2B"));
            File fileName = new File(codeBaseName);
            try {
                // The canonical form has no trailing separator. Failure is reported and returns
                // null, not an exception.
                return (fileName.getCanonicalPath());
            } catch (IOException e) {
            	System.err.println("Incorrect code base syntax:"+codeBaseName);
                return null;
            }
        }
    }

    /**
     * Checks whether the given URL represents a resource located remotely.
     */
    public static boolean isURL(String path) {
        return (null != path && (path.startsWith("http:") ||
            path.startsWith("https:")));
    }

    /**
     * If JWS is used, this method returns the code base URL received from the JWS container.
     *
     * @return null, if JWS is not enabled; the code base URL otherwise
     */
    public static String getJwsCodeBase() {
        if (!BasicEnvironment.JAVAWEBSTART) return null;

        // retrieve JWS code base URL
        try {
            // Reflection keeps javax.jnlp optional. Any failure, including its absence, yields
            // null.
            Class servicemanager = Class.forName ("javax.jnlp.ServiceManager");
            Method lookup = servicemanager.getMethod ("lookup", new Class[] {String.class});
            Object basicservice = lookup.invoke (null, new Object[] {"javax.jnlp.BasicService"});
            Method geturl = basicservice.getClass().getMethod ("getCodeBase", (Class[]) null);
            Object url = geturl.invoke (basicservice, (Object[]) null);
            return url.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getJarName(String className) {
    	// className must use "/" separators: "beldetia/util/IO" gives "/beldetia/util/IO.class".
    	final String fname = "/" + className + ".class";
    	final String abspath = getEncodedAbsolutPath(fname); 
    	final String endOfURIIndicator = "!" + fname;
    	// Only classes loaded from a jar match. For ".../lib/a.jar!/beldetia/util/IO.class" the
    	// result is "a.jar".
    	if (abspath != null && abspath.endsWith(endOfURIIndicator)) {
    		String jar = abspath.substring(0, abspath.length()-endOfURIIndicator.length());
    		return new File(jar).getName();
    	}
    	return null;
    }
    
}
