package com.calbevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a message, such as the search help or the no-network notice, with a button that closes it.
 */
class HelpDialog extends AlertDialog {
	public HelpDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
