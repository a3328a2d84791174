package beldetia.marvin.io.image.exporter;

/**
 * PNG image export module.
 */
public class PngExport extends BitmapExport {

    public PngExport() {
        super("png");
    }
}
