package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Transfers the picture of a molecule, drawn by the image exporter with the export options of
 * the properties. The image flavor gets the image itself; another flavor gets it encoded in
 * <code>format</code> by the JDK's image writer.
 */
public class ImageTransferable extends BasicTransferable {

    public ImageTransferable() {
        flavor = DataFlavor.imageFlavor;
        format = "png";
    }

    @Override
    protected Object export(DataFlavor f) throws IOException {
        Object image = MolExporter.exportToObject(molecule,
                ImageExportUtil.createImageExporterParameter(properties, "image", molecule.getDocument()));
        if (!(image instanceof RenderedImage)) {
            throw new IOException("Cannot draw the molecule");
        }
        if (DataFlavor.imageFlavor.equals(f)) {
            return image;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write((RenderedImage) image, format, out)) {
            throw new IOException("Cannot write " + format + " images");
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
