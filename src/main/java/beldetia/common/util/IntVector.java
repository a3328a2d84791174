package beldetia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A primitive {@code int} list, similar to {@code java.util.Vector}.
 */
public final class IntVector implements Serializable, Cloneable {

    /**
     * generated serial version UID of this class
     */
    private static final long serialVersionUID = -9011852065319440166L;

    /**
     * not found index
     */
    private static final int NOT_FOUND_INDEX = -1;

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
    private int[] elements;

    /**
     * element count, in another word how many elements are in the vector.
     */
    private int elementCount;

    /**
     * Default constructor. Ensure enough capacity for a {@value #DEFAULT_INITIAL_CAPACITY} elements
     */
    public IntVector() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * Constructor with user desired capacity. Ensure enough capacity to store {@code initialCapacity} elements in it
     *
     * @param initialCapacity intiial capacity of the vector
     */
    public IntVector(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("The initial capacity (" + initialCapacity + ") should be non-negative.");
        }
        // The element count starts at 0. A capacity of 0 is allowed; the first add then grows the
        // array.
        elements = new int[initialCapacity];
    }

    /**
     * Constructor from an {@code Array}
     *
     * @param original {@code int[]} the original array
     * @see Arrays#copyOf(int[], int)
     */
    public IntVector(int[] original) {
        // The array is copied, so later writes to the original do not reach the vector. A null
        // array throws NullPointerException here.
        elements = Arrays.copyOf(original, original.length);
        elementCount = original.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        IntVector other = (IntVector) obj;
        // Only the live elements are compared. Vectors with different capacities, or with
        // different leftovers past the count, can still be equal.
        if (elementCount != other.elementCount) {
			return false;
		}
        for (int i = 0; i < elementCount; i++) {
            if (elements[i] != other.elements[i]) {
				return false;
			}
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (int i = 0; i < elementCount; i++) {
			// This is the same formula as Arrays.hashCode over the live elements. For example,
			// [1,2] gives 31*(31*1+1)+2 = 994.
			result = 31 * result + elements[i];
		}
        return result;
    }

    /**
     * the capacity of the vector
     *
     * @return the capacity of the vector
     */
    public int capacity() {
        return elements.length;
    }

    /**
     * the number of elements in the vector
     *
     * @return size of the vector, how many elements are in it
     */
    public int size() {
        return elementCount;
    }

    /**
     * check whether the vector is empty
     *
     * @return {@code true} if there is no element, {@code false} otherwise
     */
    public boolean isEmpty() {
        return elementCount == 0;
    }

    /**
     * Set the size of the vector. If the new size is greater than the current size, then fill the new elements with zeros, otherwise the
     * vector is truncated to the new size
     *
     * @param newSize new size of the Vector
     */
    public void setSize(int newSize) {
        // A negative size is treated as 0.
        newSize = Math.max(0, newSize);
        if (newSize <= elementCount) {
            // Shrinking only lowers the count. The capacity and the old values stay in the array.
            elementCount = newSize;
        } else {
            ensureCapacity(newSize);
            // The zero fill is needed because slots past the count can still hold values left by
            // earlier remove, clear or setSize calls.
            Arrays.fill(elements, elementCount, newSize, 0);
            elementCount = newSize;
        }
    }

    /**
     * TrimToSize this vector to the actual desired capacity
     *
     * @see Arrays#copyOf(int[], int)
     */
    public void trimToSize() {
        if (elements.length > elementCount) {
            // toArray returns an array exactly elementCount long, so the capacity becomes the
            // size.
            elements = toArray();
        }
    }

    /**
     * Expand the capacity of the vector to at least {@code minCapacity} elements
     *
     * @param minCapacity integer the minimal capacity to ensure
     * @see Arrays#copyOf(int[], int)
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > elements.length) {
            // The array grows to the larger of 1.5 times its length and the requested size. For
            // example, length 10 needing 11 grows to 15. Length 1 needing 2 gives (int)1.5 = 1, so
            // the requested 2 wins.
            minCapacity = Math.max((int) (elements.length * CAPACITY_INCREAMENT_FACTOR), minCapacity);
            elements = Arrays.copyOf(elements, minCapacity);
        }
    }

    /**
     * returns the element at the specified position in this list
     *
     * @param index index of the element to return
     * @return the element at the specified position in this list
     * @throws IndexOutOfBoundsException if the index is out of range ({@code index < 0 || index >= size()})
     */
    public int get(int index) {
        // Only the upper bound is checked here. A negative index fails on the array access with
        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        // Indexes between the count and the capacity are rejected by the check above, even though
        // the array holds values there.
        return elements[index];
    }

    /**
     * replaces the element at the specified position in this list with the specified value.
     *
     * @param index index of the element to replace
     * @param value element to be stored at the specified position
     * @throws IndexOutOfBoundsException if the index is out of range ({@code index < 0 || index >= size()})
     */
    public void set(int index, int value) {
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        elements[index] = value;
    }

    /**
     * returns the first element of the list
     *
     * @return the first element of the list
     * @throws NoSuchElementException if the container is empty
     */
    public int firstElement() {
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
    public int lastElement() {
        if (elementCount == 0) {
            throw new NoSuchElementException("The vector is empty.");
        }
        return elements[elementCount - 1];
    }

    /**
     * Appends a number to the end of the vector, increasing the vector size by one.
     *
     * If the capacity is exceeded, it grows to at least {@value #CAPACITY_INCREAMENT_FACTOR} times its current length.
     *
     * @param element the {@code int} to be added to the end of the vector
     */
    public void add(int element) {
        int newCount = elementCount + 1;
        if (newCount > elements.length) {
            ensureCapacity(newCount);
        }
        elements[elementCount++] = element;
    }

    /**
     * Inserts the specified element at the specified position in this Vector.
     *
     * @param index   index at which the specified element is to be inserted.
     * @param element the {@code int} to be added to the vector
     * @throws IndexOutOfBoundsException if the index is not between {@code 0} and {@code size()}.
     */
    public void add(int index, int element) {
        // index == size() is allowed and appends at the end.
        if (index > elementCount) {
            throw new IndexOutOfBoundsException(String.format("%d index is invalid, element count is %d ", index, elementCount));
        }
        //Adjust the capacity of the array if necessary
        ensureCapacity(elementCount + 1);
        // System.arraycopy copies overlapping ranges as if through a temporary array, so the shift
        // right by one is correct. For example, [a,b,c] with index 1 becomes [a,x,b,c].
        System.arraycopy(elements, index, elements, index + 1, elementCount - index);
        elements[index] = element;
        elementCount++;
    }

    /**
     * Appends all of the elements of the specified collection to the end of this list, increasing the list size by the specified number of
     * elements.
     *
     * @param vector this vector will be added the elements
     * @return {@code true} if any element is added
     * @throws IllegalArgumentException if the input is null
     */
    public boolean addAll(IntVector vector) {
        if (vector == null) {
            throw new IllegalArgumentException("The input should not be null.");
        }
        // The other vector's count is passed, not its array length, so its unused capacity is not
        // copied.
        return addElements(vector.elements, 0, vector.elementCount);
    }

    /**
     * Appends all of the elements of the specified collection to the end of this list, increasing the list size by the specified number of
     * elements.
     *
     * @param array this array will be added the elements
     * @return {@code true} if any element is added
     * @throws IllegalArgumentException if the input is null
     */
    public boolean addAll(int[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The input array should not be null.");
        }
        return addElements(array, 0, array.length);
    }

    /**
     * Appends all of the elements of the specified collection to the end of this list, increasing the list size by the specified number of
     * elements.
     *
     * @param array the array from which the elements will be added
     * @param start starting index in the array
     * @param length number of elements to be added
     * @return {@code true} if any element is added
     */
    public boolean addElements(int[] array, int start, int length) {
        // The length is clipped to the end of the source array. For example, source length 5,
        // start 3 and length 10 copy 2 elements. The method returns true only if something was
        // copied.
        int endIndex = Math.min(start + length, array.length);
        length = endIndex - start;
        ensureCapacity(elementCount + length);
        System.arraycopy(array, start, elements, elementCount, length);
        elementCount += length;
        return length > 0;
    }

    /**
     * Removes the element at the specified position in this vector, whose indices are shifted to account for the removal.
     *
     * @param index The index of the element to be removed
     * @return the element previously located at the specified position
     * @throws IndexOutOfBoundsException if the index is out of range ({@code index < 0 || index >= size()})
     */
    public int remove(int index) {
        // get performs the bounds check before any shifting happens.
        int elementToRemove = get(index);
        // This is the number of elements after the index. For example, count 4 and index 1 move 2
        // elements; removing the last element moves none.
        int numMoved = elementCount - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elementCount--;
        return elementToRemove;
    }

    /**
     * removes the last element of the vector
     *
     * @return the last element on the container
     */
    public int removeLast() {
        // On an empty vector this passes -1, which fails on the array access in get.
        return remove(elementCount - 1);
    }

    /**
     * remove a number from the vector
     *
     * @param element {@code int} element to search for removing
     * @return {@code true} if the element found and removed, {@code false} otherwise
     */
    public boolean removeElement(int element) {
        // Only the first occurrence is removed.
        int index = indexOf(element);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    /**
     * clear the vector
     */
    public void clear() {
        // Only the count is reset. The capacity and stored values remain, and setSize zero-fills
        // them if the vector grows again.
        elementCount = 0;
    }

    /**
     * Fill the vector with a given value.
     *
     * @param value the value that fills up the vector
     */
    public void fill(int value) {
        // Only the live elements are overwritten, not the spare capacity.
        Arrays.fill(elements, 0, elementCount, value);
    }

    /**
     * Check the vector contains a specified element.
     *
     * @param key {@code int} the key to be searched for.
     * @return true if the key found and false otherwise
     */
    public boolean contains(int key) {
        return indexOf(key, 0) >= 0;
    }

    /**
     * Find the key in the vector and return the index of the first occurrence, or -1 if not found
     *
     * @param key {@code int} the key to be searched for.
     * @return the index of the first occurrence of the element in this vector, or -1 if this vector does not contain the element
     */
    public int indexOf(int key) {
        return indexOf(key, 0);
    }

    /**
     * Find the key in the vector and return the index of the first occurrence, or -1 if not found
     *
     * @param key {@code int} the key to be searched for.
     * @param fromIndex the index to start the search from
     * @return the index of the first occurrence of the element in this vector, or -1 if this vector does not contain the element
     */
    public int indexOf(int key, int fromIndex) {
        // A negative fromIndex starts the search at 0. A fromIndex at or past the size returns -1.
        for (int i = Math.max(0, fromIndex); i < elementCount; i++) {
            if (key == elements[i]) {
				return i;
			}
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Find the key in the sorted vector with binary search and return the index of an occurrence, or -1 if not found
     *
     * @param key {@code int} the key to be searched for.
     * @return the index of an occurrence of the element in this vector, or -1 if this vector does not contain the element
     * @see Arrays#binarySearch(int[], int, int, int)
     */
    public int indexOfWithBinarySearch(int key) {
        // The vector must be sorted, or the result is undefined. With duplicates, any matching
        // index may come back. The negative insertion point from binarySearch collapses to -1.
        int index = Arrays.binarySearch(elements, 0, elementCount, key);
        return (index >= 0) ? index : NOT_FOUND_INDEX;
    }

    /**
     * Returns the index of the last occurrence of the specified element in this vector, or -1 if this vector does not contain the element
     *
     * @param key {@code int} the key to be searched for
     * @return  the index of the last occurrence of the element in this vector, or -1 if this vector does not contain the element.
     */
    public int lastIndexOf(int key) {
        return lastIndexOf(key, elementCount - 1);
    }

    /**
     * Returns the index of the last occurrence of the specified element in this vector, or -1 if this vector does not contain the element
     *
     * @param key {@code int} the key to be searched for
     * @param fromIndex  the index to start searching from
     * @return  the index of the last occurrence of the element in this vector, or -1 if this vector does not contain the element.
     */
    public int lastIndexOf(int key, int fromIndex) {
        // A fromIndex past the end starts at the last element. A negative fromIndex, or an empty
        // vector, returns -1.
        for (int i = Math.min(fromIndex, size() - 1); i >= 0; i--) {
            if (key == elements[i]) {
				return i;
			}
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Returns the number of occurrences of the specified key in this vector
     *
     * @param key {@code int} the key to be searched for
     * @return the number of occurrences of the key in this vector.
     */
    public int count(int key) {
        int counter = 0;
        for (int i = 0; i < elementCount; i++) {
            if (elements[i] == key) {
				counter++;
			}
        }
        return counter;
    }

    /**
     * sort the elements in the vector
     *
     * @see Arrays#sort(int[], int, int)
     */
    public void sort() {
        Arrays.sort(elements, 0, elementCount);
    }

    /**
     * Reverses the order of the elements in this vector
     */
    public void reverse() {
        // The loop swaps mirror pairs from the middle outward, and an odd middle element stays
        // put. For example, count 5 swaps (1,3) and then (0,4).
        for (int i = elementCount / 2; --i >= 0; ) {
            int j = elementCount - 1 - i;
            swap(elements, i, j);
        }
    }

    private static void swap(int[] intArray, int i, int j) {
        int temp = intArray[i];
        intArray[i] = intArray[j];
        intArray[j] = temp;
    }

    @Override
    public IntVector clone() {
        IntVector newVector;
        try {
            newVector = (IntVector) super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
        // super.clone copies the count but shares the array. Replacing the array keeps the two
        // vectors independent, and the clone's capacity equals its size.
        newVector.elements = Arrays.copyOf(elements, elementCount);
        return newVector;
    }

    /**
     * Make new array from the elements of this vector.
     *
     * @return {@code int[]} the elements of this vector
     * @see Arrays#copyOf(int[], int)
     */
    public int[] toArray() {
        // A copy is returned, so changes to the result do not affect the vector.
        return Arrays.copyOf(elements, elementCount);
    }

    @Override
    public String toString() {
        if (elementCount == 0) {
            return "[]";
        }
        if (elementCount == 1) {
            return "[" + get(0) + "]";
        }
        // About 3 characters per element is only an initial guess; the builder grows as needed.
        StringBuilder builder = new StringBuilder(elementCount * 3);
        builder.append('[');
        builder.append(get(0));
        for (int i = 1; i < elementCount; i++) {
            builder.append(',');
            builder.append(get(i));
        }
        builder.append(']');
        return builder.toString();
    }

    public List<Integer> asUnmodifiableList() {
        // This is a read-only view. AbstractList's set, add and remove throw
        // UnsupportedOperationException. Reads go to the live vector, so later changes show
        // through.
        return new AbstractList<Integer>() {

            @Override
            public Integer get(int i) {
                return IntVector.this.get(i);
            }

            @Override
            public int size() {
                return IntVector.this.size();
            }
        };
    }

}
