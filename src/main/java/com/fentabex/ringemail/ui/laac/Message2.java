package com.fentabex.ringemail.ui.laac;

import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.Message;

/**
 * Adds no behaviour; it only forwards every argument to the Message constructor unchanged.
 */
public class Message2 extends Message
{
	public Message2(final IDispatchable receiver, final int msgID, final int level, final int tag, final int flags, final Object wParam, final Object lParam, final Object data)
	{
		super(receiver, msgID, level, tag, flags, wParam, lParam, data);
	}
}
