/*
 * Static text helpers that split a string on one separator into an array, a DataMap or a FastList,
 * and fill numbered {n} placeholders in a message. Others zero-pad numbers to two digits, render
 * byte counts and build bold key/value lines. The three split methods share one loop and keep
 * empty pieces, so "a,,b" on ',' gives "a", "" and "b". A trailing separator adds a final empty
 * piece.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.StringBuffer2;
import com.syvino.mobile.lang.System2;

public class TextFormat
	{
	/**
	 * k must be at least the number of pieces (separators plus one); unused slots stay null.
	 */
	public static String[] explode(String token, char separator, int k)
		{
		String[] list = new String[k];
		int start = 0;
		int len = token.length();
		int index = 0;
		while(start < len)
			{
			int offset = token.indexOf(separator, start);
			if(offset == -1)
				break;
			list[index++] = token.substring(start, offset);
			start = offset + 1;
			}
		list[index++] = token.substring(start);
		return list;
		}

	/**
	 * Pieces go to DataMap keys 0, 1, 2 and so on, in order.
	 */
	public static DataMap explodeToDataMap(String token, char separator)
		{
		DataMap list = new DataMap();
		int start = 0;
		int len = token.length();
		int index = 0;
		while(start < len)
			{
			int offset = token.indexOf(separator, start);
			if(offset == -1)
				break;
			list.set(index++, token.substring(start, offset));
			start = offset + 1;
			}
		list.set(index++, token.substring(start));
		return list;
		}

	public static FastList explode(String token, char separator)
		{
		FastList list = new FastList(4);
		int start = 0;
		int len = token.length();
		while(start < len)
			{
			int offset = token.indexOf(separator, start);
			if(offset == -1)
				break;
			list.addElement(token.substring(start, offset));
			start = offset + 1;
			}
		list.addElement(token.substring(start));
		return list;
		}

	public static String format(String message, Object argv1, Object argv2, Object argv3)
		{
		return format(message, new Object[] { argv1, argv2, argv3});
		}

	public static String format(String message, Object argv1, Object argv2)
		{
		return format(message, new Object[] { argv1, argv2});
		}

	public static String format(String message, Object argv1)
		{
		return format(message, new Object[] {argv1} );
		}

	/**
	 * Copies the text between placeholders as it is. {n} inserts args[n] (a null argument adds
	 * nothing) and {n,z} inserts args[n] padded to two digits. {n,p,a,b} inserts a when args[n]
	 * parses to 1, otherwise b, so "{0,p,item,items}" gives "item" for 1 and "items" for 3. Only
	 * one digit is read, so indexes run from 0 to 9, and placeholders are dropped when args is
	 * null.
	 */
	public static String format(String message, Object[] args)
		{
		StringBuffer output = new StringBuffer();
		int start = 0, length = message.length();
		while(start < length) 
			{
			int bracket_start, bracket_end;
			if((bracket_start = message.indexOf("{", start)) == -1) 
				break;
			bracket_end = message.indexOf("}", bracket_start);
			if(bracket_end == -1)
				break;

			output.append(message.substring(start, bracket_start));

			int key = message.charAt(bracket_start + 1) - '0';
			if(args != null) 
				{
				// key is negative for characters below '0'; that case and out-of-range indexes are
				// echoed back as literal braces.
				if (key < 0 || key >= args.length) 
					{
					output.append("{").append(key).append("}");
					}
				else
					{
					// A comma after the digit selects a style letter; letters other than z and p
					// append nothing.
					if(message.charAt(bracket_start + 2) == ',') 
						{
						if(message.charAt(bracket_start + 3) == 'z') 
							{
							// The cast requires args[key] to be an Integer for the z style.
							output.append(two_d(((Integer)args[key]).intValue()));
							}
						else if(message.charAt(bracket_start + 3) == 'p') 
							{
							if(System2.parseInt(String.valueOf(args[key]), 0) == 1) 
								{
								output.append(message.substring(bracket_start + 5, message.indexOf(',', bracket_start + 5)));
								}
							else
								{
								output.append(message.substring(message.indexOf(',', bracket_start + 5) + 1, bracket_end));
								}
							}
						} 
					else if(args[key] != null) 
						{
						output.append(args[key]);
						}
					}
				}
			// An unclosed brace stops scanning above, so the rest is copied as literal text.
			start = bracket_end + 1;
			}
		output.append(message.substring(start, length));
		return output.toString();
		}

	/**
	 * Pads values below 10 with a leading zero: 7 gives "07" and 12 gives "12".
	 */
	public static String two_d(int i) 
		{
		return ((i - 10) < 0) ? ("0" + i) : String.valueOf(i);
		}
		
	/**
	 * Gives bytes under 1024, KB from 1024, and MB once the whole KB count passes 1024, with the
	 * fraction in truncated hundredths. For 1536, 1536 % 1024 = 512 and 512*100/1024 = 50, giving
	 * "1.50 KB".
	 */
	public static String makeSize(int size)
		{
		long KBytes = size/1024;
		String size_str = KBytes < 1 ? size + " bytes" : KBytes+"."+ two_d(size%1024*100/1024) +" KB";
		if(KBytes > 1024)
			{
			long MBytes = size/1048576;
			KBytes = size%1048576*100/1048576;
			size_str = MBytes+"."+ two_d((int) KBytes) +" MB";
			}
		return size_str;
		}


	/**
	 * Appends the key wrapped in <b> tags, then the value and a newline.
	 */
	public static void makeDetail(StringBuffer2 buffer, String key, String value)
		{
		buffer.append("<b>").append(key).append("</b>");
		buffer.append(value).append("\n");
		}

	}
