package sk.obdelio.app.kalendarpl;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.RingtonePreference;

/**
 * Updates the ringtone preference summary to the title of the newly chosen sound.
 */
class RingtoneChangeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsActivity.SettingsFragment fragment;
    final Context context;
    final RingtonePreference ringtonePreference;

    RingtoneChangeListener(final SettingsActivity.SettingsFragment fragment, final Context context, final RingtonePreference ringtonePreference)
    {
        this.fragment = fragment;
        this.context = context;
        this.ringtonePreference = ringtonePreference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String uriString = (String) newValue;
        // The new value is treated as a URI string and returns true, so the new value is kept.
        // A sound that cannot be opened (silent, deleted) has no ringtone: "no sound" is shown,
        // as SettingsActivity shows it.
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uriString));
        ringtonePreference.setSummary(ringtone != null ? ringtone.getTitle(context) : context.getString(R.string.ziadny_zvuk_udalosti));
        return true;
    }
}
