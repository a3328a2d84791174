/*
 * Checks the processors made by ConcurrentProcessors against a producer of the integers 0 to
 * COUNT-1 and a unit that squares each one. In-input-order and single-threaded runs must return
 * the squares in order, and unordered runs must return the same values in some order. Each test
 * creates a processor, sets a worker count, calls start, reads with hasNext and getNext, and calls
 * cleanup in a finally. The remaining tests cover failures: a failing unit or fetch comes back as
 * an ExecutionException for that result only, a producer that always fails must not hang, a failed
 * start still lets the output end, and cleanup reports a failed result it drains.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the three processor kinds over a small producer the way MolExporter and Calculator do:
 * create, start, read until hasNext is false, cleanup.
 */
class ConcurrentProcessorsTest {

    /**
     * COUNT sets both the number of inputs and the base of the sleep, so input i sleeps COUNT - i
     * ms: input 0 waits 20 ms and input 19 waits 1 ms.
     */
    private static final int COUNT = 20;

    /** Squares its input; later inputs finish sooner, so workers complete out of order. */
    static class SquareUnit implements WorkUnit {
        private int input;

        public void setInput(Object input) {
            // The cast makes any input that is not an Integer fail here with a ClassCastException,
            // before call runs.
            this.input = (Integer) input;
        }

        public Object call() throws Exception {
            // Negative inputs are the failure hook: the -3 test and the cleanup test with -1
            // depend on this exception coming back as the cause of an ExecutionException.
            if (input < 0) {
                throw new IllegalArgumentException("negative " + input);
            }
            // Small inputs sleep longest, so with 4 workers results tend to finish in reverse
            // order, and the ordered processor has to put them back in input order.
            Thread.sleep(COUNT - input);
            return input * input;
        }
    }

    /**
     * Gives the processor one list element per getNext, so the processor's end of input is the end
     * of the list.
     */
    static class ListProducer implements InputProducer<Object> {
        private final Iterator<Integer> it;

        ListProducer(List<Integer> inputs) {
            it = inputs.iterator();
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        public Object getNext() {
            return it.next();
        }
    }

    private static List<Integer> inputs() {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < COUNT; i++) {
            l.add(i);
        }
        return l;
    }

