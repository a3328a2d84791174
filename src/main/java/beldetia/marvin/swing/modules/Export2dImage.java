package beldetia.marvin.swing.modules;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Writes the images of the image saving tool into files, or posts them to the image saving URL
 * of the tool. The export module of the format encodes them.
 */
public class Export2dImage {

    /**
     * Saves the images. With several images, the second and later ones go to files numbered
     * from 2, as "mol_2.png".
     *
     * @param images the images (java.awt.Image) to save
     * @param module the export module of the format, or null
     * @param format the image format, such as "png" or "jpeg"
     * @param tool the tool that holds the parent component, the hourglass and the URLs
     * @param path the file to write, or null to post the image to the tool's URL
     */
    public void doSaveImage(Object[] images, ImageExport module, String format, SaveImageTool tool, String path) {
        HourglassHandler hourglass = tool.getHourglassHandler();
        if (hourglass != null) {
            hourglass.beginHourglass();
        }
        try {
            for (int i = 0; i < images.length; i++) {
                byte[] bytes = encode((Image) images[i], module, format);
                if (path != null) {
                    write(bytes, (i == 0) ? path : numbered(path, i + 1));
                } else if (tool.getImageSaveURL() != null) {
                    post(bytes, format, tool.getImageSaveURL());
                }
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(tool.getParentContainer(), "Cannot save the image: " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (hourglass != null) {
                hourglass.endHourglass();
            }
        }
    }

    /**
     * Encodes an image with the export module of the format.
     */
    static byte[] encode(Image image, ImageExport module, String format) throws IOException {
        if (module == null) {
            throw new IOException("No export module for " + format);
        }
        try {
            return module.doExportImage(image, null);
        } catch (MolExportException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String numbered(String path, int n) {
        int dot = path.lastIndexOf('.');
        int sep = path.lastIndexOf(File.separatorChar);
        return (dot > sep) ? path.substring(0, dot) + "_" + n + path.substring(dot) : path + "_" + n;
    }

    private static void write(byte[] bytes, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static void post(byte[] bytes, String format, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "image/" + format);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        if (conn.getResponseCode() >= 400) {
            throw new IOException("The server answered " + conn.getResponseCode());
        }
        conn.getInputStream().close();
    }
}
