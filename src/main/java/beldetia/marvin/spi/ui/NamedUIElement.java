package beldetia.marvin.spi.ui;

/**
 * A user interface element with a name and a name to show.
 */
public interface NamedUIElement {

    /**
     * @return the name shown to the user
     */
    String getVisibleName();

    /**
     * @return the name that identifies the element
     */
    String getName();
}
