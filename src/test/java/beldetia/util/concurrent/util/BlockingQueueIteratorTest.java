/*
 * A producer thread puts three strings into a BlockingQueueIterator and then closes it, while the
 * test thread reads with hasNext and getNext. Each element must be read once, in the order it was
 * put, and after close hasNext is false and getNext throws NoSuchElementException.
 */
package beldetia.util.concurrent.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BlockingQueueIteratorTest {

	@Test
	void readsEachElementOnceUntilClose() throws Exception {
		final BlockingQueueIterator it = new BlockingQueueIterator(2);
		Thread producer = new Thread(() -> {
			try {
				for (String s : new String[] {"a", "b", "c"}) {
					it.put(s);
				}
				it.close();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		producer.start();
		List<Object> read = new ArrayList<Object>();
		// bounded, so an iterator that never advances fails instead of looping
		while (it.hasNext() && read.size() < 10) {
			read.add(it.getNext());
		}
		producer.join(5000);
		assertEquals(Arrays.asList("a", "b", "c"), read);
		assertFalse(it.hasNext());
		assertThrows(NoSuchElementException.class, it::getNext);
	}
}
