/*
 * Supplies the applets' executor. Each call creates a new single-thread executor whose threads
 * keep the caller's access-control context, unless a test executor has been set; that one is then
 * shared by every caller.
 */
package beldetia.marvin.applet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides the executor service of the applets; a different one
 * can be set for unit testing. 
 */
public class AppletExecutorProvider {

    private static ExecutorService cachedExecutorServiceForTesting = null;

    private AppletExecutorProvider(){
        
    }
    
    public static ExecutorService getExecutorService(){
        ExecutorService serviceToProvide;
        if (cachedExecutorServiceForTesting == null) {
            serviceToProvide = Executors.newSingleThreadExecutor(Executors
                    .privilegedThreadFactory());
        } else {
            serviceToProvide = cachedExecutorServiceForTesting;
        }
        return serviceToProvide;
    }

    /**
     * Passing null restores the default of a new executor on each call.
     */
    public static void setExecutorServiceForTesting(
            ExecutorService cachedExecutorServiceForTesting) {
        AppletExecutorProvider.cachedExecutorServiceForTesting = cachedExecutorServiceForTesting;
    }    
    
}
