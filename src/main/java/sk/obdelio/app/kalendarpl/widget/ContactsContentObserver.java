package sk.obdelio.app.kalendarpl.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

/**
 * Registered by ContactsContentObserverService on the contacts: a change may add or remove
 * today's birthday or name day, so the widgets' flower is refreshed, as
 * ContactsContentObserverJobService does.
 */
public class ContactsContentObserver extends ContentObserver {
    private static final String TAG = ContactsContentObserver.class.getSimpleName();

    private final Context context;

    /**
     * The handler decides which thread onChange runs on. context is held for as long as the
     * observer lives.
     */
    public ContactsContentObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d(TAG, "in onChange");
        // selfChange is not checked, so every change notification on the observed contacts
        // triggers this update.
        WidgetUpdater.updateWidgets(context, WidgetConstants.WIDGET_UPDATE_TYPE_NAMEDAY_REMINDER_UPDATE, null, 5000L);
    }
}
