package beldetia.marvin.io.image.exporter;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Export module of a bitmap format that a JDK image writer encodes: a molecule becomes the bytes
 * of the image file.
 */
public abstract class BitmapExport extends ImageExport {

    private final String writerFormat;

    /**
     * @param writerFormat the format name of the JDK image writer
     */
    protected BitmapExport(String writerFormat) {
        this.writerFormat = writerFormat;
    }

    /**
     * @return the bytes of the image file
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        return doExportImage(super.convert(mol), null);
    }

    /**
     * Encodes an image. A writer that takes no alpha channel (JPEG, BMP) gets the image on a
     * white background.
     */
    @Override
    public byte[] doExportImage(Object image, MProgressMonitor tracker) throws MolExportException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(writerFormat).next();
        BufferedImage img = toBufferedImage((Image) image, BufferedImage.TYPE_INT_ARGB);
        if (!writer.getOriginatingProvider().canEncodeImage(img)) {
            img = toBufferedImage((Image) image, BufferedImage.TYPE_INT_RGB);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), getWriteParam(writer));
        } catch (IOException e) {
            throw new MolExportException("Cannot write the " + writerFormat + " image", e);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /**
     * @return the parameters of the writer, or null for its defaults
     */
    protected ImageWriteParam getWriteParam(ImageWriter writer) {
        return null;
    }

    private static BufferedImage toBufferedImage(Image image, int type) {
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == type) {
            return (BufferedImage) image;
        }
        BufferedImage img = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        Graphics2D g = img.createGraphics();
        if (type == BufferedImage.TYPE_INT_RGB) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
        }
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return img;
    }
}
