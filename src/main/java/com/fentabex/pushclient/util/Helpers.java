/*
 * Builds a sender string and quotes any sender containing a comma: makeFrom("m", "Doe, J") gives
 * "Doe, J" <m>. An empty mail makes the sender the bare result.
 */
package com.fentabex.pushclient.util;

public class Helpers {

	public static String makeFrom(String mail, String sender) {
		StringBuffer sb = new StringBuffer();
		
		if("".equals(mail)) {
			mail=sender;
			sender="";
		}
	
		if(!"".equals(sender)) {
			if(sender.indexOf(",")!=-1)
				sb.append('"');
	
			sb.append(sender);
						
			if(sender.indexOf(",")!=-1)
				sb.append('"');
			
			sb.append(" <").append(mail).append(">");
		} else {
			sb.append(mail);
		}
		
		return sb.toString();
	}
	
	
}
