/*
 * One row of a composer's recipient list: either a parsed address tagged To, Cc or Bcc, or a
 * display marker carrying only a label. Equality and ordering compare the type digit followed by
 * the display text, and compareTo reverses that order.
 */
package com.fentabex.pushclient.struct;

import com.syvino.mobile.lang.Comparable2;

public class RecipientEntry implements Comparable2
{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TO = 1;
    public static final int TYPE_CC = 2;
    public static final int TYPE_BCC = 3;
    
    /**
     * Marks label-only rows; they have no recipient, so code that reads recipient must check this
     * first, as toString does.
     */
    public boolean flag_display_marker;
    
    public String label;
    
    public RecipientInfo recipient; 
    public int recipient_type;
    
    public int sync_origin = 1;
    
    public boolean flag_selected;
    
    public RecipientEntry(){}
    public RecipientEntry(RecipientInfo rci,int type)
    {
        recipient        = rci;
        recipient_type   = type;
    }
    /**
     * Uses the first parsed address; if parsing throws, the raw text is kept in a RecipientInfo
     * built with an empty first argument, so the parse exception does not escape.
     */
    public RecipientEntry(String email,int type) throws AddressException
    {
        try {
            recipient = RecipientInfo.parse(email,false,false)[0];
        }
        catch(AddressException e) {
            recipient = new RecipientInfo("",email);
        }
        recipient_type = type;
    }
    
    public static RecipientEntry createLabel(String label, int type) {
        RecipientEntry out = new RecipientEntry();
        out.label = label;
        out.recipient_type = type;
        out.flag_display_marker = true;
        return out;
    }
    
    public String toString()
    {
        String s = flag_display_marker ? label : recipient.get_display();
        return s;
    }
    
    /**
     * Example: a Cc entry displaying "Ann" gives "2Ann"; a marker has no recipient, so it gives
     * just "2".
     */
    private String get_comparison()
    {
        String s = String.valueOf(recipient_type);
        if(recipient != null) s += recipient.get_display();
        return s;
    }

    public boolean equals(Object o)
    {
        RecipientEntry entry = (RecipientEntry)o;
        return get_comparison().equals(entry.get_comparison());
    }
    public int compareTo(Object o)
    {
        RecipientEntry other = (RecipientEntry)o;
        // Negated so that sorting puts larger comparison strings first.
        return - get_comparison().compareTo(other.get_comparison());
    }
}
