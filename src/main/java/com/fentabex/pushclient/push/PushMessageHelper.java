/*
 * Formats sender display text and maps item type names to folder numbers and back. Each name
 * builder first moves sender into mail when mail is empty, and falls back to mail alone when
 * sender is empty.
 */
package com.fentabex.pushclient.push;

public class PushMessageHelper
{
    /**
     * A sender containing a comma is wrapped in double quotes, so ("a@b", "Doe, J") gives Doe, J
     * in quotes, and ("", "x@y") gives x@y.
     */
    public static String makeName(String mail,String sender)
    {
        StringBuffer sb = new StringBuffer();
        if("".equals(mail))
        {
        	mail = sender;
        	sender = "";
        } 

        if(!"".equals(sender))
        {
        	if(sender.indexOf(",")!=-1) sb.append('"');
        	sb.append(sender);
        	if(sender.indexOf(",")!=-1) sb.append('"');
        }
        else
        	sb.append(mail);            
    	
    	return sb.toString();
    }
    
    /**
     * Adds the address in angle brackets after the sender, so ("a@b", "Ann") gives Ann <a@b>.
     */
    public static String makeFrom(String mail,String sender)
    {
        StringBuffer sb = new StringBuffer();
        if("".equals(mail))
        {
        	mail = sender;
        	sender = "";
        } 

        if(!"".equals(sender))
        {
        	if(sender.indexOf(",")!=-1) sb.append('"');
            sb.append(sender);
            if(sender.indexOf(",")!=-1) sb.append('"');
            sb.append(" <").append(mail).append(">");
        }
        else
            sb.append(mail);            
    	
    	return sb.toString();
    }

    /**
     * Produces the same text as makeFrom(mail, sender), but clears and refills the caller's
     * buffer, discarding its earlier content.
     */
    public static String makeFrom(StringBuffer sb,String mail,String sender)
    {
    	sb.setLength(0);
        if("".equals(mail))
        {
        	mail = sender;
        	sender = "";
        } 

        if(!"".equals(sender))
        {
        	if(sender.indexOf(",")!=-1) sb.append('"');
            sb.append(sender);
            if(sender.indexOf(",")!=-1) sb.append('"');
            sb.append(" <").append(mail).append(">");
        }
        else
            sb.append(mail);            
    	
    	return sb.toString();
    }
    
    public static int typeToFolder(String type)
    {
        return "mail".equals(type)   ? 0 : 
               "usr".equals(type)    ? 1 : 
               "sys".equals(type)    ? 2 :
               "draft".equals(type)  ? 3 :
               "sent".equals(type)   ? 4 : 
               "outbox".equals(type) ? 5 : 
            -1;
    }
    
    /**
     * Indexes a fixed table, so folders 5 to 7 all give "mail", not "outbox". An index outside 0
     * to 7 is caught and yields null.
     */
    public static String folderToType(int type)
    {
    	String str = null;
    	try{
    	str = (new String[] {"mail","usr","sys","draft","sent","mail","mail","mail"})[type];
    	}catch(Exception e){}
    	return str;
    }

}
