package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

/**
 * Use this class for executing external programs and processes.
 * It does the following things:
 * <pre>
 *         - Monitor the execution of an external program
 *         - Give the user a fallback way to destroy the process by external means 
 *           (e.g. provide the user an interface to manually "click to kill the process")
 *         - Make sure the process is definitely destroyed when the JVM exits.
 *         - Capture the stdout, and stderr of the process as it is running
 * </pre> 
 * An example might be:
 *
 * <pre>
 *
 * CommandLine cmdLine<br>
 * ImageOutputStream imageOut new ImageOutputStream(...);<br>
 * File tmpFile = File.createTempFile("delete", "mol");<br>
 * 
 * try {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;ProcessManager pm = new ProcessManager(cmdLine);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;pm.runAndMonitor(5000, new Runnable()  {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;public void run() {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if (!tmpFile.exists()) return;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;try {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FileInputStream fis = new FileInputStream(tmpFile);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;do {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;byte[] bytes = new byte[64];<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;int n = fis.read(bytes);<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if (n <= 0) break;<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;imageOut.write(bytes, 0, n);<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;} <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;catch (IOException e) {}<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;finally {<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;try {fis.close();} catch (Exception e) {}<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;});<br> 
 * &nbsp;&nbsp;}<br> 
 * &nbsp;&nbsp;catch (Exception e) {<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;e.getMessage();<br> 
 * &nbsp;&nbsp;}<br> 
 * &nbsp;&nbsp;finally {<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;try {imageOut.close();}<br> 
 * &nbsp;&nbsp;&nbsp;&nbsp;catch (Exception e) {}<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;tmpFile.delete();<br> 
 * &nbsp;&nbsp;}<br> 
 * </pre>
 */
public class ProcessManager {
    private CommandLine commandLine;
    private ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    private PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
    private Map<String, String> environment;
    
    /**
     * When set to true it will kill the child process if the JVM
     * exits.
     */
    private boolean killAtJVMShutdown = true;
    
    /**
     * Run a process with arguments wrapped in a CommandLine object.
     */
    public ProcessManager(CommandLine commandLine) {
        this.commandLine = commandLine;
    }
    
    /**
     * When set to true it will destroy the process if the
     * JVM is shutting down. 
     */
    public void killAtJVMShutdown(boolean killAtJVMShutdown) {
        this.killAtJVMShutdown = killAtJVMShutdown;
    }
    
    /**
     * Get the stdout so far captured from the process
     */
    public String getStdout() {
        return stdout.toString();
    }

    /**
     * Get the stderr so far captured from the process
     */
    public String getStderr() {
        return stderr.toString();
    }

    /**
     * Adds an environment variable to be set in the environment of
     * the executed process.
     */
    public void addEnvironment(String key, String value) {
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        environment.put(key, value);
    }
    
    private static final ProcessDestroyer processDestroyer = 
        new ShutdownHookProcessDestroyer(); /* this processDestroyer is shared
                                          * between all ProcessManager objects, so
                                          * only 1 gets registered with Java's
                                          * Runtime.addShutdownHook().
                                          */

    /**
     * This method will wait for the underlying process until it finishes, or the timeout has met.
     * @param timeoutMilliseconds time in ms after the process should be destroyed.
     * Use <b>0</b> to disable timeout and wait for the process
     * @return the exit code or <b>null</b> if the process reaches timeout
     * @throws ExecuteException the execution of the sub-process failed
     * @throws IOException a IO error occurred
     */
    public Integer waitFor(long timeoutMilliseconds) throws ExecuteException, IOException, InterruptedException {
        return run(timeoutMilliseconds, null);
    }
    
    /**
     * Monitor the underlying process until it finishes or timeout reached
     * @param timeoutMilliseconds time in ms after the process should be destroyed.
     * Use <b>0</b> to disable timeout and wait indefinitely for the end of the process.  
     * @param runnable an optional <code>runnable</code> to poll the underlying process.
     * While the process runs, this is called each time <code>timeoutMilliseconds</code> elapse 
     * @return the exit code or <b>null</b> if the process reaches timeout 
     * @throws ExecuteException the execution of the sub-process failed
     * @throws IOException a IO error occurred 
     * @throws InterruptedException if the current thread is interrupted by another thread while
     * it is waiting 
     */
    public Integer runAndMonitor(long timeoutMilliseconds, Runnable runnable) 
        throws ExecuteException, IOException, InterruptedException  {
        
        return run(timeoutMilliseconds, runnable);        
    }

    private Integer run(long timeoutMilliseconds, Runnable runnable) 
        throws ExecuteException, IOException, InterruptedException  {
        MyExecutor executor = new MyExecutor();
        executor.setExitValues(null); // any exit value is accepted
        executor.setStreamHandler(pump);
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
        ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        executor.setWatchdog(watchdog);
        if (killAtJVMShutdown) {
            executor.setProcessDestroyer(processDestroyer);
        }

        logger.fine("Starting process: " + commandLine);
        long startTimeMillis = System.currentTimeMillis();
        executor.execute(commandLine, environment, handler);
        logger.fine("Started process : " + commandLine);

        boolean interrupted = false;
        try {
            if (runnable != null) {
                do {
                    handler.waitFor(timeoutMilliseconds);
                    if (!handler.hasResult()) {
                        runnable.run();
                    }
                } while (!handler.hasResult());
            }
            else if (timeoutMilliseconds == 0) {
                handler.waitFor();
            }
            else {
                handler.waitFor(timeoutMilliseconds);
            }
        }
        catch (InterruptedException e) {
            interrupted = true;
        }

        long millisecondsTaken = System.currentTimeMillis() - startTimeMillis;
        logger.finest("Process finished after " + millisecondsTaken + "ms");
        if (stderr.size() > 0)
            logger.fine("stderr:\n" + stderr.toString());
        if (!interrupted && handler.hasResult()) {
            ExecuteException executeException = handler.getException();
            
            if (executeException != null) {                
                throw new IOException("Process " + commandLine.getExecutable() + " failed",executeException);
            }
            return handler.getExitValue();
        }
        else {
            if (interrupted) {
                logger.log(Level.INFO, "Interruption received while running process " + commandLine.getExecutable());
            }
            else {
                logger.log(Level.INFO, "Process " + commandLine.getExecutable() + " timed out after " + millisecondsTaken + " ms");
            }
            watchdog.destroyProcess();
            /* pump.stop() joins the thread that is pumping
             * stdout+stderr of the child process, which may keep
             * running after watchdog.destroyProcess() until the child
             * process really exits. To avoid blocking forever,
             * the join is limited to at most 1 second.
             */
            pump.setStopTimeout(1000L);
            try {
            pump.stop();
            }
            catch (ExecuteException e) {
                logger.log(Level.WARNING, "pump.stop timed out", e);
            }
            executor.getExecutorThread().interrupt();
            if (interrupted) {
                throw new InterruptedException("Received interrupt while running process " + commandLine.getExecutable());
            }
            return null;
        }
    }

    /* Exposes the executor thread so that it can be interrupted
     * when the process is abandoned.
     */
    private static class MyExecutor extends DefaultExecutor {
        protected Thread getExecutorThread() {
            return super.getExecutorThread();
        }
    }

    /**
     * Logger used by this class.
     */
    private static final Logger logger = LoggingUtil.getLogger(ProcessManager.class);
}
