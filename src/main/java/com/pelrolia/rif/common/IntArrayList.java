package com.pelrolia.rif.common;

/**
 * A fixed-size list of ints backed by the array it is given.
 */
public class IntArrayList {
  private final int[] mValues;

  public IntArrayList(int[] values) {
    mValues = values;
  }

  public void set(int index, int value) {
    mValues[index] = value;
  }

  public int get(int index) {
    return mValues[index];
  }
}
