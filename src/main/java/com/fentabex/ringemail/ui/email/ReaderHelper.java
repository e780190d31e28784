/*
 * Escapes text for embedding in generated HTML and builds small HTML fragments from message data.
 * add copies a string into a buffer, turning &, ", < and > into entities and % into %25. create
 * uses add to wrap tagged ranges of a message in links, and makeFrom formats a sender line.
 */
package com.fentabex.ringemail.ui.email;

import com.syvino.mobile.lang.System2;

public class ReaderHelper {
	public static void toBR(StringBuilder sb){
		
	}
	public static StringBuffer add(StringBuffer sb, String str){
		// from marks the start of the run not yet copied, so plain characters are copied in bulk.
		// For "a&b", "a" and then "&amp;" are appended, from becomes 2, and the tail "b" is
		// appended after the loop.
		int from=0, i, len=str.length();
		char c;
		
		for(i=0;i<len;i++){
			c = str.charAt(i);	
			if(c=='&'){
				sb.append(str.substring(from, i));
				sb.append("&amp;");
				from = i+1;
			}
			else
				if(c=='"'){
					sb.append(str.substring(from, i));
					sb.append("&quot;");
					from = i+1;
				}
				else
					if(c=='%'){
						sb.append(str.substring(from, i));
						sb.append("%25");
						from = i+1;
					}
				else
					if(c=='<'){
						sb.append(str.substring(from, i));
						sb.append("&lt;");
						from = i+1;
					}
					else
						if(c=='>'){
							sb.append(str.substring(from, i));
							sb.append("&gt;");
							from = i+1;
						}					
		}
		
		if(from<len)
			sb.append(str.substring(from, len));			
		
		return sb;
	}
	
	/**
	 * Wraps the hot spots of the text into links. The hot tags are tab separated
	 * records of the form "from,to,id,value"; each one becomes
	 * &lt;a href="|id|value"&gt;text from..to&lt;/a&gt;.
	 * @param sb the buffer to append to
	 * @param text the message text
	 * @param hot_tag the hot tag records
	 * @return the content of the buffer
	 */
	public static String create(StringBuffer sb, String text, String hot_tag){
		// Records must come in ascending, non-overlapping order of from, and pos is the end of the
		// text already written. Text "call 555 now" with tags "5,8,Phone,555" gives call <a
		// href="|phone|555">555</a> now.
		int start=0, end=hot_tag.length(), p_end, idx;
		int from, to, pos=0;
        String tag, link;
        
		while(start<end){
			 p_end = hot_tag.indexOf("\t", start);
			 if(p_end==-1) p_end = end;

			 idx = start; 
			 // p_end now points at the last character of the record, so p_end+2 steps past the tab
			 // to the next record.
			 p_end--;
			 
			 /* from */
             
			 idx = hot_tag.indexOf(",", idx);
			 tag = hot_tag.substring(start, idx);
             
			 from = System2.parseInt(tag, 0);
     
			 /* end */
			 start = idx+1;
			 idx = hot_tag.indexOf(",", start);
			 tag = hot_tag.substring(start, idx);
             
			 to = System2.parseInt(tag, 0);

			 // A range past the end of the text stops all later records, but the rest of the text
			 // is still appended below.
			 if(from>=text.length() || to>text.length()) break;
			 if(from<pos){
				 /* overlaps the previous link, skip it */
				 start = p_end+2;
				 continue;
			 }
			 
			 /* append */
			 add(sb, text.substring(pos, from));
             
			 /* build */
			 start = idx+1;
			 idx = hot_tag.indexOf(",", start);
			 tag = hot_tag.substring(start, idx).toLowerCase();
             
			 start = idx+1;
			 link = hot_tag.substring(start, p_end +1);
             
			 sb.append("<a href=\"|");
			 add(sb, tag).append("|");
			 add(sb, link);
			 sb.append("\">");
			 
			 add(sb, text.substring(from, to));
			 sb.append("</a>");
             
			 pos = to;
			 
			 start = p_end+2;
			 
			 // A zero-length range ends processing of every later record.
			 if(from==to)
				 break;
		}
		
		add(sb, text.substring(pos, text.length()));
		
		return sb.toString();
	}
	
	/**
	 * Builds "Display name &lt;address&gt;", quoting display names that contain a comma.
	 * @param from The email address
	 * @param addr The display name, can be blank
	 * @return
	 */
	public static String makeFrom(String from, String addr){
		StringBuffer sb = new StringBuffer();
		
		if( "".equals(from) ){
			from = addr;
			addr = "";
		}
		
		if(!"".equals(addr)){
			if(addr.indexOf(",")!=-1) sb.append('"');
			sb.append(addr);
			if(addr.indexOf(",")!=-1) sb.append('"');
			sb.append(" <").append(from).append(">");
		}
		else
			sb.append(from);
		
		return sb.toString(); 
	}
}
