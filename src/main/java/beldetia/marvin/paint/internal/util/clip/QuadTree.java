package beldetia.marvin.paint.internal.util.clip;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * QuadTree data structure for storing shapes in order to clip given
 * areas with the inverse areas of the added shapes.
 */
public class QuadTree {
    private Node root;

    public QuadTree(Rectangle2D bounds) {
        root = new Node(bounds);
    }

    /**
     * Add a new shape to the tree.
     * @param shape the shape to add
     */
    public void add(Shape shape) {
        // The shape is copied into an Area once. That Area is shared by every leaf whose bounds it
        // touches.
        root.add(new Area(shape));
    }

    /**
     * Subtract the uninteresting parts from the given area.
     * In other words subtract the overlapping shapes from the given area.
     * @param area the area to clip
     * @return the clipped area
     */
    public Area calculate(Shape area) {
        return root.calculate(new Area(area));
    }

    /**
     * The tree is built from Nodes. The root node covers the whole
     * given area. Starting from the root, the area is successively
     * subdivided into four child subareas whenever a shape is added
     * to a node and the limit of allowed shapes in one node is exceeded.
     */
    private static class Node {
        private Rectangle2D bounds;
        private Collection<Area> shapes;
        private Node topLeft;
        private Node topRight;
        private Node bottomLeft;
        private Node bottomRight;

        private static final int MAX_SHAPE_COUNT = 16;
        private static final double MIN_SIZE = 10;

        public Node(Rectangle2D bounds) {
            this.bounds = bounds;
            this.shapes = new ArrayList<Area>();
        }

        public void add(Area area) {
            // A shape crossing a split line is stored in every child it intersects.
            if (!area.intersects(bounds)) return;

            if (isLeaf()) {
                addShape(area);
            } else {
                addToChildren(area);
            }
        }


        private void addShape(Area area) {
            shapes.add(area);

            // A node that is too small to split keeps every shape, so such a leaf can exceed
            // MAX_SHAPE_COUNT.
            if (shapes.size() > MAX_SHAPE_COUNT) {
                subdivide();
            }
        }

        private void addToChildren(Area area) {
            topLeft.add(area);
            topRight.add(area);
            bottomLeft.add(area);
            bottomRight.add(area);
        }

        /**
         * Divide the area into subareas and recursively add the shapes
         * of the parent node to the child nodes.
         */
        private void subdivide() {
            // For example, a 12-wide node splits into 6-wide children, which then never split
            // again.
            if (bounds.getWidth() < MIN_SIZE || bounds.getHeight() < MIN_SIZE) return;

            double halfHeight = bounds.getHeight() / 2D;
            double halfWidth = bounds.getWidth() / 2D;

            topLeft = new Node(new Rectangle2D.Double(bounds.getX(), bounds.getY(), halfWidth, halfHeight));
            topRight = new Node(new Rectangle2D.Double(bounds.getX() + halfWidth, bounds.getY(), halfWidth, halfHeight));
            bottomLeft = new Node(new Rectangle2D.Double(bounds.getX(), bounds.getY() + halfHeight, halfWidth, halfHeight));
            bottomRight = new Node(new Rectangle2D.Double(bounds.getX() + halfWidth, bounds.getY() + halfHeight, halfWidth, halfHeight));

            for (Area area : shapes) {
                addToChildren(area);
            }

            shapes.clear();
        }

        public Area calculate(Area area) {
            Area clippedArea = clipToBounds(area);
            // The result is the union of each leaf's clipped piece, so parts outside the root
            // bounds are dropped.
            return isLeaf()
                ? subtractShapes(clippedArea)
                : calculateChildren(clippedArea);
        }

        private Area calculateChildren(Area area) {
            Area ret = new Area();
            ret.add(topLeft.calculate(area));
            ret.add(topRight.calculate(area));
            ret.add(bottomLeft.calculate(area));
            ret.add(bottomRight.calculate(area));
            return ret;
        }

        private Area clipToBounds(Area area) {
            Area ret = new Area(area);
            ret.intersect(new Area(bounds));
            return ret;
        }

        private Area subtractShapes(Area area) {
            for (Shape s : shapes) {
                // This modifies the argument, which is a private copy made by clipToBounds.
                area.subtract(new Area(s));
            }
            return area;
        }

        private boolean isLeaf() {
            // All four children are created together, so checking one is enough.
            return topRight == null;
        }
    }
}
