package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

/**
 * Input producer serving inputs from an internal queue.
 * Processed input can be reused by calling method <code>reuse</code>
 *
 */
public class ReusableInputProducer implements InputProducer {

    private ArrayBlockingQueue queue = null;

    public ReusableInputProducer(Object[] inputs) {
        // Capacity is ten times the initial input count, so 3 inputs leave room for 30. An empty
        // array gives capacity 0, which ArrayBlockingQueue rejects with IllegalArgumentException.
        queue = new ArrayBlockingQueue<>(10 * inputs.length); //limit.
        for (int i = 0; i < inputs.length; i++) {
            queue.offer(inputs[i]);
        }
    }

    public void reuse(Object input) {
        queue.offer(input);
    }

    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        // Never exhausted. getNext blocks until an input is reused or created.
        return true;
    }

    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        // createInput is consulted only when the queue is empty. If it returns null, getNext falls
        // back to a blocking take.
        if (queue.size() == 0) {
            Object o = createInput();
            if (o != null) {
                return o;
            }
        }
        return queue.take(); //block.
    }

    /**
     * Called when internal queue is empty.
     *
     * @return null
     */
    protected Object createInput() {
        return null;
    }
}
