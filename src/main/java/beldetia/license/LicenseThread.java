/*
 * Thread that, at construction on the creating thread, captures LicenseHandler's current call
 * stack plus the creating LicenseThread's own stack, if any, readable through getCallStack.
 */
package beldetia.license;

import java.util.Vector;

public class LicenseThread extends Thread {
    private Vector callStack = new Vector();

    public LicenseThread() {
        this(null);
    }

    public LicenseThread(Runnable runnable) {
        super(runnable);
        callStack.addAll( LicenseHandler.getInstance().getCurrentCallStack() );
        if (Thread.currentThread() instanceof LicenseThread) {
            callStack.addAll( ((LicenseThread)Thread.currentThread()).getCallStack() );
        }
    }

    Vector getCallStack() {
        return callStack;
    }
}
