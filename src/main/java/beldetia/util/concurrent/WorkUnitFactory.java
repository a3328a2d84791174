package beldetia.util.concurrent;

/**
 * Creates the work units of a ConcurrentProcessor, one for each worker thread.
 */
public interface WorkUnitFactory {

    WorkUnit createWorkUnit() throws Exception;
}
