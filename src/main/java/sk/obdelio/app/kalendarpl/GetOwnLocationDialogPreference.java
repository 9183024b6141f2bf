/*
 * Preference dialog whose message depends on the fine location permission. Each time the dialog
 * view is created, it shows the plain message if the permission is granted and an explanatory one
 * if not. On close it persists whether the user confirmed, so the stored boolean reflects the last
 * answer.
 */
package sk.obdelio.app.kalendarpl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import sk.obdelio.app.kalendarpl.utils.AppUtils;

public class GetOwnLocationDialogPreference extends DialogPreference 
{
	private static final String TAG = "GetOwnLocationDialogPreference";
    Context context; 
    
    @Override
	protected View onCreateDialogView() 
	{
		// The message is chosen here, before super builds the view, so a permission change between
		// openings is reflected.
		if (AppUtils.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
		{
			setDialogMessage(R.string.get_own_location_dialog_message);
		} 
		else 
		{
			setDialogMessage(R.string.get_own_location_dialog_message_explanation);
		}

		return super.onCreateDialogView();
	}
	
	public GetOwnLocationDialogPreference(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        this.context = context;
    }
	
	@Override
    protected void onDialogClosed(boolean positiveResult) 
	{
        super.onDialogClosed(positiveResult);
        // A positive close stores true; any other close, including cancel, stores false.
        persistBoolean(positiveResult);
    }
}
