package beldetia.marvin.swing;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * A simple FileFilter that performs file name check based on file extension.
 * 
 */
public class ImageFileFilter extends FileFilter
{
    //types
    public static final int T_BITMAP= 0x0001;
    public static final int T_VECTOR= 0x0002;
    public static final int T_ALL= (T_BITMAP | T_VECTOR);

    private static final String[] formatNames;
    private static final String[] formatDescriptions;
    private static final String[][] formatExtensions;

    private String [] extensions;
    private String description;
    private String format;

	/**
	 * Runs once when the class loads. The three arrays are parallel: index i holds the name,
	 * description and extensions of the same registered format, in registry order.
	 */
	static
	{
		MFileFormat [] fmt= MFileFormatUtil.findFormats(null,512L,528L);
		int len= fmt.length;
		formatNames= new String [len];
		formatDescriptions= new String [len];
		formatExtensions= new String[len][];
		for (int i=0;i<len;i++)
		{
			formatNames[i]= fmt[i].getName();
			formatDescriptions[i]= fmt[i].getDescription();
			formatExtensions[i]= fmt[i].getExtensions();
		}
	}

    /**
     * Creates a filter for the given format identified by <code>
     * format</code>. The format name has to match a format registered
     * in the MFileFormatUtil framework.
     *
     * @param format      a registered format name
     */
    public ImageFileFilter(String format)
    {
        this.format=format;
        extensions=null;
        description=null;
        // The first name that matches wins. If no name matches, description and extensions stay
        // null, and the StringBuffer constructor below then throws NullPointerException.
        for (int i=0;i<formatNames.length;i++)
        {
			if (format.equals(formatNames[i]))
			{
                description=formatDescriptions[i];
				extensions=formatExtensions[i];
				break;
			}
		}
        // append extensions to description
        StringBuffer sb= new StringBuffer(description);
        sb.append(" (");
        for (int i=0;i<extensions.length;i++)
        {
            sb.append("*.");
            sb.append(extensions[i]);
            if (i<extensions.length-1) sb.append(' ');
        }
        sb.append(')');
        description= sb.toString();
	}

    /**
     * Return true for directories, and
     * files whose name ends with one of the filter's extensions.
     *
     */
    public boolean accept(File f)
    {
		if (f!=null)
		{
			if (f.isDirectory()) return true;
			// The name is lowercased but the extensions are not, so a match depends on how the
			// extensions were registered. An extension of "*" accepts every file.
			String name= f.getName().toLowerCase();
			for (int i=0;i<extensions.length;i++)
			{
				String ext= extensions[i];
				if (name.endsWith("." + ext) || ext.equals("*")) return true;
			}
		}
		return false;
    }

    /**
     * Returns description of this filter.
     *
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Returns the name of the format managed by this filter.
     * 
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * Returns the file extension for this filter.
     * 
     */
    public String getExtension()
    {
        // The first registered extension is the one returned. An empty extension array throws
        // here.
        return extensions[0];
    }

    /**
     * Creates filters for every available format.
     * 
     */
    public static ImageFileFilter [] createAll(int types,Set exclude)
    {
        // The exclude set must not be null. Excluded names are skipped, and the result keeps
        // registry order.
        ArrayList al= new ArrayList();
        for (int i=0;i<formatNames.length;i++)
        {
            String name=formatNames[i];
            if (exclude.contains(name)) continue;
            al.add(new ImageFileFilter(name));
        }
        ImageFileFilter [] arr= new ImageFileFilter[al.size()];
        al.toArray(arr);
        return arr;
    }

    /**
     * Returns the extension for the given format identified by
     * <code>format</code>. The registered format name has to be available
     * for this method to succeed. This method returns <code>null</code> if
     * format is not found. This method returns the first extension as
     * specified by the FileFormat.
     * 
     */
    public static String extensionFromFormat(String format,int options,Set exclude)
    {
        for (int i=0;i<formatNames.length;i++)
        {
            if (!formatNames[i].equals(format)) continue;
            if (exclude.contains(formatNames[i])) continue;
            // Only the first extension of the format is returned, as in getExtension().
            return formatExtensions[i][0];
        }
        return null;
    }

    /**
     * Returns the format name for the given extension. The registered format name 
     * has to be available
     * for this method to succeed. This method returns <code>null</code> if
     * no matching format is found.
     * 
     */
    public static String formatFromExtension(String ext,int options,Set exclude)
    {
        // extension is not valid
        if (ext==null) return null;
        // The first format in registry order that lists this exact extension wins, unless that
        // format is excluded.
        ext= ext.toLowerCase();
        for (int i=0;i<formatNames.length;i++)
        {
            for (int j=0;j<formatExtensions[i].length;j++)
            {
                if (!formatExtensions[i][j].equals(ext)) continue;
                if (exclude.contains(formatNames[i])) continue;
                return formatNames[i];
			}
        }
        return null;
    }
   
}
