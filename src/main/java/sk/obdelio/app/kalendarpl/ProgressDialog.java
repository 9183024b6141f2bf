package sk.obdelio.app.kalendarpl;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ProgressDialog extends Dialog {
 
	public ProgressDialog(Context context) {
		super(context);
	}
 
	/**
	 * Helper method to create a non-cancelable progress dialog with the given message.
	 * @param context
	 * @param resIdMessage string resource of the message
	 * @return The new dialog
	 */
	public static Dialog create(Context context, int resIdMessage) {
		// Uses a plain Dialog rather than this subclass, so the return type is Dialog.
		Dialog dialog = new Dialog(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View progressView = inflater.inflate(R.layout.progress_bar_dialog, null);
		((TextView)(progressView.findViewById(R.id.progress_dialog_message))).setText(resIdMessage);
		dialog.setTitle(R.string.progress_dialog_wait_please);
		dialog.setContentView(progressView);
		// The user cannot dismiss it with Back; the caller must dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}
}
