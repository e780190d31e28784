package com.syvino.mobile.util;

/**
 * A node of LinkedList's circular chain.
 */
class Entry {

	Object element;
	Entry next;
	Entry previous;

	Entry(Object element) {
		this.element = element;
	}

	Entry(Object element, Entry next, Entry previous) {
		this.element = element;
		this.next = next;
		this.previous = previous;
	}
}
