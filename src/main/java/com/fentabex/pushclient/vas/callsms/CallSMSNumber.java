/*
 * Represents a telephone entry or a group. compareTo orders entries by getComparator's string, and
 * equals matches groups by name and other entries by tel.
 */
package com.fentabex.pushclient.vas.callsms;

import com.syvino.mobile.lang.Comparable2;
import com.syvino.mobile.lang.System2;

public class CallSMSNumber implements Comparable2 {
	
	public String name;
	public String tel_only;
	public int prefix;
	public String country;
	public String tel;
	public boolean group;
	
	public CallSMSNumber() {}
	
	public CallSMSNumber(String name, String tel, boolean group) {
		this.name=name;
		this.tel=tel;
		this.group=group;
	}
	
	public String get_destination() {
		return group?name:tel;
	}
	
	public int compareTo(Object other) {
		CallSMSNumber o=(CallSMSNumber)other;
		return getComparator().compareTo(o.getComparator());
	}
	
	/**
	 * Groups use name; other entries use name when System2.not_empty accepts it, else tel.
	 */
	public String getComparator() {
		return (group)?name:((System2.not_empty(name))?name:tel);
	}
	
	public boolean equals(Object arg0) {
		CallSMSNumber other=(CallSMSNumber)arg0;
		
		boolean result=true;
		// Two groups match on name, two non-groups on tel, and a group and a non-group never
		// match; a null field on either side gives false.
		if (other.group && group) {
			result=other.name != null && name != null && other.name.equals(name);
		} else if ( !(other.group ^ group) ) {
			result=other.tel != null && tel != null && other.tel.equals(tel);
		} else {
			result=false;
		}
				
		return result;
	}
}
