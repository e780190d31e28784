/*
 * A stack on FastList whose top is the element at index size()-1: push adds it through addElement,
 * and pop reads peek and then removes that index. peek(n) looks n places below the top, so peek(0)
 * equals peek().
 */
package com.syvino.mobile.util;

public class Stack extends FastList
	{
	public Object push(Object object)
		{
		addElement(object);
		return object;
		}

	public Object pop()
		{
		Object object = peek();
		removeElementAt(size() - 1);
		return object;
		}

	public void pop(Object object)
		{
		removeElement(object);
		}

	public synchronized Object peek()
		{
		return elementAt(size() - 1);
		}

	public synchronized Object peek(int peek)
		{
		return elementAt(size() - 1 - peek);
		}

	}
