package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <code>ExternalFileLoader</code> is a simple class for loading files from outside(and inside) the
 * JAR archives. To improve efficiency <code>ExternalFileLoader</code> tries to resolve the absolute
 * location (like absolute path) of the requested file at the time of creating the
 * <code>ExternalFileLoader</code> instance. This way file locating needs to be done only once.
 * The class does not permanently hold the resource.
 */
public class ExternalFileLoader {

    private String filename = null;
    private String fileOutJar = null;

    /** Constructs an <code>ExternalFileLoader</code> for the filename. If the filename starts with
     *  a '/' character the character is stripped. If bad names are passed to the constructor, the
     *  constructor may return a not null <code>ExternalFileLoader</code> and the location
     *  is set to <code>null</code>. */
    public ExternalFileLoader(String filename) {
        // Only one leading slash is stripped: "//a" becomes "/a". A null filename throws
        // NullPointerException.
        if(filename.startsWith("/")) {
            this.filename = filename.substring(1);
        } else {
            this.filename = filename;
        }
        // Resolved once here; null means the file was not found. Later changes on disk do not
        // update it.
        fileOutJar = resolveLocation();
    }

    public String getFilename() {
        return filename;
    }

    public String getFileOutJar() {
        return fileOutJar;
    }

    /** The location for <code>filename</code> located outside the JAR archive is resolved during
     *  the creation of the class instance. If the resolving is unsuccessful then the location
     *  is set to <code>null</code> and this method returns <code>null</code>. */
    public InputStream openFileOutJar() {
        if(fileOutJar == null) { return null; }
        // fileOutJar holds either a URL string or a canonical file path, depending on the kind of
        // code base it was resolved from.
        if(FindCodeBase.isURL(fileOutJar)) {
            try {
                URL url = new URL(fileOutJar);
                return url.openStream();
            } catch(MalformedURLException e) {
                return null;
            } catch(IOException e) {
                return null;
            }
        } else {
            try {
                return new FileInputStream(fileOutJar);
            } catch(IOException e) {
                return null;
            }
        }
    }

    /** Constructs an intermediate variable codeBaseDir, containing the location of the codeBase of
     *  the application as returned by FindCodeBase.getCodeBaseDir.
     *
     *  In standalone mode this method should always return something meaningful if the JAR archive
     *  is used. In case the application is directly executed from classes, this method may return
     *  a not existing directory (if the JAR archive is not used).
     */
    private String resolveLocation() {
        String codeBaseDir = FindCodeBase.getCodeBaseDir();
        if(Environment.isMarvinInJar()) {
            try {
                // For a file code base, the code base directory is tried first and then its
                // parent. A URL code base is resolved without any existence check.
                if(!FindCodeBase.isURL(codeBaseDir)) {
                    File codeBaseFile = new File(codeBaseDir);
                    File f = new File(codeBaseFile, filename);
                    if(f.exists()) {
                        return f.getCanonicalPath();	//LOCATION OF "FILENAME" IF JAR ARCHIVE IS USED
                    }

                    // Try parent directory as well:
                    File parentFile = codeBaseFile.getParentFile();
                    f = new File(parentFile, filename);
                    if(f.exists()) {
                        return f.getCanonicalPath();	//LOCATION OF "FILENAME" IF JAR ARCHIVE IS USED
                    }

                    return null;	//ERROR
                } else {
                    URL url = new URL(codeBaseDir);
                    // Relative resolution replaces the last path segment when codeBaseDir has no
                    // trailing slash.
                    url = new URL(url, filename);
                    return url.toString();		//LOCATION OF "FILENAME" IF JAR ARCHIVE IS USED
                }
            } catch(MalformedURLException e) {
                return null;	//ERROR
            } catch(IOException e) {
                return null;	//ERROR
            }
        } else {
            // Outside a jar only the code base directory itself is searched, not its parent.
            try {
                File codeBaseFile = new File(codeBaseDir);
                if(!codeBaseFile.exists()) {
                    return null;	//ERROR -> THE JAR IS NOT USED AND A NONEXISTENT
                }			//DIRECTORY IS REPORTED AS CODEBASE
                File f = new File(codeBaseFile, filename);
                if(!f.exists()) {
                    return null;	//ERROR
                }
                return f.getCanonicalPath();	//LOCATION OF "FILENAME" IF JAR IS NOT USED
            } catch(IOException e) {
                return null;	//ERROR
            }
        }
    }

}
