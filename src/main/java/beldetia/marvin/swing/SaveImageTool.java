package beldetia.marvin.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.modules.CreateImage;
import beldetia.marvin.swing.modules.Export2dImage;
import beldetia.marvin.swing.modules.SaveImageFileChooser;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URL;

/**
 * A standalone tool to save a (list of) two dimensional image(s) into a file.
 */


public class SaveImageTool {
    
    private Container parentContainer;
    private HourglassHandler hourglassHandler;

    private File imageFile = null;
    private String format = "png";
    
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    
    private double magnification;
    private Object exportModule;
    
    private Color background;
    private boolean transparent;
    private Dimension imageSize;
    
    /**
     * The object containing this component
     */
    public Object eventSource;

    /**
     * Dispatches the property chage event.  
     */
    public PropertyChangeSupport changeListeners = null;	
	
    
    /**
     * Constructs a new SaveImageTool.
     * @param parentContainer Container whose GUI toolkit is used to display GUI elements (e.g. dialogs).
     * @param hourglassHandler Hourglass to use in lengthy operations when an AWT Container is not known
     */
    public SaveImageTool(Object evs, Container parentContainer, HourglassHandler hourglassHandler) {
	    // evs becomes the source of property change events.
	    this.eventSource = evs;
	    this.parentContainer = parentContainer;
	    this.hourglassHandler = hourglassHandler;
    }
    
    /**
     * Returns a File object containing the path of the image file chosen
     * in the file chooser.
     * @return File object containing a path, or null if no file was chosen.
     */
    public File getImageFile() {
	return imageFile;
    }
    
    public URL getImageShowURL() {
	return imageShowURL;
    }
    
    public void setImageShowURL(URL url) {
	imageShowURL = url;
    }
    
    public URL getImageSaveURL() {
	return imageSaveURL;
    }
    
    public void setImageSaveURL(URL url) {
	imageSaveURL = url;
    }
    
    public final String getFormat() {
	return format;
    }

    public final void setFormat(String format) {
	this.format = format;
    }
    
    /** 
     * Gets the container parameter.
     * @return container the container parameter
     */
	public final Container getParentContainer() {
		return parentContainer;
	}

    /**
     * Returns the hourglass parameter
     * @return hourglassHandler 
     */
	public final HourglassHandler getHourglassHandler() {
		return hourglassHandler;
	}
	
	/**
	 * Show save dialog box.
	 * 
	 * @param fileName
	 *            initial file name
	 */
	@Deprecated
	public final boolean showFileChooser(int mixedFormat, String fileName) {
		return showFileChooser(fileName);
	}

	/**
	 * Show save dialog box.
	 * 
	 * @param fileName
	 *            initial file name
	 */
	@Deprecated
	public final boolean showFileChooser(String fileName) {
		// The chooser returns {path, format}, or null when cancelled. On success, the export
		// module is rebuilt for the chosen format.
		String[] fileDef = (new SaveImageFileChooser(getParentContainer(), format, fileName)).show();

		if (fileDef != null) {
			imageFile = new File(fileDef[0]);
			format = fileDef[1];
			createExportModule();
		} else {
			return false;
		}
		return true;
	}	

    /**
     * Sets the molecule source on the export module if it is an {@link ImageExport}.
     * @param molSource
     */
    public final void setMolSourceOnImageExport(String molSource) {
        // Export modules of any other type do not take the molecule source.
        if (exportModule instanceof ImageExport) {
            ((ImageExport)exportModule).setMolSource(molSource);
        }
    }

    /**
     * 
     * @return magnification
     */
	public final double getMagnification() {
		return magnification;
	}
	
    /**
     * Returns the export module of the Save tool.
     * @return ExportModule 
     */
    public final Object getExportModule() {
	return exportModule;
    }
    
    /**
     * Returns true if the file format chosen is ready to include transparency information.
     */
    public final boolean isTransparent() {
	return transparent;
    }
    
    /**
     * Returns the background color.
     */
    public final Color getBackground() {
	return background;
    }
    
