package beldetia.common.util;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 *  FloatVector.java - Float Vector
 *
 */


public final class FloatVector
    implements Serializable, Cloneable {
    /**
     * The array buffer into which the elements of the FloatVector are
     * stored.
     *
     */
    public float[] elementData;

    /**
     * Growth cap set through setExpectedSize; a value of 0 or less means no cap.
     */
    private int expectedSize = 0;    
    
    /**
     * The size of the FloatVector.
     *
     */
    protected int elementCount;

    /**
     * A 'fudge factor' which, if greater than 0, determines how many extra slots
     * the FloatVector should add to the array size if resizing should be
     * necessary.
     *
     */
    protected int capacityIncrement;
    
    /**
     * initialCapacity 0 is allowed: with no increment set, grow turns capacity 0 into 1.
     */
    public FloatVector(int initialCapacity, int capacityIncrement) {
        elementData = new float[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    public FloatVector(int initialCapacity) {
        this(initialCapacity, 0);
    }
    
    public FloatVector() {
        this(10);
    }

    public FloatVector(float[] a) {
        this(a.length);
        System.arraycopy(a, 0, elementData, 0, a.length);
        elementCount = a.length;
    }
    
    
    /**
     * anArray must hold at least size() elements; its slots past size are left untouched.
     */
    public final void copyInto(float[] anArray) {
        int i = elementCount;

        while (i-- > 0) {
            anArray[i] = elementData[i];
        }
    }
    
    public final float[] toArray() {
        float[] array = new float[elementCount];
        copyInto(array);

        return array;
    }
    
    
    public final void trimToSize() {
        int oldCapacity = elementData.length;

        if (elementCount < oldCapacity) {
            float oldData[] = elementData;
            elementData = new float[elementCount];
            System.arraycopy(oldData, 0, elementData, 0, elementCount);
        }
    }

    public final void ensureCapacity(int minCapacity) {
        int oldCapacity = elementData.length;

        if (minCapacity > oldCapacity) {
            grow(minCapacity);
        }
    }


    public void setExpectedSize(int expectedSize) {
        this.expectedSize = expectedSize;
    }

    private void grow(int minCapacity) {
        int oldCapacity = elementData.length;
        float oldData[] = elementData;
        // Without an increment, capacity grows by half plus one, e.g. from 10 to 16.
        int newCapacity = (capacityIncrement > 0)
            ? (oldCapacity + capacityIncrement) : (oldCapacity * 3 / 2 + 1);

        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }

        // This will prevent from allocating more than
        // expectedSize memory when the array needs to be grown
        // when size() < expectedSize.
        if (expectedSize > 0 && newCapacity > expectedSize) {
            if (minCapacity <= expectedSize) {
                newCapacity = expectedSize;
            }
        }

        elementData = new float[newCapacity];
        System.arraycopy(oldData, 0, elementData, 0, elementCount);
    }


    /**
     * Shrinking zeroes the dropped slots. Growing past capacity gets zeroed slots from the new
     * array. Growing within capacity keeps whatever values the buffer holds at those positions.
     */
    public final void setSize(int newSize) {
        if ((newSize > elementCount) && (newSize > elementData.length)) {
            grow(newSize);
        } else {
            for (int i = newSize; i < elementCount; i++) {
                elementData[i] = 0;
            }
        }

        elementCount = newSize;
    }


    public final int capacity() {
        return elementData.length;
    }


    public final int size() {
        return elementCount;
    }


    public final boolean isEmpty() {
        return elementCount == 0;
    }
    
    
    /**
     * Comparison uses ==, so NaN is never found and 0.0f matches -0.0f.
     */
    public final boolean contains(float elem) {
        return indexOf(elem, 0) >= 0;
    }

    /**
    * Searches for the first occurence of the given argument, testing
    * for equality using <tt>==</tt>.
    * @param      elem   a value.
    * @return     the index of the first occurrence of the argument in this
    *          vector, that is, the smallest value <tt>k</tt> such that
    *          <tt>elem == elementData[k]</tt>;
    *          <tt>-1</tt> if the value is not found.
    */
    public final int indexOf(float elem) {
        return indexOf(elem, 0);
    }

    /**
    * Searches for the first occurence of the given argument, beginning
    * the search at <tt>index</tt>, and testing for equality using
    * <tt>==</tt>.
    *
    * @param   elem    a value.
    * @param   index   the non-negative index to start searching from.
    * @return  the index of the first occurrence of the argument in
    *          this vector at position <tt>index</tt> or later in the
    *          vector; that is, the smallest value <tt>k</tt> such that
    *          <tt>elem == elementData[k] && (k &gt;= index)</tt>;
    *          <tt>-1</tt> if the value is not found.
    */
    public final int indexOf(float elem, int index) {
        for (int i = index; i < elementCount; i++) {
            if (elem == elementData[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
    * Returns the index of the last occurrence of the specified value in
    * this vector.
    *
    * @param   elem   the desired component.
    * @return  the index of the last occurrence of the specified value in
    *          this vector, that is, the highest value <tt>k</tt> such that
    *          <tt>elem == elementData[k]</tt>;
    *          <tt>-1</tt> if the value is not found.
    */
    public final int lastIndexOf(float elem) {
        // On an empty vector the start index is -1, so the loop returns -1 at once.
        return lastIndexOf(elem, elementCount - 1);
    }

    /**
    * Returns the index of the last occurrence of the specified value in
    * this vector, searching backwards from <tt>index</tt>, or
    * <tt>-1</tt> if the value is not found.
    *
    * @param   elem     the desired component.
    * @param   index    the index to start searching from.
    * @return  the index of the last occurrence of the specified value in
    *          this vector at position <tt>index</tt> or earlier in the
    *          vector; that is, the highest value <tt>k</tt> such that
    *          <tt>elem == elementData[k] && (k &lt;= index)</tt>;
    *          <tt>-1</tt> if the value is not found.
    */
    public final int lastIndexOf(float elem, int index) {
        // index must be below size() for the search to cover only live elements.
        for (int i = index; i >= 0; i--) {
            if (elem == elementData[i]) {
                return i;
            }
        }

        return -1;
    }


    /**
      * Returns the component at the specified index.
      *
      * @exception  ArrayIndexOutOfBoundsException  <tt>index</tt> is negative
                or not less than the current size of this
      *          <tt>FloatVector</tt> object.
      */
      public final float elementAt(int index) {
          if (index >= elementCount) {
              throw new ArrayIndexOutOfBoundsException(index + " >= " +
                                                        elementCount);
          }
          // A negative index passes the size check and is reported from the array access instead.
          try {
              return elementData[index];
          } catch (ArrayIndexOutOfBoundsException e) {
              throw new ArrayIndexOutOfBoundsException(index + " < 0");
          }
      }

    /**
      * Returns the first component of this vector.
      *
      * @exception  NoSuchElementException  if this vector has no components.
      */
    public final float firstElement() {
        if (elementCount == 0) {
            throw new NoSuchElementException();
        }

        return elementData[0];
    }

    /**
      * Returns the last component of the vector.
      *
      * @exception  NoSuchElementException  if the vector is empty
      */
    public final float lastElement() {
          if (elementCount == 0) {
              throw new NoSuchElementException();
          }

        return elementData[elementCount - 1];
    }

    public final void setElementAt(float obj, int index) {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " +
                                                      elementCount);
        }

        // A negative index is not checked here and fails at the array access.
        elementData[index] = obj;
    }

    public final void removeElementAt(int index) {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " +
                                                      elementCount);
        } else if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        // Number of elements after index, which are shifted one place left. The old last slot
        // keeps its value but lies outside size.
        int j = elementCount - index - 1;
        if (j > 0) {
            System.arraycopy(elementData, index + 1, elementData, index, j);
        }
        elementCount--;
    }

    public final void insertElementAt(float obj, int index) {
        int newcount = elementCount + 1;
        // An index equal to size appends. The buffer grows before the tail is shifted right.
        if (index >= newcount) {
            throw new ArrayIndexOutOfBoundsException(index + " > " +
                                                      elementCount);
        }
        if (newcount > elementData.length) {
            grow(newcount);
        }
        System.arraycopy(elementData, index, elementData, index + 1,
                         elementCount - index);
        elementData[index] = obj;
        elementCount++;
    }

    public final void addElement(float obj) {
        int newcount = elementCount + 1;
        if (newcount > elementData.length) {
            grow(newcount);
        }
        elementData[elementCount++] = obj;
    }

    public final void addElements(float[] obj) {
        addElements(obj, 0, obj.length);
    }

    public final void addElements(float[] obj, int start, int length) {
        // The range is clipped to the end of obj. Example: obj length 5, start 3 and length 10
        // copy 2 elements.
        int len = Math.min(start + length, obj.length) - start;
        int newcount  = elementCount + len;
        ensureCapacity(newcount);
        System.arraycopy(obj, start, elementData, elementCount, len);
        elementCount += len;
    }

    public final boolean removeElement(float obj) {
        int i = indexOf(obj);
        if (i >= 0) {
            removeElementAt(i);
            return true;
        }
        return false;
    }

    public final void removeAllElements() {
        // Only the count is reset; capacity and stored values stay.
        elementCount = 0;
    }

    public Object clone() throws CloneNotSupportedException {
        FloatVector c = (FloatVector) super.clone();
        // The clone's buffer is trimmed to size, so its capacity equals size(). expectedSize and
        // capacityIncrement are copied as they are.
        c.elementData = new float[elementCount];
        System.arraycopy(elementData, 0, c.elementData, 0, elementCount);
        return c;
    }
    
    
    public boolean addAll(FloatVector values) {
        if (values == null || values.isEmpty()) {
            return false;
        }

        // Reads the other vector's buffer directly. Adding a vector to itself works because the
        // source array and count are taken before any growth replaces elementData.
        addElements(values.elementData, 0, values.elementCount);

        return true;
    }
    
    
}
