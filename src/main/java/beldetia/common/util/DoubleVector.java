package beldetia.common.util;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A primitive {@code double} list, similar to {@code java.util.Vector}.
 */
public final class DoubleVector {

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
    private double[] elements = new double[DEFAULT_INITIAL_CAPACITY];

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
    public double get(int index) {
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        return elements[index];
    }

    /**
     * returns the first element of the list
     *
     * @return the first element of the list
     * @throws NoSuchElementException if the container is empty
     */
    public double firstElement() {
        if (elementCount == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return elements[0];
    }

    /**
     * returns the last element of the list
     *
     * @return the last element of the list
     * @throws NoSuchElementException if the container is empty
     */
    public double lastElement() {
        if (elementCount == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return elements[elementCount - 1];
    }

    /**
     * Appends a number to the end of the vector, increasing the vector size by one.
     *
     * @param element the {@code double} to be added to the end of the vector
     */
    public void add(double element) {
        if (elementCount == elements.length) {
            elements = Arrays.copyOf(elements, Math.max((int) (elements.length * CAPACITY_INCREAMENT_FACTOR), elementCount + 1));
        }
        elements[elementCount++] = element;
    }

    /**
     * sort the elements in the vector
     *
     * @see Arrays#sort(double[], int, int)
     */
    public void sort() {
        Arrays.sort(elements, 0, elementCount);
    }

    /**
     * Make new array from the elements of this vector.
     *
     * @return {@code double[]} the elements of this vector
     */
    public double[] toArray() {
        return Arrays.copyOf(elements, elementCount);
    }
}
