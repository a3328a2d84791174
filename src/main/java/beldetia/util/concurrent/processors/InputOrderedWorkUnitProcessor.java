package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

/**
 * Keeps results in input order by placing each work unit data in the output queue before it is
 * processed. Consumers take the items in that order and block on each one until its result or
 * error is set.
 */
final class InputOrderedWorkUnitProcessor extends WorkUnitProcessorBase {

    /**
     * NOOP implementation. Ordered processor dosen't need this step
     */
    protected void postProcessData(WorkUnitData result) throws InterruptedException {
    }

    @Override
    protected WorkUnitData getNextInput(InputProducer inputProducer) throws InterruptedException, ExecutionException {
        // Either path enqueues while holding the producer lock, so queue order always matches read
        // order.
        if (this.workerWaitsForRoomInOutputQueue) {
            return enqueueThenRead(inputProducer);
        }
        return readAndEnqueue(inputProducer);
    }

    /**
     * Read input from given inputProducer then schedule the work unit
     * Enqueue operation will block if output queue is full.
     *
     * @see this.workerWaitsForRoomInOutputQueue
     * @see enqueueThenRead
     */
    protected WorkUnitData readAndEnqueue(InputProducer inputProducer) throws InterruptedException, ExecutionException {
        // When the producer is exhausted, the POISON pill is still enqueued, which tells consumers
        // the output has ended.
        Object nextInput = WorkUnitData.POISON;
        ScheduledWorkUnitData out = null;
        // Reading and enqueuing share one lock so no other worker can slip its item in between.
        // Otherwise output order could differ from input order.
        synchronized (inputProducerLock) {
            if (inputProducer.hasNext()) {
                nextInput = inputProducer.getNext();
            }
            out = new ScheduledWorkUnitData(nextInput);
            /*Put blocks, so data will be accessible even when producer is exhausted*/
            outputQueue.put(out);
        }
        return out;
    }

    /**
     * Enqueue WorkUnit then read input from inputProducer.
     * While the output queue refuses the work unit, the thread waits on the
     * producer lock. The input is set on the enqueued work unit afterwards.
     *
     * @see this.workerWaitsForRoomInOutputQueue
     * @see readAndEnqueue()
     */
    protected WorkUnitData enqueueThenRead(InputProducer inputProducer) throws InterruptedException, ExecutionException {
        ScheduledWorkUnitData out = new ScheduledWorkUnitData();
        // POISON is the default so that a failed or interrupted read still releases a consumer
        // waiting in getInput on the item already enqueued.
        Object input = WorkUnitData.POISON;
        try {
            synchronized (inputProducerLock) {
                // Waits without a timeout until offer succeeds. Whatever frees room must notify
                // inputProducerLock, or this thread stays blocked.
                while (!outputQueue.offer(out)) { /*block*/ inputProducerLock.wait(); }
                if (inputProducer.hasNext()) {
                    input = inputProducer.getNext();
                }
            }
        } finally {
            /**
             * InterruptedException or RuntimeException might be thrown by inputProducer.getNext()
             * induced by Consumer's thread interrupt or processor.cancel().
             */
            out.setInput(input);
        }
        return out;
    }
}
