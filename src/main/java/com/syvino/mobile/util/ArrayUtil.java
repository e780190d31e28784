package com.syvino.mobile.util;

import com.syvino.mobile.lang.Comparable2;
import com.syvino.mobile.lang.Comparator2;

/**
 * Stable merge sort in the style of java.util.Arrays, ordering by a "positive means belongs
 * before" rule. Callers pass the same data in both arrays; dest receives the result and src is
 * scratch.
 */
public class ArrayUtil {

  /**
   * Ranges shorter than this many elements are insertion sorted instead of split further.
   */
  private static final int INSERTIONSORT_THRESHOLD = 7;
  private ArrayUtil() { }

  private static void swap(Object[] x, int a, int b) {
    Object t = x[a];
    x[a] = x[b];
    x[b] = t;
  }

  private static void swap(int[] x, int a, int b) {
    int t = x[a];
    x[a] = x[b];
    x[b] = t;
  }

  /**
   * Both arrays must hold the same first length elements; src is overwritten as scratch.
   */
  public static void sort(int[] dest, int length, int[] src, boolean desc) {
    mergeSort(src, dest, 0, length, 0, desc);
  }

  /**
   * Comparator2.compare must return a positive value when its first argument belongs before its
   * second.
   */
  public static void sort(Object[] a, int length, Object[] bsrc, Comparator2 c) {
    mergeSort(bsrc, a, 0, length, 0, c);
  }

  public static void sort(Object[] dest, int length, Object[] src) {
    mergeSort(src, dest, 0, length, 0, false);
  }

  public static void sort(Object[] dest, int length, Object[] src, boolean desc) {
    mergeSort(src, dest, 0, length, 0, desc);
  }

  // Positive when x belongs before y: x < y unless desc, x > y if desc
  static int compare(int x, int y, boolean desc) {
    int i = -1;
    if (desc) {
      i = 1;
    }

    // Example: compare(2, 5, false) gives 1, compare(2, 5, true) gives -1, and equal values give
    // 0.
    return (x < y) ? -1*i : ((x == y) ? 0 : 1*i);
  }


  private static void mergeSort(int[] src, int[] dest, int low, int high, int off, boolean desc) {
  int length = high - low;

  // Insertion sort on smallest arrays
  if (length < INSERTIONSORT_THRESHOLD) {
      // Only a strictly positive result moves an element left, so equal elements keep their order.
      for (int i=low; i<high; i++)
          for (int j=i; j>low && compare(dest[j], dest[j-1], desc)>0; j--)
              swap(dest, j, j-1);
      return;
  }

  // Recursively sort halves of dest into src
  int destLow  = low;
  int destHigh = high;
  // With off always 0 from the public entry points, src and dest indices stay the same.
  low  += off;
  high += off;
  int mid = (low + high) >>> 1;
  // Roles swap on each level: the halves are sorted into src so that they can be merged back into
  // dest.
  mergeSort(dest, src, low, mid, -off, desc);
  mergeSort(dest, src, mid, high, -off, desc);

  // If list is already sorted, just copy from src to dest.  This is an
  // optimization that results in faster sorts for nearly ordered lists.
  if (compare(src[mid], src[mid-1], desc)<=0) {
     System.arraycopy(src, low, dest, destLow, length);
     return;
  }

  // Merge sorted halves (now in src) into dest
  for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
    // Taking from p on ties keeps the sort stable; q >= high means the right half is used up.
    if (q >= high || p < mid && compare(src[q], src[p], desc)<=0)
        dest[i] = src[p++];
    else
        dest[i] = src[q++];
  }
}

  /**
   * Sorts dest[low..high); src holds a copy of the same data and is used
   * as scratch space while merging.
   */
  private static void mergeSort(Object[] src, Object[] dest, int low, int high, int off, boolean desc) {
      int length = high - low;

      // Insertion sort on smallest arrays
      if (length < INSERTIONSORT_THRESHOLD) {
          // Elements must implement Comparable2, or the cast throws ClassCastException.
          for (int i=low; i<high; i++)
              for (int j=i; j>low; j--) {
                  int i1 = 1;
                  if (desc) {
                    i1 = -1;
                  }

                  // compareTo is negated only when desc is set: by the class's rule a positive
                  // compareTo moves the receiver first, so sort() puts larger elements first and
                  // rsort() smaller ones, the order SummaryList and its readers rely on.
                  if (((Comparable2)dest[j]).compareTo(dest[j-1])*i1>0) {
                    swap(dest, j, j-1);
                  } else {
                    break;
                  }
              }
          return;
      }

      // Recursively sort halves of dest into src
      int destLow  = low;
      int destHigh = high;
      low  += off;
      high += off;
      int mid = (low + high) >>> 1;
      mergeSort(dest, src, low, mid, -off, desc);
      mergeSort(dest, src, mid, high, -off, desc);

      // If list is already sorted, just copy from src to dest.  This is an
      // optimization that results in faster sorts for nearly ordered lists.
      int i1 = 1;
      if (desc) {
        i1 = -1;
      }

      // If the first element of the right half does not belong before the last of the left, the
      // halves are already in order.
      if (((Comparable2)src[mid]).compareTo(src[mid-1])*i1<=0) {
         System.arraycopy(src, low, dest, destLow, length);
         return;
      }

      // Merge sorted halves (now in src) into dest
      for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
          if (q<high) {
            if (p<mid) {
              i1 = 1;
              if (desc) {
                i1 = -1;
              }

              if (((Comparable2)src[q]).compareTo(src[p])*i1<=0) {
                dest[i] = src[p++];
              } else {
                dest[i] = src[q++];
              }
            } else {
              dest[i] = src[q++];
            }
          } else {
            // The right half is used up here, so the rest comes from the left half.
            dest[i] = src[p++];
          }
      }
  }

  private static void mergeSort(Object[] src, Object[] dest, int low, int high, int off, Comparator2 comparator) {
      int length = high - low;

      // Insertion sort on smallest arrays
      if (length < INSERTIONSORT_THRESHOLD) {
          for (int i=low; i<high; i++)
              for (int j=i; j>low && comparator.compare(dest[j], dest[j-1])>0; j--)
                  swap(dest, j, j-1);
          return;
      }

      // Recursively sort halves of dest into src
      int destLow  = low;
      int destHigh = high;
      low  += off;
      high += off;
      int mid = (low + high) >>> 1;
      mergeSort(dest, src, low, mid, -off, comparator);
      mergeSort(dest, src, mid, high, -off, comparator);

      // If list is already sorted, just copy from src to dest.  This is an
      // optimization that results in faster sorts for nearly ordered lists.
      if (comparator.compare(src[mid], src[mid-1])<=0) {
         System.arraycopy(src, low, dest, destLow, length);
         return;
      }

      // Merge sorted halves (now in src) into dest
      for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
          if (q >= high || p < mid && comparator.compare(src[q], src[p])<=0)
              dest[i] = src[p++];
          else
              dest[i] = src[q++];
      }
  }
}
