package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * HOST STAND-IN, not part of the app: sets up in Robolectric what a device's OS provides the app
 * (used by the tests and the start command):
 * - the calendar provider (CalendarProviderStandIn) under com.android.calendar;
 * - the contacts provider (ContactsProviderStandIn) under com.android.contacts, and an empty SIM
 *   phone book under icc;
 * - bindService: the app's own MessengerService is bound for real (the one service instance the
 *   OS would run), the sibling calendars' services (CZ, SK), not installed here, cannot be bound;
 * - the app's own manifest providers are created at start, as the OS does when the process
 *   starts (Robolectric would create them on first use only); this initialises WorkManager.
 */
public class HostStandIns {

    private static final String[] SIBLING_PACKAGES = {"sk.obdelio.app.kalendarcz", "sk.obdelio.app.kalendarsk"};

    public static void install(Application application) {
        ProviderInfo calendarProviderInfo = new ProviderInfo();
        calendarProviderInfo.authority = CalendarContract.AUTHORITY;
        calendarProviderInfo.packageName = "com.android.providers.calendar";
        calendarProviderInfo.name = CalendarProviderStandIn.class.getName();
        Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(calendarProviderInfo);
        ContactsProviderStandIn.install();

        ShadowApplication shadowApplication = shadowOf(application);
        for (String sibling : SIBLING_PACKAGES) {
            shadowApplication.declareComponentUnbindable(new ComponentName(sibling, sibling + ".MessengerService"));
        }
        ComponentName own = new ComponentName(application.getPackageName(), "sk.obdelio.app.kalendarpl.MessengerService");
        Intent bindIntent = new Intent("sk.obdelio.app.kalendar.action.CONNECT_CALENDAR").setComponent(own);
        IBinder binder = Robolectric.buildService(sk.obdelio.app.kalendarpl.MessengerService.class, bindIntent)
                .create().get().onBind(bindIntent);
        shadowApplication.setComponentNameAndServiceForBindService(own, binder);

        startManifestProviders(application);
    }

    private static void startManifestProviders(Application application) {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            for (ProviderInfo provider : info.providers) {
                android.content.ContentProviderClient client = application.getContentResolver().acquireContentProviderClient(provider.authority);
                if (client != null) {
                    client.close();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
