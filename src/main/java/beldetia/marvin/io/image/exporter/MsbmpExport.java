package beldetia.marvin.io.image.exporter;

/**
 * Windows bitmap image export module.
 */
public class MsbmpExport extends BitmapExport {

    public MsbmpExport() {
        super("bmp");
    }
}
