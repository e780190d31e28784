/*
 * One message entry point with a code, three ints and three objects; NULL ignores all messages,
 * returning 0.
 */
package com.syvino.mobile.lang;

public interface IDispatchable {
	
	IDispatchable NULL = new IDispatchable() {
		public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
			return 0;
		}
	};
	
	int invoke(final int msg, final int n1, final int n2, final int n3, final Object o1, final Object o2, final Object o3);
}
