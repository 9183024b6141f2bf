package host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * HOST STAND-IN, not part of the app: what the OS's widget service and the home screen do for
 * widget providers, where Robolectric differs:
 * - a partial update (partiallyUpdateAppWidget) is merged into the view the widget already shows,
 *   as the launcher does; Robolectric's ShadowAppWidgetManager has no widget service and drops it;
 * - install(): a broadcast naming a widget provider reaches that provider only. Robolectric also
 *   hands an explicit broadcast to every receiver whose filter has its action, so an
 *   APPWIDGET_UPDATE meant for one provider would reach all of them.
 * Use with {@code @Config(shadows = AppWidgetHostStandIn.class)}.
 */
@Implements(AppWidgetManager.class)
public class AppWidgetHostStandIn extends ShadowAppWidgetManager {

    public static void install(Application application) {
        for (ShadowApplication.Wrapper receiver : shadowOf(application).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                // An empty filter matches no action, so providers get only broadcasts naming their
                // component.
                receiver.intentFilter = new IntentFilter();
            }
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
