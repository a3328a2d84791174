package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.swing.ImageFileFilter;

import java.awt.Container;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The save dialog of the image saving tool. It offers the image formats that the JDK's image
 * writers can write.
 */
public class SaveImageFileChooser {

    private final Container parent;
    private final String format;
    private final String fileName;

    /**
     * @param parent the component the dialog belongs to
     * @param format the format selected first
     * @param fileName the file name proposed, or null
     */
    public SaveImageFileChooser(Container parent, String format, String fileName) {
        this.parent = parent;
        this.format = format;
        this.fileName = fileName;
    }

    /**
     * Returns the formats that cannot be written.
     */
    static Set<String> getUnwritableFormats() {
        Set<String> none = new HashSet<String>();
        Set<String> exclude = new HashSet<String>();
        for (ImageFileFilter f : ImageFileFilter.createAll(ImageFileFilter.T_BITMAP, none)) {
            if (!ImageIO.getImageWritersBySuffix(f.getExtension()).hasNext()) {
                exclude.add(f.getFormat());
            }
        }
        return exclude;
    }

    /**
     * Shows the dialog.
     *
     * @return the path and the format chosen, or null if the dialog was cancelled
     */
    public String[] show() {
        Set<String> exclude = getUnwritableFormats();
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        for (ImageFileFilter f : ImageFileFilter.createAll(ImageFileFilter.T_BITMAP, exclude)) {
            chooser.addChoosableFileFilter(f);
            if (f.getFormat().equals(format)) {
                chooser.setFileFilter(f);
            }
        }
        if (fileName != null) {
            chooser.setSelectedFile(new File(fileName));
        }
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        return resolve(chooser.getSelectedFile(), chooser.getFileFilter(), exclude);
    }

    /**
     * Takes the format from the extension of the file if it names a format that can be written,
     * else from the filter, whose extension is then added to the name.
     */
    static String[] resolve(File file, FileFilter filter, Set<String> exclude) {
        String path = file.getPath();
        String fmt = ImageFileFilter.formatFromExtension(MFileFormatUtil.getFileExtensionLC(file), 0, exclude);
        if (fmt == null) {
            ImageFileFilter f = (ImageFileFilter) filter;
            fmt = f.getFormat();
            path = path + "." + f.getExtension();
        }
        return new String[] {path, fmt};
    }
}
