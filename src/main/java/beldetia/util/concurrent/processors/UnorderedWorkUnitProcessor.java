package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

/**
 * Implementation that processes data as soon as possible.
 * Work Units complete out of order, therefore the objects in the output
 * colletion may have different ordering than the input collection.
 */
final class UnorderedWorkUnitProcessor extends WorkUnitProcessorBase {

	/**
	 * Read operation is synchronized on the producer lock.
	 * Therefore consequential threads might be blocked while waiting for read lock.
	 */
	protected WorkUnitData getNextInput(InputProducer inputProducer) throws InterruptedException, ExecutionException {
		// POISON is returned when the producer is exhausted, so the worker can signal the end of
		// input.
		Object data = WorkUnitData.POISON;
		synchronized (inputProducerLock) {
			if (inputProducer.hasNext()) {
				data = inputProducer.getNext();
			}
		}
		return new WorkUnitData(data);
	}

	/**
	 * Unordered processor simply enqueues processed data.
	 */
	protected void postProcessData(WorkUnitData workedUnit) throws InterruptedException {
		// Results enter the output queue in completion order, not input order.
		outputQueue.put(workedUnit);
	}
}
