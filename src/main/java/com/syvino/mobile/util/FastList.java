/*
 * A Vector whose backing array is exposed and extended with bulk append, insert, range removal and
 * merge-sort helpers that work directly on elementData and elementCount. The overridden and bulk
 * mutators bump the public mod_count counter, except setSize, yet the Itr cursor never checks it.
 * Sorting copies the live elements into a scratch array and lets ArrayUtil merge them back into
 * elementData.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.Comparator2;

import java.util.NoSuchElementException;
import java.util.Vector;

public class FastList extends Vector {
  public int mod_count;

  public FastList() {
  }

  public FastList(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Copies references only; the new list shares its element objects with list.
   */
  public FastList(FastList list) {
    this(list.size());
    append(list.elementData, 0, list.elementCount);
  }

  /**
   * Index cursor over the live list; lastRet is -1 until next() succeeds and again after remove(),
   * which makes a second remove() throw.
   */
  public class Itr {
    int cursor		= 0;
    int lastRet		= -1;

    final void checkForComodification() {
      // Concurrent modification is not checked
    }

    public Itr(int cursor) {
      this.cursor = cursor;
    }

    public boolean hasNext() {
      return cursor < size();
    }

    /**
     * An index past the end surfaces from elementAt as an IndexOutOfBoundsException and becomes
     * NoSuchElementException.
     */
    public Object next() {
      checkForComodification();
      try {
        Object next = elementAt(cursor);
        lastRet = cursor++;
        return next;
      } catch (IndexOutOfBoundsException e) {
        checkForComodification();
        throw new NoSuchElementException();
      }
    }

    /**
     * mod_count rises before the state check, and removeElementAt raises it again. Stepping the
     * cursor back makes the element after the removed one the next returned.
     */
    public void remove() {
      mod_count++;
      if (lastRet == -1)
        throw new IllegalStateException();
      checkForComodification();
      removeElementAt(lastRet);
      if (lastRet < cursor)
        cursor--;
      lastRet = -1;
    }
  }

  public void setElementAt(Object obj, int index) {
    mod_count++;
    super.setElementAt(obj,index);
  }

  public void removeElementAt(int index) {
    mod_count++;
    super.removeElementAt(index);
  }

  public void insertElementAt(Object obj, int index) {
    mod_count++;
    super.insertElementAt(obj,index);
  }

  public void addElement(Object obj) {
    mod_count++;
    super.addElement(obj);
  }

  public boolean removeElement(Object obj) {
    mod_count++;
    return super.removeElement(obj);
  }

  public void removeAllElements() {
    mod_count++;
    super.removeAllElements();
  }

  /**
   * Sets the count directly without touching mod_count: growing exposes whatever the slots hold,
   * shrinking leaves old references in elementData.
   */
  public void setSize(int count) {
    ensureCapacity(count);
    elementCount = count;
  }

  public void clear() {
    removeAllElements();
  }

  public FastList duplicate() {
    FastList clone = new FastList(1);
    clone.append(this);
    return clone;
  }

  public void append(Object[] objects) {
    mod_count++;
    ensureCapacity(size() + objects.length);
    System.arraycopy(objects, 0, elementData, size(), objects.length);
    elementCount += objects.length;
  }

  public void append(Object[] objects,int off,int len) {
    mod_count++;
    ensureCapacity(size() + len);
    System.arraycopy(objects, off, elementData, size(), len);
    elementCount += len;
  }

  public void append(FastList vector) {
    mod_count++;
    ensureCapacity(size() + vector.size());
    System.arraycopy(vector.getArray(), 0, elementData, size(), vector.size());
    elementCount += vector.size();
  }

  /**
   * Shifts the tail right before copying in. Example: [a,b,c] with [x,y] at 1 moves b,c to slots 3
   * and 4, then writes x,y, giving [a,x,y,b,c].
   */
  public synchronized void copy(FastList vector, int location) {
    mod_count++;
    ensureCapacity(size() + vector.size());
    System.arraycopy(elementData, location, elementData, location + vector.size(), size()-location);
    System.arraycopy(vector.getArray(), 0, elementData, location, vector.size());
    elementCount += vector.size();
  }

  /**
   * Shifts the tail left over the removed range; slots past the new count keep old references.
   * Example: [a,b,c,d,e] with start 1, count 2 gives [a,d,e].
   */
  public synchronized void truncate(int start,int count) {
    mod_count++;
    System.arraycopy(elementData, start + count, elementData, start, size()-start-count);
    elementCount -= count;
  }

  /**
   * Live backing array; its length can exceed size(), so only the first size() slots are elements.
   */
  public Object[] getArray() {
    return elementData;
  }

  public Itr iterate(int index) {
    return new Itr(index);
  }

  public Itr iterate() {
    return new Itr(0);
  }

  public void sort(Comparator2 comparator) {
    Object[] array = new Object[elementCount];
    copyInto(array);
    ArrayUtil.sort(elementData,elementCount,array,comparator);
  }

  /**
   * The snapshot is scratch space for ArrayUtil, which writes the sorted order back into
   * elementData; sort() and rsort() cast every element to Comparable2.
   */
  public void sort() {
    Object[] array = new Object[elementCount];
    copyInto(array);
    ArrayUtil.sort(elementData,elementCount,array);
  }

  public void rsort() {
    Object[] array = new Object[elementCount];
    copyInto(array);
    ArrayUtil.sort(elementData,elementCount,array,true);
  }
}
