package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

/**
 * Reads one input from each of its producers at a time and hands them out together as an
 * Object[], in producer order.
 */
public class CompositeInputProducer implements InputProducer {

    protected InputProducer[] inputProducers = null;

    public void setInputProducers(InputProducer[] inputProducers) {
        this.inputProducers = inputProducers;
    }

    /**
     * True only while every producer has a next input, so the composite ends with the shortest
     * one. Pooling producers that always answer true end with the others.
     */
    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        for (int i = 0; i < inputProducers.length; i++) {
            if (!inputProducers[i].hasNext()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        Object[] inputs = new Object[inputProducers.length];
        for (int i = 0; i < inputProducers.length; i++) {
            inputs[i] = inputProducers[i].getNext();
        }
        return inputs;
    }
}
