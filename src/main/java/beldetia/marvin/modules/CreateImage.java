package beldetia.marvin.modules;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Creates the images that molecules are painted on.
 */
public class CreateImage {

    private CreateImage() {
    }

    /**
     * Creates an image of the given size filled with one colour. The image has an alpha channel,
     * so a background with alpha below 255 stays transparent.
     *
     * @param size the width and height in pixels
     * @param argb the background colour, with alpha in bits 24-31 (0xFFFFFFFF is opaque white)
     * @return the image, or null if a side is not positive
     */
    public static Image createEmptyBackground(Dimension size, int argb) {
        if (size.width <= 0 || size.height <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[size.width];
        Arrays.fill(row, argb);
        for (int y = 0; y < size.height; y++) {
            image.setRGB(0, y, size.width, 1, row, 0, size.width);
        }
        return image;
    }
}
