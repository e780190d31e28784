/*
 * Pairs a RecipientInfo with a selection flag that list taps toggle.
 */
package com.fentabex.ringemail.ui.contact;

import com.fentabex.pushclient.struct.RecipientInfo;

public class RecipientItem
{
	public boolean flag_selected;
    public RecipientInfo info;
    
    public RecipientItem(RecipientInfo info)
    {
        this.info = info;
    }
}
