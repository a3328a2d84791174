package beldetia.marvin.util;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 *  Runs tasks one at a time, each in its own thread. Waiting tasks are kept
 *  in a queue ordered by priority (lower values first) and are started by a
 *  dispatcher thread when the running task has finished.
 */
public class ThreadSerializer {

    private static final int ENQUEUE_MODE = 0;
    private static final int PUSH_MODE = 1;

    private Thread worker = null; // dispatcher thread
    private Runnable callback = null;
    private SortedSet queue = null; // waiting CmpThreads, ordered by priority

    private Thread current = null; // thread of the task currently running
    private Object lock = new Object();

    /**
     * This method starts the task represented with <CODE>runnable</CODE> in a thread.
     * Only one task will be executed at a time, the rest are enqueued.
     */
    public void enqueue(Runnable runnable)
    {
        synchronized(lock)
        {
            // Integer.MAX_VALUE sorts unprioritized tasks after every explicitly prioritized one.
            schedule(runnable, Integer.MAX_VALUE, ENQUEUE_MODE);
        }
    }

    /**
     * This method starts the task represented with <CODE>runnable</CODE> in a thread.
     * Only one task will be executed at a time, the rest are enqueued.
     * When the dispatcher stops, the <CODE>onDequeue</CODE> runnable will be called.
     */
    public void enqueue(Runnable runnable, Runnable onDequeue)
    {
        synchronized(lock)
        {
            // Only one callback is kept. Each call replaces the earlier one, and the dispatcher
            // runs whichever is set when it exits.
            callback = onDequeue;
            schedule(runnable, Integer.MAX_VALUE, ENQUEUE_MODE);
        }
    }

    /**
     * This method starts the task represented with <CODE>runnable</CODE> in a thread.
     * Only one task will be executed at a time, the rest are enqueued.
     * It is possible to set a priority for the thread so that the threads to be executed
     * next will be arranged accordingly in the queue.
     * When the dispatcher stops, the <CODE>onDequeue</CODE> runnable will be called.
     * @see #enqueue(Runnable,Runnable)
     * @see #push(Runnable,Runnable)
     */
    public void enqueue(Runnable runnable, int priority, Runnable onDequeue)
    {
        synchronized(lock)
        {
            callback = onDequeue;
            schedule(runnable, priority, ENQUEUE_MODE);
        }
    }

    /**
     * This method starts the task represented with <CODE>runnable</CODE> in a thread. 
     * If a task is already waiting in the queue, it is thrown away and this task
     * is queued instead.
     * <p>When the dispatcher stops, the <CODE>onDequeue</CODE> runnable will be called.
     */
    public void push(Runnable runnable, Runnable onDequeue)
    {
        synchronized(lock)
        {
            callback = onDequeue;
            schedule(runnable, Integer.MAX_VALUE, PUSH_MODE);
        }
    }

    /**
     * Returns the lock object of this ThreadSerializer instance.
     */
    public Object getLock()
    {
        return lock;
    }

    /**
     * Locks the lock object and waits until the scheduled tasks have finished.
     */
    public void waitFor()
    {
        synchronized(lock)
        {
            // A waiter leaves once the dispatcher clears current after the queue has emptied.
            while(queue != null && current != null)
            {
                try
                {
                    lock.wait();
                } catch(InterruptedException ie) {}
                // notify() wakes only one thread, so a waiter that finds a task still running
                // passes the wakeup on.
                if(current != null)
                    lock.notify(); // wake up other waiters
            }
        }
    }
       
    /**
     * The caller must hold lock, because the lock.wait() below throws IllegalMonitorStateException
     * otherwise.
     */
    private void schedule(Runnable runnable, int priority, int mode)
    {
        if(queue == null)
            queue = new TreeSet();

        Thread t = new CmpThread(runnable, priority);
        if(mode == PUSH_MODE && queue.size() != 0)
        {
            // Push drops only the head of the waiting queue. The running task is never in the
            // queue and is not affected.
            CmpThread prev = (CmpThread)queue.first(); // discard the waiting task (other than current)
            queue.remove(prev);
        }
        queue.add(t);

        if(worker == null)
        {
            // This is a handshake. schedule() waits until the dispatcher holds the lock and
            // notifies, and dispatchNext() then releases the lock by waiting. The dispatcher is
            // therefore already waiting before any task can finish and notify.
            worker = new Thread()
            {
                public void run()
                {
                    synchronized(lock)
                    {
                        lock.notify(); // let schedule() continue
                        dispatchNext();
                        // Cleared under the lock so that the next schedule() starts a fresh
                        // dispatcher. The callback then runs outside the lock.
                        worker = null;                        
                    }
                    if(callback != null)
                        callback.run();
                }
            };
            worker.start();            
            try{ lock.wait(); }
            catch(InterruptedException ie){ ie.printStackTrace(); } // wait here until the worker sees the notify()
        }
        
        // When nothing runs, the head of the queue becomes current, and that is not necessarily t.
        if(current == null)
        {
            current = (CmpThread)queue.first();
            queue.remove(current);
        }
        
        // t is started here only when it was the sole queued task and has just become current.
        // Otherwise the dispatcher starts it later.
        if(queue.size() == 0) // otherwise the dispatcher starts the thread later
        {
            t.start();
        }
    }

    // Starts the queued threads one after another until the queue is empty.
    private boolean dispatchNext()
    {
        // Each pass waits for a notify on lock, normally from a finishing CmpThread. It then
        // starts the next task, or stops if the queue is empty.
        while(true)
        {
            try{
                lock.wait();
            } catch(InterruptedException exc) {
                // An interrupt ends dispatching and leaves the queued tasks unstarted.
                return false;
            }

            if(queue.size() == 0)
            {
                current = null; // wake up anyone waiting in waitFor() too
                lock.notifyAll();
                return true;
            }

            current = (CmpThread)queue.first();
            queue.remove(current);
            
            try
            {
                // start() throws IllegalThreadStateException for a thread already started, which
                // ends this dispatcher.
                current.start();
            } catch(IllegalThreadStateException e) { // already started
                return true;
            }
        }
    }

    
    private class CmpThread extends Thread implements Comparable
    {
        private Runnable runnable;
        private int priority;
        
        public CmpThread(Runnable runnable, int priority)
        {
            this.runnable = runnable;
            this.priority = priority;
        }

        public void run()
        {
            try
            {
                runnable.run();
            }
            finally
            {
                synchronized(lock) { lock.notify(); } // wake up dispatcher
            }
        }
        
        /**
         * Distinct threads never compare equal, so the TreeSet keeps tasks of equal priority. Ties
         * are broken by hash code, not by arrival order.
         */
        public int compareTo(Object other)
        {
            CmpThread tm = (CmpThread)other;
            if(tm == this)
                return 0;
            else if(priority < tm.priority)
                return -1;
            else if(priority > tm.priority)
                return 1;
            else if(hashCode() < tm.hashCode())
                return -1;
            else
                return 1;
        }

        public String toString()
        {
            int hash = hashCode();
            StringBuffer buf = new StringBuffer("CmpThread@");
            buf.append(Integer.toHexString(hash));
            // The default priority is left out, e.g. "CmpThread@1f" versus "CmpThread@1f[p5]".
            if(priority != Integer.MAX_VALUE)
            {
                buf.append("[p");
                buf.append(priority);
                buf.append(']');
            }
            return buf.toString();
        }
    }
    
}
