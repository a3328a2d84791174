/*
 * Adapts a source of WorkUnitData, supplied by removeNext in subclasses, to hasNext/getNext
 * iteration, keeping one fetched item in current. hasNext fetches only when current is NOT_SET, so
 * repeated calls consume nothing; getNext clears current so the next hasNext fetches anew.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.util.ConcurrentIterator;
import beldetia.util.concurrent.util.LogUtil;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class WorkUnitDataIterator implements ConcurrentIterator {

    private static Logger LOG = LogUtil.getLogger(WorkUnitDataIterator.class);
    private WorkUnitData current = WorkUnitData.NOT_SET;

    protected abstract WorkUnitData removeNext() throws InterruptedException, ExecutionException;

    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        Thread t = Thread.currentThread();
        // An interrupted caller sees the end of iteration instead of blocking in removeNext; the
        // interrupt flag stays set.
        if (t.isInterrupted()) {
            return false;
        }
        // A held poison item is never cleared, so every later call keeps returning false.
        if (current.isPoison()) { //This is a poison pill.
            return false;
        }
        if (current == WorkUnitData.NOT_SET) {
            current = removeNext();
        }
        boolean poisoned = current.isPoison();

        if (LOG.isLoggable(Level.FINE) && poisoned) {
            LOG.fine("POISONED");
        }
        return !poisoned;
    }

    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        //getNext can be called only once, therefore the next value has to be fetched.
        WorkUnitData next = this.current;
        this.current = WorkUnitData.NOT_SET;
        return next.getResult(); //might throw the error stored in the work unit data
    }
}
