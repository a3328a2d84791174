/*
 * Bounded FIFO of work unit data holding 100 entries per available processor, for example 800 with
 * 8 processors; put waits while full and take waits while empty, both on this object's monitor.
 */
package beldetia.util.concurrent.processors;

import java.util.LinkedList;

class WorkUnitDataQueue {
    private int capacity = Runtime.getRuntime().availableProcessors() * 100;

    private LinkedList queue = new LinkedList();

    ScheduledWorkUnitData enqueueNew() throws InterruptedException {
        ScheduledWorkUnitData msr = new ScheduledWorkUnitData();
        put(msr);
        return msr;
    }

    synchronized void put(WorkUnitData msr) throws InterruptedException {
        while(queue.size() >= capacity){wait();}
        // notify after each add or remove wakes one waiter, which may be either a producer or a
        // consumer.
        try{queue.add(msr);}finally{notify();}
    }

    synchronized WorkUnitData take() throws InterruptedException {
        while(queue.size() < 1){wait();}
        try{return (WorkUnitData)queue.removeFirst();}finally{notify();}
    }
}
