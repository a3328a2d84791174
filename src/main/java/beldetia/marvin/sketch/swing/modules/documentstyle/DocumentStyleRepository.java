package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The document styles of the user: the files <i>name</i>.properties in the "documentstyles"
 * folder of the settings directory, each holding the settings of one style.
 */
public class DocumentStyleRepository {

    private static final String STYLE_DIRECTORY = "documentstyles";
    private static final String EXTENSION = ".properties";

    private final File directory;

    public DocumentStyleRepository() {
        directory = DotfileUtil.getDotFile(STYLE_DIRECTORY);
    }

    /**
     * Returns the names of the styles, sorted.
     */
    public List<String> getAvailableStyleNames() {
        List<String> names = new ArrayList<String>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                String fileName = f.getName();
                if (f.isFile() && fileName.endsWith(EXTENSION)) {
                    names.add(fileName.substring(0, fileName.length() - EXTENSION.length()));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Reads a style.
     *
     * @param name the name of the style
     * @return the style, or null if it cannot be read
     */
    public DocumentStyle getDocumentStyle(String name) {
        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(new File(directory, name + EXTENSION));
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return new DocumentStyle(name, props);
    }
}
