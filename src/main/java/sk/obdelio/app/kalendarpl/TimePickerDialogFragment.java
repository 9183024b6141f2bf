/*
 * Shows a 24-hour time picker whose title depends on which NewEventActivity field opened it, and
 * reports the chosen time back to that activity. The caller passes the field's view id and the
 * starting hour and minute as arguments. When OK is pressed, TimePickerDialog calls onTimeSet
 * here, and onTimeSet forwards the values to NewEventActivity.onTimeSet.
 */
package sk.obdelio.app.kalendarpl;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import sk.obdelio.app.kalendarpl.contactslist.util.Utils;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public final static String TIME_PICKER_VIEW_ID = "id";
    public final static String TIME_PICKER_HOURS = "hour";
    public final static String TIME_PICKER_MINUTES = "minute";

    private boolean mOkClicked = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // If the view id matches none of the cases, the title stays empty.
        String title = "";
        int viewId = args.getInt(TIME_PICKER_VIEW_ID);
        switch (viewId) {
            case R.id.txtOdCas:
                title = getString(R.string.casOdPicker);
                break;
            case R.id.txtDoCas:
                title = getString(R.string.casDoPicker);
                break;
            case R.id.txtUpozornenieCas:
                title = getString(R.string.casUpozorneniaPicker);
                break;
        }

        // Bundle.getInt returns 0 for a missing key, so without these arguments the picker opens
        // at 00:00.
        int hours = args.getInt(TIME_PICKER_HOURS);
        int minutes = args.getInt(TIME_PICKER_MINUTES);
        final TimePickerDialog picker = new TimePickerDialog(getActivity(), this, hours, minutes, true);
        // When Utils.hasMarshmallow() is true and the screen is in landscape, the title bar is
        // removed instead of set.
        if (!needsWorkaround()) {
            picker.setTitle(title);
        } else {
            picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The dialog itself is the positive-button listener, and its click handling is what calls
        // onTimeSet with the picked values.
        picker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.okPicker), picker);

        if (isAffectedVersion()) {
            picker.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.okPicker), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the callback as coming from OK before delegating, so onTimeSet
                            // can tell it apart from other callbacks.
                            mOkClicked = true;
                            picker.onClick(dialog, which);
                        }
                    });

            picker.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mOkClicked = false;
                            dialog.cancel();
                        }
                    });
        }

        return picker;
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // isAffectedVersion returns false, so every callback is forwarded. The host activity must
        // be a NewEventActivity, or the cast throws ClassCastException.
        if (mOkClicked || !isAffectedVersion()) {
            NewEventActivity newEventActivity = (NewEventActivity) getActivity();
            newEventActivity.onTimeSet(view, hourOfDay, minute);
        }
    }

    private boolean needsWorkaround() {
        return Utils.hasMarshmallow() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private static boolean isAffectedVersion() {
        return false;
    }
}
