/*
 * An OK/Cancel dialog builder with one text field; subclasses implement onOkClicked to receive the
 * typed text.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
	private final EditText inputField;

	public PromptDialog(Context context, String title, String message)
	{
		super(context);

		setTitle("");
		setMessage(message);

		this.inputField = new EditText(context);
		this.setView(inputField);

		setPositiveButton("Ok", this);

		setNegativeButton("Cancel", this);
	}

	abstract public boolean onOkClicked(String input);

	public void onCancelClicked(DialogInterface obj)
	{
		// default implementation
		try {
			obj.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * OK passes the field's text to onOkClicked and dismisses only when that returns true; any
	 * other button goes to onCancelClicked, and errors from dismiss are swallowed.
	 */
	public void onClick(DialogInterface obj, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (onOkClicked(inputField.getText().toString()))
				try {
					obj.dismiss();
				} catch (Exception e) {
				}
		}
		else
			onCancelClicked(obj);
	}
}
