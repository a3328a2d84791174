package beldetia.marvin.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The DistantColorCreator creates {@link Color colors} from the RGB palette by
 * distributing the colors by the Manhattan distance in a cubic systematic
 * depth search. In the algorithm, the cubic block is scaled down by a factor of
 * two while depth is increased by one. For distributing the colors in a
 * visually pleasant pattern, the cutting points are chosen as the points on the
 * main directions and diagonals. The procedure stops when exactly the required
 * number of colors is collected. Moreover, it can ensure pre-defined
 * "forbidden" colors to no be used in the result. Usage: <br>
 * <code>
 * <div>DistantColorCreator creator = new DistantColorCreator();</div>
 * <div>List&lt;Color&gt; colors = creator.generateColors(requiredNumberOfColors, forbiddenColors);</div>
 * </code>
 *
 *
 */
public class DistantColorCreator {
    /**
     * Generates the list of distinct colors.
     *
     * @param numOfColors
     *            the required number of colors
     * @param forbidden
     *            a collection of the colors that will not be used in the
     *            generated list
     * @return the list of the colors
     */
    public List<Color> generateColors(int numOfColors, Collection<Color> forbidden) {
        // The collection is kept as given, not copied. Results are held in fields, so each call
        // replaces the previous call's state.
        forbiddenColors = (forbidden == null) ? new HashSet<Color>() : forbidden;

        // 256 * 256 * 256 = 16777216 is the number of distinct RGB colors.
        if (numOfColors + forbiddenColors.size() >= 256 * 256 * 256) {
            throw new IllegalArgumentException("Too many required and forbidden colors.");
        }
        if (numOfColors < 1) {
            throw new IllegalArgumentException("The number of required colors must be at least one.");
        }

        requiredCount = numOfColors;
        boolean stdSearchComplete = false;

        // The minimum distance from forbidden colors starts at 64 * 3 = 192 and halves on each
        // failed attempt: 64, 32, ..., 1, then 0.
        for (int startingDepth = 64; !stdSearchComplete; startingDepth /= 2) {
            // Colors from a failed attempt are discarded, so each attempt starts from an empty
            // list.
            colors = new ArrayList<>();
            try {
                tryBaseColors(startingDepth);
                stdSearchComplete = true;
            } catch (TooLargeMinimalDifferenceException e) {
                if (startingDepth == 0) {
                    throw new IllegalArgumentException("Too many required and forbidden colors.");
                }
                // retried with a smaller minimal difference
            }
        }
        return colors;
    }

    private int requiredCount = 0;
    private List<Color> colors = null;

    private Collection<Color> forbiddenColors = null;

    private class TooLargeMinimalDifferenceException extends Exception {}
    //---------------------------------------------------------------
    //                      colors processing
    //---------------------------------------------------------------

    private boolean hasEnoughColors() {
        return colors.size() >= requiredCount;
    }
    /**
     * Appends the given color to the list if does not violates the constraints
     */
    private boolean tryAddColor(int r, int g, int b, int startingDepth) {
        if (hasEnoughColors()) {
            return true;
        }

        //valids the color against the constraints
        for (Color forbCol : forbiddenColors) {
            int difference = Math.abs(r - forbCol.getRed()) + Math.abs(g - forbCol.getGreen()) + Math.abs(b - forbCol.getBlue());
            // Only forbidden colors are checked here. With startingDepth 64, anything within
            // Manhattan distance 191 of a forbidden color is rejected. Spacing among generated
            // colors comes from the grid alone.
            if (difference < startingDepth * 3) {
                return false;
            }
        }
        colors.add(new Color(r, g, b));
        return hasEnoughColors();
    }

    /**
     * A recursive systematic depth search in a cubic systematic grid that
     * transfers the its point (cutting points) into colors and tries to add
     * them to the <code>colors</code> line by line.
     */
    private void searchGrid(int depth, int startingDepth)
        throws TooLargeMinimalDifferenceException
    {
        // At depth 9 the block size would be 256 >> 9 = 0, so the grid cannot supply enough colors
        // at this minimum difference.
        if (depth >= 9) {
            throw new TooLargeMinimalDifferenceException();
        }

        //determine the size of the baseblock based on the actual depth
        int baseBlockSize = 256 >> depth;

        //determine the offset between the gridpoints
        int offset = (256 >> (depth - 1));

        //the number of cuts for each axis
        int slices = 1 << (depth - 1);

        // fast depth-search
        int b = baseBlockSize;
        for (int i = 0; i < slices; ++i) {
            int r = baseBlockSize;
            for (int j = 0; j < slices; ++j) {
                int g = baseBlockSize;
                for (int k = 0; k < slices; ++k) {
                    // Stops as soon as enough colors are collected; otherwise the next depth is
                    // tried.
                    if (tryAddColor(r, g, b, startingDepth)) {
                        return;
                    }
                    g += offset;
                }
                r += offset;
            }
            b += offset;
        }

        //starts a new deeper search if there are not enough colors
        searchGrid(depth + 1, startingDepth);
    }

    /**
     * Creates the vertexes of the color cube.
     */
    private void tryBaseColors(int startingDepth) throws TooLargeMinimalDifferenceException {

        // The eight cube corners are tried before any grid point, so the first colors are the
        // farthest apart.
        if (tryAddColor( 255,    0,    0, startingDepth)) {
            return;
        }
        if (tryAddColor(   0,  255,    0, startingDepth)) {
            return;
        }
        if (tryAddColor(   0,    0,  255, startingDepth)) {
            return;
        }
        if (tryAddColor( 255,  255,    0, startingDepth)) {
            return;
        }
        if (tryAddColor( 255,    0,  255, startingDepth)) {
            return;
        }
        if (tryAddColor(   0,  255,  255, startingDepth)) {
            return;
        }
        if (tryAddColor(   0,    0,    0, startingDepth)) {
            return;
        }
        if (tryAddColor( 255,  255,  255, startingDepth)) {
            return;
        }

        searchGrid(1, startingDepth);
    }

}
