package com.syvino.mobile.lang;

public class StringBuffer2 {
	
	public char[] value;
	public int count;
	
	/**
	 * Constructs a string buffer with no characters in it and an initial
	 * capacity of 24 characters.
	 */
	public StringBuffer2() {
		value = new char[16 + 8];
	}
	
	/**
	 * Constructs a string buffer so that it represents the same sequence of
	 * characters as the string argument; in other words, the initial contents
	 * of the string buffer is a copy of the argument string. The initial
	 * capacity of the string buffer is the length of the string argument.
	 */
	public StringBuffer2(String t) {
		// An empty string leaves value at length 0, so the first append must grow the array.
		char[] str_value = t.toCharArray();
		value = str_value;
		count = str_value.length;
	}
	
	public StringBuffer2(StringBuffer message) {
		String noerror = message.toString();
		char[] str_value = noerror.toCharArray();
		value = str_value;
		count = str_value.length;
	}
	
	public int length () {
		return count; 
	}
	
	public char charAt (int i) {
		return value[i];
	}
	
	/**
	 * Appends the string representation of the int argument to the string buffer.
	 * 
	 * The argument is converted to a string as if by the method String.valueOf(i),
	 * and the characters of that string are then appended to this string buffer.
	 */
	public StringBuffer2 append(int i) {
		return append(String.valueOf(i));
	}
	
	/**
	 * Appends the string representation of the char argument to this string buffer.
	 * 
	 * The argument is appended to the contents of this string buffer. The length of this
	 * string buffer increases by 1.
	 */
	public StringBuffer2 append(char c) {
		return append(String.valueOf(c));
	}
	
	/**
	 * Appends the specified string to this string buffer.
	 * 
	 * The characters of the String argument are appended, in order, to the contents of 
	 * this string buffer, increasing the length of this string buffer by the length of 
	 * the argument. If str is null, then the four characters "null" are appended.
	 */
	public StringBuffer2 append(String str) {
		if (str == null) str = "null";
		int len = str.length();
		if (len == 0) return this;
		int newcount = count + len;
		// The check guards against int overflow of count plus len.
		if (newcount > count) ensureCapacity(newcount);
		str.getChars(0, len, value, count);
		count = newcount;
		return this;
	}
	
	/**
	 * Escapes &, <, > and " and then appends the result. Example: a<b becomes a&lt;b. Single
	 * quotes are left as they are.
	 */
	public StringBuffer2 appendHtml(String str) {
		if (str == null) str = "null";
		int length = str.length();
		StringBuffer sb = new StringBuffer();
		int j = 0;
		for(int i=0; i<length; i++) {
			char c = str.charAt(i);
			if (c == '&') {
				// Copies the plain run since the last escape, then moves j past the escaped char.
				sb.append(str.substring(j, i)); j=i+1;
				sb.append("&amp;");
			} else
			if (c == '<') {
				sb.append(str.substring(j, i)); j=i+1;
				sb.append("&lt;");
			} else
			if (c == '>') {
				sb.append(str.substring(j, i)); j=i+1;
				sb.append("&gt;");
			} else
			if (c == '"') {
				sb.append(str.substring(j, i)); j=i+1;
				sb.append("&quot;");
			}
		}
		if (j < length) sb.append(str.substring(j, length));
		str = sb.toString();
		int len = str.length();
		if (len == 0) return this;
		int newcount = count + len;
		if (newcount > count) ensureCapacity(newcount);
		str.getChars(0, len, value, count);
		count = newcount;
		return this;
	}
	
	/**
	 * Characters are copied from this string buffer into the destination
	 * character array dst. The first character to be copied is at index
	 * srcBegin; the last character to be copied is at index srcEnd-1 (thus
	 * the total number of characters to be copied is srcEnd-srcBegin). The
	 * characters are copied into the subarray of dst starting at index dstBegin
	 * and ending at index:
	 * 
	 *     dstbegin + (srcEnd-srcBegin) - 1
	 */
	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd-srcBegin);
	}
	
	/**
	 * Ensures that the capacity of the buffer is at least equal to the specified
	 * minimum. If the current capacity of this string buffer is less than the
	 * argument, then a new internal array is allocated with greater capacity.
	 * The new capacity is the larger of:
	 * 
	 * The minimumCapacity argument. Twice the old capacity, plus 2.
	 */
	public void ensureCapacity(int minimumCapacity) {
		if (minimumCapacity > value.length) {
			expandCapacity(minimumCapacity);
		}
	}
	
	/**
	 * Doubles and adds 2; a negative result means int overflow and is clamped to
	 * Integer.MAX_VALUE. Example: a length of 24 grows to 50.
	 */
	void expandCapacity(int minimumCapacity) {
		int newCapacity = (value.length + 1) * 2;
		if (newCapacity < 0) newCapacity = Integer.MAX_VALUE;
		else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}
		char newValue[] = new char[newCapacity];
		System.arraycopy(value, 0, newValue, 0, Math.min(value.length, newCapacity));
		value = newValue;
	}
	
	/**
	 * Overwrites the characters of this buffer starting at start_index with the
	 * characters of the specified String. The buffer is not enlarged and the
	 * length is not changed.
	 */
	public void replace(int start_index, String text) {
		// No bounds check against count, so text past count changes the array without changing the
		// length.
		char[] v = text.toCharArray();
		int len = v.length;
		System.arraycopy(v, 0, value, start_index, len);
	}
	
	/**
	 * Returns a new String that contains a subsequence of characters 
	 * currently contained in this string buffer. The substring begins
	 * at the specified start and extends to the character at index end - 1. 
	 */
	public String substring(int start, int end) {
		return new String(value, start, end - start);
	}
	
	/**
	 * Converts to a string representing the data in this string buffer.
	 * A new String is allocated and initialized to contain the character
	 * sequence currently represented by this string buffer. This string
	 * is then returned. Subsequent changes to the string buffer do not
	 * affect the contents of the String.
	 */
	public synchronized String toString() {
		return new String(value, 0, count);
	}
}
