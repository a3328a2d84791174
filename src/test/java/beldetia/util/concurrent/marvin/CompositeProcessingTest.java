package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Joins a pool of reusable tools and a list of inputs the way Calculator joins its plugin pools
 * and its molecules: the composite input ends with the list although the pool never does, each
 * result holds one element per unit, and the consumer hands the tool back to the pool.
 */
class CompositeProcessingTest {

    static class EchoUnit implements WorkUnit {
        private Object input;

        public void setInput(Object input) {
            this.input = input;
        }

        public Object call() {
            return input;
        }
    }

    static class ListProducer implements InputProducer<Object> {
        private final Iterator<String> it;

        ListProducer(List<String> inputs) {
            it = inputs.iterator();
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        public Object getNext() {
            return it.next();
        }
    }

    @Test
    void poolAndListRunUntilTheListEnds() throws Exception {
        List<String> inputs = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            inputs.add("m" + i);
        }
        // like Calculator's plugin pool, an empty pool makes a new tool instead of blocking
        ReusableInputProducer pool = new ReusableInputProducer(new Object[] { "t0", "t1" }) {
            private int made = 0;

            protected Object createInput() {
                return "t" + (2 + made++);
            }
        };
        CompositeInputProducer producer = new CompositeInputProducer();
        producer.setInputProducers(new InputProducer[] { pool, new ListProducer(inputs) });
        ConcurrentProcessor cp = ConcurrentProcessors.create(ConcurrentProcessors.IN_INPUT_ORDER, producer,
                () -> new CompositeWorkUnit(new WorkUnit[] { new EchoUnit(), new EchoUnit() }));
        cp.setWorkerThreadCount(4);
        cp.start();
        List<Object> made = new ArrayList<Object>();
        try {
            while (cp.hasNext()) {
                Object[] result = (Object[]) cp.getNext();
                assertTrue(((String) result[0]).startsWith("t"));
                made.add(result[1]);
                pool.reuse(result[0]);
            }
        } finally {
            cp.cleanup();
        }
        assertEquals(inputs, made);
    }
}