    /**
     * Expected output, where element i is i*i: 0, 1, 4, 9 and so on up to 361, matching inputs()
     * squared by SquareUnit.
     */
    private static List<Object> squares() {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i < COUNT; i++) {
            l.add(i * i);
        }
        return l;
    }

    private static List<Object> run(int order, List<Integer> inputs) throws Exception {
        ConcurrentProcessor cp = ConcurrentProcessors.create(order, new ListProducer(inputs), SquareUnit::new);
        // The worker count is set only for the threaded kinds; the single-threaded processor is
        // used as created.
        if (order != ConcurrentProcessors.SINGLE_THREADED) {
            cp.setWorkerThreadCount(4);
        }
        return drain(cp);
    }

    /**
     * Calls start, then hasNext and getNext until the input is used up, then cleanup in a finally
     * so the processor is cleaned up even when an assertion fails; the extra assertFalse checks
     * that hasNext stays false once it has returned false.
     */
    private static List<Object> drain(ConcurrentProcessor cp) throws Exception {
        cp.start();
        List<Object> results = new ArrayList<Object>();
        try {
            while (cp.hasNext()) {
                results.add(cp.getNext());
            }
            assertFalse(cp.hasNext());
        } finally {
            cp.cleanup();
        }
        return results;
    }

    @Test
    void inInputOrderKeepsTheOrderOfTheInputs() throws Exception {
        assertEquals(squares(), run(ConcurrentProcessors.IN_INPUT_ORDER, inputs()));
    }

    @Test
    void unorderedReturnsEveryResultOnce() throws Exception {
        List<Object> results = run(ConcurrentProcessors.UNORDERED, inputs());
        // Unordered results arrive in completion order, so they are sorted before the comparison;
        // the raw List cast lets Collections.sort take a List<Object> holding Integers.
        Collections.sort((List) results);
        assertEquals(squares(), results);
    }

    @Test
    void pooledWorkUnitsAreReusedInBothOrders() throws Exception {
        AtomicInteger made = new AtomicInteger();
        for (int order : new int[] {ConcurrentProcessors.IN_INPUT_ORDER, ConcurrentProcessors.UNORDERED}) {
            // The counter is reset for each order so that each order's unit count is judged on its
            // own.
            made.set(0);
            ConcurrentProcessor cp = ConcurrentProcessors.createPooledWu(order, new ListProducer(inputs()), () -> {
                made.incrementAndGet();
                return new SquareUnit();
            });
            cp.setWorkerThreadCount(4);
            List<Object> results = drain(cp);
            if (order == ConcurrentProcessors.UNORDERED) {
                Collections.sort((List) results);
            }
            assertEquals(squares(), results);
            // With 4 workers the test allows at most 4 factory calls for the 20 inputs; one new
            // unit per input would break this.
            assertTrue(made.get() <= 4, "work units made: " + made.get());
        }
    }

    @Test
    void singleThreadedKeepsTheOrder() throws Exception {
        assertEquals(squares(), run(ConcurrentProcessors.SINGLE_THREADED, inputs()));
    }

    @Test
    void aFailingUnitFailsOnlyItsOwnResultInOrder() throws Exception {
        List<Integer> in = inputs();
        // Input 3 becomes -3, so that unit throws: results 0, 1 and 4 come first, then the
        // failure, then 16 up to 361.
        in.set(3, -3);
        ConcurrentProcessor cp = ConcurrentProcessors.create(ConcurrentProcessors.IN_INPUT_ORDER, new ListProducer(in), SquareUnit::new);
        cp.setWorkerThreadCount(4);
        cp.start();
        try {
            for (int i = 0; i < 3; i++) {
                assertEquals(i * i, cp.getNext());
            }
            // The failure takes its own input slot as an ExecutionException wrapping the
            // IllegalArgumentException, and reading goes on past it.
            ExecutionException e = assertThrows(ExecutionException.class, cp::getNext);
            assertTrue(e.getCause() instanceof IllegalArgumentException);
            List<Object> rest = new ArrayList<Object>();
            while (cp.hasNext()) {
                rest.add(cp.getNext());
            }
            assertEquals(squares().subList(4, COUNT), rest);
        } finally {
            cp.cleanup();
        }
    }

    @Test
    void callableProcessorsStartOnAnEmptyOrFailingFirstFetch() throws Exception {
        for (int order : new int[] {ConcurrentProcessors.IN_INPUT_ORDER, ConcurrentProcessors.UNORDERED}) {
            // The form of create without a unit factory runs the inputs themselves, as the
            // Callables below show; an empty producer must give an empty list.
            ConcurrentProcessor cp = ConcurrentProcessors.create(order, new ListProducer(new ArrayList<Integer>()));
            assertEquals(new ArrayList<Object>(), drain(cp));
        }
        // the failed fetch fails its own result, as a failed work unit does, and the next inputs are
        // processed
        InputProducer<Object> failsFirst = new InputProducer<Object>() {
            private int read;

            public boolean hasNext() {
                return read < 3;
            }

            public Object getNext() {
                // read is advanced before the throw, so the limit of 3 in hasNext includes the
                // failed fetch: fetch 0 throws, and fetches 1 and 2 give callables returning 1 and
                // 4.
                final int i = read++;
                if (i == 0) {
                    throw new IllegalStateException("unreadable first record");
                }
                return (Callable<Object>) () -> i * i;
            }
        };
        ConcurrentProcessor cp = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, failsFirst);
        cp.start();
        List<Object> results = new ArrayList<Object>();
        List<Throwable> errors = new ArrayList<Throwable>();
        try {
            while (cp.hasNext()) {
                // Each result is caught on its own so the loop goes on after an
                // ExecutionException: results gets 1 and 4, and errors gets the single
                // IllegalStateException.
                try {
                    results.add(cp.getNext());
                } catch (ExecutionException e) {
                    errors.add(e.getCause());
                }
            }
        } finally {
            cp.cleanup();
        }
        Collections.sort((List) results);
        assertEquals(Arrays.<Object>asList(1, 4), results);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof IllegalStateException);
    }

    @Test
    void aProducerFailingOnEveryFetchFailsTheResultsInsteadOfHanging() throws Exception {
        InputProducer<Object> unreadable = new InputProducer<Object>() {
            // hasNext is always true and getNext always throws, so the only way out is a failed
            // result; the preemptive 10-second timeout turns a hang into a test failure.
            public boolean hasNext() {
                return true;
            }

            public Object getNext() {
                throw new IllegalStateException("unreadable input");
            }
        };
        ConcurrentProcessor cp = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, unreadable, SquareUnit::new);
        cp.setWorkerThreadCount(1);
        cp.start();
        try {
            ExecutionException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ExecutionException.class, cp::getNext));
            assertTrue(e.getCause() instanceof IllegalStateException);
        } finally {
            try {
                cp.cleanup();
            } catch (ExecutionException e) {
                // the failures still queued are reported again
            }
        }
    }

    @Test
    void aStartFailingOnTheSecondWorkUnitStillEndsTheOutput() {
        AtomicInteger made = new AtomicInteger();
        // The factory succeeds once and throws on its second call, so with 2 workers start fails
        // while making the second unit.
        ConcurrentProcessor cp = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, new ListProducer(inputs()), () -> {
            if (made.incrementAndGet() > 1) {
                throw new IllegalStateException("no second work unit");
            }
            return new SquareUnit();
        });
        cp.setWorkerThreadCount(2);
        assertThrows(RuntimeException.class, cp::start);
        // Even after the failed start, hasNext must become false. Any result read must fail with a
        // CancellationException cause, and the timeout catches output that never ends.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (cp.hasNext()) {
                try {
                    cp.getNext();
                } catch (ExecutionException e) {
                    assertTrue(e.getCause() instanceof CancellationException);
                }
            }
        });
    }

    @Test
    void cleanupReportsAFailedResultItDrains() throws Exception {
        // The only input, -1, makes the only unit fail, and the result is never read, so cleanup
        // itself must report it with the IllegalArgumentException as the cause.
        ConcurrentProcessor cp = ConcurrentProcessors.create(ConcurrentProcessors.UNORDERED, new ListProducer(Arrays.asList(-1)), SquareUnit::new);
        cp.setWorkerThreadCount(1);
        cp.start();
        // hasNext is true although the only result failed: a failed result still counts as an
        // element.
        assertTrue(cp.hasNext());
        ExecutionException e = assertThrows(ExecutionException.class, cp::cleanup);
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
}
