/*
 * Derives lower-case file extensions, defaulting to "mrv" when a name has none, and builds
 * numbered file names that keep that extension.
 */
package beldetia.common.swing.io.util;

import beldetia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    public static String getExtension(File file) {
		if (null == file) {
			return "mrv";
		}
		return getExtension(file.getName());
	}

	public static List<File> getFileList(String name, int count) {
		List<File>files = new ArrayList<File>();
		for (int i=1;i<=count;i++) {
			// For "out.SDF" and count 2 this gives out_1.sdf and out_2.sdf; for "data" it gives
			// data_1.mrv and data_2.mrv.
			files.add(new File(getFileNameWithoutExtension(name) + "_" + i + "." + FileUtil.getExtension(name)));
		}
		return files; 
	}

    public static String getFileNameWithoutExtension(String name) {
        String ext = FileUtil.getExtension(name);
        if (StringUtil.toLowerCase(name).endsWith("." + ext)) {
            return name.substring(0, name.length() - ext.length() - 1);
        } else {
            return name;
        }
    }

	public static String getExtension(String path) {
        String pathLowerCase = StringUtil.toLowerCase(path);
        int lastIndex = pathLowerCase.lastIndexOf('.');
        // A dot at index 0 or at the end gives no extension, so ".profile" and "a." both yield
        // "mrv".
        if (lastIndex > 0 && lastIndex < path.length()-1) {
            return pathLowerCase.substring(lastIndex + 1);
        } else {
            return "mrv";
        }
    }
}
