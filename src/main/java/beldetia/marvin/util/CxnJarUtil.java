package beldetia.marvin.util;

/**
 * Utitility functions to obtain path information for the packaged classes
 *
 */
public class CxnJarUtil {
    //  all methods are static, no public constructor is needed
    private CxnJarUtil() {
    }


    /**
     * If the class indicated by the argument is packaged into a Java jar,
     * then the return value is the file path and name of the jar. Otherwise
     * it is null string.
     * @param classDotName qualified name of the class
     * @return the name of the jar
     */
    public static String getJarPath(final String classDotName) {
        final String classString = getClassResourceString(classDotName);
        // getResource returns null for a class that is not on the class path, and then toString
        // throws NullPointerException.
        final String path = CxnJarUtil.class.getResource(classString).toString();
        if (path.startsWith("jar:file:/") && path.contains(".jar!")) {
            // The prefix is dropped, keeping the leading slash unless a drive letter follows:
            // "jar:file:/lib/m.jar!/p/C.class" gives "/lib/m.jar". URL-escaped characters are not decoded.
            final int start = path.matches("jar:file:/[A-Za-z]:.*")
                    ? "jar:file:/".length() : "jar:file:".length();
            final String jar = path.substring(start, path.indexOf("!"));
            return jar;
        }

        return null;
    }

    /**
     * Find the name of the resource (file: <code>/path/classFileName.class</code>),
     * where the class can be found on the class path.
     * @param classDotName name of the class
     * @return the path of the class
     */
    private static String getClassResourceString(final String classDotName) {
        // "p.q.C" becomes "/p/q/C.class". The leading slash makes the lookup absolute rather than
        // relative to this class's package.
        final String[] split = classDotName.split("\\.");
        final StringBuilder sb = new StringBuilder();
        for (String chunk : split) {
            sb.append("/");
            sb.append(chunk);
        }
        sb.append(".class");
        return sb.toString();
    }
}
