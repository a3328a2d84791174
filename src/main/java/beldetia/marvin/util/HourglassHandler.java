package beldetia.marvin.util;

/**
 * Shows that a long operation is running, for example with a wait cursor.
 */
public interface HourglassHandler {

    /**
     * Called when the operation starts.
     */
    void beginHourglass();

    /**
     * Called when the operation ends.
     */
    void endHourglass();
}