    /**
     * Returns the image size.
     */
    public final Dimension getImageSize() {
	return imageSize;
    }
	
    /**
     * Sets the image parameters exporting it as specified by the user.
     * @param backImages The array containing the different Images of a Molecule
     */
    public final void  exportImage (Object[] backImages) {
	Export2dImage exporter = new Export2dImage ();
	// With no chooser run, the module is built from the current format. The path passed on is null
	// when no file was chosen.
	if (exportModule == null) {
		createExportModule();
	}
	exporter.doSaveImage(backImages, (ImageExport)exportModule, format, this,
					(imageFile != null) ? imageFile.getPath() : null);
    }
    
    /**
     * On failure the stack trace is printed and exportModule is set to null.
     */
    private void createExportModule() {
        try {
            exportModule = MFileFormatUtil.createExportModule(format);
        }	
        catch (MolExportException e) {
            e.printStackTrace();
            exportModule = null;
        }
    }    
	
    /**
     * 
     * @param container
     * @param imagesize
     * @param backgroundColor
     * @return array of images created
     */
    public static final Image[] createBackgroundImages(Component container, Dimension imagesize, int backgroundColor, int number) {
	
	// One int per pixel, row-major, width*height entries. backgroundColor is a packed ARGB value,
	// for example 0xFFFFFFFF for opaque white.
	int[] pixels = new int[imagesize.width * imagesize.height];                           
	
	for (int i = 0; i < pixels.length; i++) //pixels is filled up with the background color
	    pixels[i] = backgroundColor;

	for (int i = imagesize.width; i < pixels.length; i += imagesize.width)
	    System.arraycopy(pixels, 0, pixels, i, imagesize.width);//pixels is copied to all lines
		
	// Offset 0 and scan size width match the row-major layout above. One source is shared by every
	// image.
	MemoryImageSource mis = new MemoryImageSource(imagesize.width, imagesize.height, pixels, 0, imagesize.width);
	Image[] images = new Image[number];
	for (int i = 0; i < images.length; i++) {
		// An entry stays null where createEmptyBackground returns null. Each drawn entry gets a
		// fresh memory image, flushed after drawing.
		images[i] = CreateImage.createEmptyBackground(imagesize, backgroundColor);
		if (images[i] != null) {
			Image memoryImage = container.createImage(mis);               
			Graphics g = images[i].getGraphics();	
			g.drawImage(memoryImage, 0, 0, null);
			memoryImage.flush();
		}
	}
	return images;
    }
    
    /* PROPERTY CHANGE FACILITY *************************************************
     *--------------------------------------------------------------------------
     */
	
    /**
     * Adds a listener for property changes.
     * @param pcl the lister to add
     */
    public final void addPropertyChangeListener(PropertyChangeListener pcl) {
        // Created on the first add, with eventSource as the event source. Removing before any add
        // does nothing.
        if (changeListeners == null)
            changeListeners = new PropertyChangeSupport(eventSource);
        changeListeners.addPropertyChangeListener(pcl);
    }

    
    /**
     * Removes a listener for property changes.
     * @param pcl the lister to remove
     */
    public final void removePropertyChangeListener(PropertyChangeListener pcl) {
        if (changeListeners != null)
            changeListeners.removePropertyChangeListener(pcl);
    }
    
    /**
     * 
     * @param panelSize
     * @param backgr
     * @param mag
     * @param imageNum
     * @return 
     */
    public Object[] createInitialImages(Dimension panelSize, Color backgr, double mag, int imageNum) {
    	// Returns ARGB images of the panel size, typed as Object[]. An imageNum of 0 gives an
    	// empty array.
    	Image[] backgImages = new Image[imageNum];
    	for (int i = 0; i < backgImages.length; i++) {
    		backgImages[i] = new BufferedImage(panelSize.width, panelSize.height, BufferedImage.TYPE_INT_ARGB);
    		Graphics g = backgImages[i].getGraphics();
    		g.setColor(backgr);
    		g.fillRect(0, 0, panelSize.width, panelSize.height);
    	} 
    	return backgImages;
    }

}
