package beldetia.common.util;

/**
 * Progress of a long task with nested levels; each level is a monitor of its own.
 * The task reports its progress and asks whether the user canceled it.
 */
public interface MProgressMonitor {

    /**
     * @return a fresh monitor of the same kind and level
     */
    MProgressMonitor newInstance();

    /**
     * @return the monitor of the next inner level, or null if this is the innermost one
     */
    MProgressMonitor getChild();

    /**
     * @return the level of this monitor, 0 for the outermost one
     */
    int getLevel();

    /**
     * Starts the work of this level.
     *
     * @param messageFormat the message of the level; {@code %k} stands for the value, {@code %M} for the maximum
     * @param min the minimum progress value
     * @param max the maximum progress value
     */
    void initProgressMonitor(String messageFormat, int min, int max);

    /**
     * @param value the new progress value
     * @return false if the task should stop
     */
    boolean setProgressValue(int value);

    int getMaximum();

    void setMaximum(int maxvalue);

    boolean isCanceled();

    boolean isDialogVisible();
}
