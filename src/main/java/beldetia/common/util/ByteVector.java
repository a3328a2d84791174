package beldetia.common.util;

import java.util.Arrays;

/**
 * A primitive {@code byte} list, similar to {@code java.util.Vector}.
 */
public final class ByteVector {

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
    private byte[] elements = new byte[DEFAULT_INITIAL_CAPACITY];

    /**
     * element count, in another word how many elements are in the vector.
     */
    private int elementCount;

    /**
     * Appends elements of an array to the end of this vector.
     *
     * @param array the array from which the elements will be added
     * @param start starting index in the array
     * @param length number of elements to be added
     * @return {@code true} if any element is added
     */
    public boolean addElements(byte[] array, int start, int length) {
        // The length is clipped to the end of the source array.
        int endIndex = Math.min(start + length, array.length);
        length = endIndex - start;
        if (elementCount + length > elements.length) {
            elements = Arrays.copyOf(elements, Math.max((int) (elements.length * CAPACITY_INCREAMENT_FACTOR), elementCount + length));
        }
        System.arraycopy(array, start, elements, elementCount, length);
        elementCount += length;
        return length > 0;
    }

    /**
     * Make new array from the elements of this vector.
     *
     * @return {@code byte[]} the elements of this vector
     */
    public byte[] toArray() {
        return Arrays.copyOf(elements, elementCount);
    }
}
