package beldetia.common.util;

import java.util.Arrays;

/**
 * A primitive {@code long} list, similar to {@code java.util.Vector}.
 */
public final class LongVector {

    /**
     * default initial capacity
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 10;

    /**
     * this variable is used to increase the capacity of the vector
     */
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;

    /**
     * array of the vector elements
     */
    private long[] elements = new long[DEFAULT_INITIAL_CAPACITY];

    /**
     * element count, in another word how many elements are in the vector.
     */
    private int elementCount;

    /**
     * the number of elements in the vector
     *
     * @return size of the vector, how many elements are in it
     */
    public int size() {
        return elementCount;
    }

    /**
     * returns the element at the specified position in this list
     *
     * @param index index of the element to return
     * @return the element at the specified position in this list
     * @throws IndexOutOfBoundsException if the index is out of range ({@code index < 0 || index >= size()})
     */
    public long get(int index) {
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        return elements[index];
    }

    /**
     * Appends a number to the end of the vector, increasing the vector size by one.
     *
     * @param element the {@code long} to be added to the end of the vector
     */
    public void add(long element) {
        if (elementCount == elements.length) {
            elements = Arrays.copyOf(elements, Math.max((int) (elements.length * CAPACITY_INCREAMENT_FACTOR), elementCount + 1));
        }
        elements[elementCount++] = element;
    }

    /**
     * Check the vector contains a specified element.
     *
     * @param key {@code long} the key to be searched for.
     * @return true if the key found and false otherwise
     */
    public boolean contains(long key) {
        for (int i = 0; i < elementCount; i++) {
            if (key == elements[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * sort the elements in the vector
     *
     * @see Arrays#sort(long[], int, int)
     */
    public void sort() {
        Arrays.sort(elements, 0, elementCount);
    }
}
