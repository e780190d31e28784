/*
 * Builds AlertDialogs of five kinds: confirm, input, list, information and alert. Each is returned
 * created but not shown, so the caller must call show.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fentabex.wl.R;

public class DialogBuilder {
	public static AlertDialog createConfirmDialog(Context context,int iconId, CharSequence title, CharSequence description,CharSequence yesRes,
			CharSequence noRes,OnClickListener dialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// An iconId of -1 leaves the dialog without an icon.
		if(iconId!=-1) builder.setIcon(iconId);
		builder.setTitle(title);
		builder.setMessage(description);
		// One listener serves both buttons and tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setPositiveButton(yesRes, dialogClickListener);
		builder.setNegativeButton(noRes, dialogClickListener);
		
		return builder.create();
	}
	
	public static AlertDialog createInputDialog(final Context context,String title, EditText et,CharSequence yesRes,OnClickListener dialogClickListener) {
		View dialogLayout =   View.inflate(context, R.layout.dialog_edit, null);
		ViewGroup viewParent = (ViewGroup) dialogLayout.findViewById(R.id.dialog_container);
		// The given EditText goes inside the container of the dialog_edit layout; it must not
		// already have a parent, because addView throws in that case.
		viewParent.addView(et);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(dialogLayout);
		builder.setPositiveButton(yesRes, dialogClickListener);
		return builder.create();
	}
	
	public static AlertDialog createListDialog(final Context context,String title, CharSequence[] __list,OnClickListener dialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The listener's which argument is the index of the tapped item in __list.
		builder.setItems(__list, dialogClickListener);
		return builder.create();
	}

	public static AlertDialog createInformationDialog(Context context,int iconId, CharSequence title, CharSequence description,CharSequence yesRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(iconId!=-1) builder.setIcon(iconId);
		builder.setTitle(title);
		builder.setMessage(description);
		// A null listener means the button only dismisses the dialog; createAlertDialog builds the
		// same dialog as this method.
		builder.setPositiveButton(yesRes, null);
		return builder.create();
	}
	
	public static AlertDialog createAlertDialog(Context context,int iconId, CharSequence title, CharSequence description,CharSequence yesRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(iconId!=-1) builder.setIcon(iconId);
		builder.setTitle(title);
		builder.setMessage(description);
		builder.setPositiveButton(yesRes, null);
		
		return builder.create();
	}

}
