package beldetia.marvin.spi.ui;

/**
 * A user interface element with a place among its siblings.
 */
public interface OrderedUIElement {

    /**
     * @return the 0-based place of the element
     */
    int getOrder();
}
