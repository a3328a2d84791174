package beldetia.marvin.io.image.exporter;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * JPEG image export module; the compressionLevel_ option gives the quality in percent.
 */
public class JpegExport extends BitmapExport {

    public JpegExport() {
        super("jpeg");
    }

    @Override
    protected ImageWriteParam getWriteParam(ImageWriter writer) {
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(qualityValue / 100f);
        return param;
    }
}
