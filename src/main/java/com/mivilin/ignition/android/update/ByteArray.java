package com.mivilin.ignition.android.update;

/**
 * ByteArray encapsulation. It does not clone the internal array, so the array
 * must not be changed after assign
 * 
 */
public class ByteArray {

  /**
   * the internal array, <b>must</b> not be changed after assign
   */
  private byte[] array = null;
  /**
   * start and end are absolute indices into array, with end exclusive.
   */
  private int start = 0;
  private int end = -1;

  /**
   * array stays null and end stays -1, so length() is -1 until the fields are set.
   */
  public ByteArray() {
  }

  /**
   * copy constructor
   * 
   * @param barray
   */
  public ByteArray(ByteArray barray) {
    // Both objects share the same bytes, and only the bounds are independent.
    this.array = barray.array;
    this.start = barray.start;
    this.end = barray.end;
  }

  /**
   * constructor
   * 
   * @param array
   */
  public ByteArray(byte[] array) {
    this.array = array;
    this.start = 0;
    this.end = (array == null ? -1 : array.length);
  }

  /**
   * Creates and returns copy of array content. copy performed to new byte
   * array. Note that this is expensive for larger arrays
   * @return a copy of array, <code>null</code> if array is empty
   */
  public byte[] extractArray() {
    byte[] result = null;
    if (length() > 0) {
      result = new byte[length()];
      System.arraycopy(array, start, result, 0, length());
    }
    return result;
  }

  /**
   * sets the internal array WITHOUT CLONING. DO NOT CHANGE THE ARRAY CONTENT
   * after that
   * 
   * @param array
   */
  public void setArray(byte[] array) {
    // start and end are left unchanged, so they must still fit the new array.
    this.array = array;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public int length() {
    return end - start;
  }
  
  public void copy(ByteArray barray) {
    this.array = barray.array;
    this.start = barray.start;
    this.end = barray.end;
  }

  /**
   * returns true if this array contains the given barray at position start
   * @param barray
   * @return true if the content matches
   */
  public boolean startsWith(ByteArray barray) {
    boolean result = false;
    if (this.length() >= barray.length()) {
      result = true;
      for (int i = 0; i < barray.length(); i++) {
        if (array[start + i] != barray.array[barray.start + i]) {
          result = false;
          break;
        }
      }
    }
    return result;
  }

  /**
   * returns true if this array contains the given array at position start
   * @param array
   * @return true if the content matches
   */
  public boolean startsWith(byte[] array) {
    boolean result = false;
    if (this.length() >= array.length) {
      result = true;

      for (int i = 0; i < Math.min(array.length, this.length()); i++) {
        if (this.array[start + i] != array[i]) {
          result = false;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Return subarray, <code>subArray(3)</code> Equals to
   * <code>normalcode[3..normalcode.length-1]</code>.
   *  negative values returns array unchanged
   * 
   * @param aindex the starting index of subarray. 
   * @return subarray of length of (end-start)
   */
  public ByteArray subArray(int aindex) {
    // aindex is relative to start. An out-of-range index silently keeps the old start.
    ByteArray result = new ByteArray(this);

    if (aindex >= 0 && (this.start + aindex) <= this.end) {
      result.start = this.start + aindex;
    }

    return result;
  }

  /**
   * Return subarray, <code>subArray(3, 5)</code> Equals to
   * <code>normalcode[3..4]</code>.
   *  negative values returns array unchanged
   * 
   * @param from the starting index of subarray. 
   * @param to the ending index
   * @return barray
   */
  public ByteArray subArray(int from, int to) {
    ByteArray result = subArray(from);

    // to is also relative to this.start. Example: with start 10 and end 20, subArray(2, 5) gives
    // start 12 and end 15.
    if (to >= 0 && (this.start + to) <= this.end) {
      result.end = this.start + to;
    }
    return result;
  }

  /**
   * @param index
   * @return the byte at given position. (0 <= index < end-start)
   */
  public byte byteAt(int index) {
    // index is relative to start and must stay below length(). Only the backing array's bounds are
    // checked.
    return array[this.start + index];
  }

  /**
   * @param end the end to set
   */
  public void setEnd(int end) {
    // Unlike subArray, setEnd and setStart take absolute indices into the backing array.
    this.end = end;
  }

  /**
   * @param start the start to set
   */
  public void setStart(int start) {
    this.start = start;
  }
}
