/*
 * Fans each invoke() call out to a vector of registered IDispatchable targets and ORs their
 * results; every access locks that vector.
 */
package com.syvino.mobile.lang;

import java.util.Vector;

public class Dispatchables implements IDispatchable {
	
	final Vector dispatchables = new Vector();
	
	public Dispatchables() {
		super();
	}
	
	/**
	 * Skips a target that is already registered, compared by identity, so each target is called
	 * once per invoke.
	 */
	public void add_dispatchable(IDispatchable target) {
		synchronized(dispatchables) {
			for(int i=0; i<dispatchables.size(); i++) {
				IDispatchable disp = (IDispatchable) dispatchables.elementAt(i);
				if (disp == target) {
					return;
				}
			}
			dispatchables.addElement(target);
		}
	}
	
	public void remove_dispatchable(IDispatchable target) {
		synchronized(dispatchables) {
			dispatchables.removeElement(target);
		}
	}
	
	public void addDispatchable(IDispatchable target) {
		add_dispatchable(target);
	}
	
	public void removeDispatchable(IDispatchable target) {
		remove_dispatchable(target);
	}
	
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		synchronized(dispatchables) {
			int ret = 0;
			// Walks a snapshot, so targets added or removed during a call don't disturb the loop;
			// results 1 and 4 combine to 5, and an empty list gives 0.
			IDispatchable[] d = new IDispatchable[dispatchables.size()];
			dispatchables.copyInto(d);
			for(int i=0,l=d.length; i<l; i++) {
				ret |= d[i].invoke(msg, n1, n2, n3, o1, o2, o3);
			}
			return ret;
		}
	}
}
