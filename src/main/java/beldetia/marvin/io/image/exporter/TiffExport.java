package beldetia.marvin.io.image.exporter;

/**
 * TIFF image export module.
 */
public class TiffExport extends BitmapExport {

    public TiffExport() {
        super("tiff");
    }
}
