package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter of a molecule file format, which accepts directories and the files with an
 * extension of the format. The special filter "ALL_STRUCTURE_FILES" accepts the files of every
 * importable format; any other name that is not a format gives a filter without extensions
 * (a base for filters that decide by themselves, such as "fake").
 */
public class MolFileFilter extends FileFilter {

    private static final String ALL_STRUCTURE_FILES = "ALL_STRUCTURE_FILES";

    private final String format;
    private final String[] extensions;
    private final String description;

    /**
     * Creates the filter of a format name, or of "ALL_STRUCTURE_FILES".
     */
    public MolFileFilter(String format) {
        this(format, ALL_STRUCTURE_FILES.equals(format) ? null : MFileFormatUtil.getFormat(format));
    }

    /**
     * Creates the filter of a format.
     */
    public MolFileFilter(MFileFormat format) {
        this(format.getName(), format);
    }

    private MolFileFilter(String name, MFileFormat fmt) {
        if (fmt != null) {
            format = fmt.getName();
            extensions = fmt.getExtensions();
            description = describe(fmt.getDescription(), extensions);
        } else if (ALL_STRUCTURE_FILES.equals(name)) {
            Set<String> all = new LinkedHashSet<String>();
            for (MFileFormat f : MFileFormatUtil.findFormats(null, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT)) {
                for (String ext : f.getExtensions()) {
                    all.add(ext);
                }
            }
            format = name;
            extensions = all.toArray(new String[all.size()]);
            description = "All structure files";
        } else {
            format = name;
            extensions = new String[0];
            description = name;
        }
    }

    private static String describe(String text, String[] extensions) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i > 0 ? " *." : "*.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }

    /**
     * Accepts directories and files whose extension, in any case, is one of the format's.
     */
    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Returns the format name ("ALL_STRUCTURE_FILES" for the filter of all formats).
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the first extension of the format, or the format name if it has none.
     */
    public String getExtension() {
        return (extensions.length > 0) ? extensions[0] : format;
    }
}
