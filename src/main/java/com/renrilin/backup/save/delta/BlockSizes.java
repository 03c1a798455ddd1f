/*
 * Holds distinct block sizes sorted largest first, so first() returns the largest size; adding a
 * size already present does nothing because the comparator returns 0 for equal values.
 */
package com.renrilin.backup.save.delta;

import java.util.Comparator;
import java.util.TreeSet;

public class BlockSizes extends TreeSet<Integer> {

  private static final long serialVersionUID = -6587180263782969850L;
  private static final Comparator<Integer> SIZE_COMPARATOR = new SizeComparator();

  public BlockSizes() {
    super(SIZE_COMPARATOR);
  }

  private static class SizeComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer o1, Integer o2) {
      int firstVal = o1.intValue();
      int secondVal = o2.intValue();
      // Reversed comparison: a larger value sorts earlier, e.g. 8192 comes before 4096.
      return (secondVal < firstVal ? -1 : (secondVal == firstVal ? 0 : 1));
    }
  }
}
