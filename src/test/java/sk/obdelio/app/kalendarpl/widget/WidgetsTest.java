/*
 * Drives the small and big widget providers end to end under Robolectric. place() builds each
 * widget from its provider's manifest metadata and sends the update broadcast, and runJob() plays
 * a pending job as the scheduler would. Assertions then read text, colours and bitmap pixels from
 * the views the widget manager shows. Most tests place first, run job 101 for the full update and
 * only then read. Changes of preferences, pro state, events, contacts or launcher size go through
 * WidgetUpdater or the observer jobs before the view is read again. setUp grants permissions and
 * installs the host helpers before any widget exists.
 */
package sk.obdelio.app.kalendarpl.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import host.AppWidgetHostStandIn;
import host.ContactsProviderStandIn;
import host.HostStandIns;
import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.DenMesiacRok;
import sk.obdelio.app.kalendarpl.data.KalendarData;
import sk.obdelio.app.kalendarpl.data.KalendarDataDniMesiace;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.data.Udalost;
import sk.obdelio.app.kalendarpl.data.Udalost.TrvanieOpakovania;
import sk.obdelio.app.kalendarpl.data.Udalost.TypOpakovania;
import sk.obdelio.app.kalendarpl.data.VlastneOpakovanie;
import sk.obdelio.app.kalendarpl.db.KalendarDBHelper;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

/**
 * The home-screen widgets placed as a launcher places them (provider info from the manifest),
 * updated by the system broadcast and the app's own update jobs, read from the shown views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetHostStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private Application app;
    /**
     * AppWidgetHostStandIn is the shadow here, so partial updates are reapplied onto the view
     * getViewFor returns, and later reads see them.
     */
    private ShadowAppWidgetManager widgets;
    private JobScheduler jobs;
    private DenMesiacRok today;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CalendarProviderStandIn checks READ_CALENDAR or WRITE_CALENDAR on each query, insert,
        // update and delete, and throws SecurityException without them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS);
        HostStandIns.install(app);
        // Empties the intent filter of each registered AppWidgetProvider receiver, so place()'s
        // component-addressed update broadcast reaches only the named provider.
        AppWidgetHostStandIn.install(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // runJob looks up pending jobs by id in this scheduler.
        jobs = app.getSystemService(JobScheduler.class);
        today = AppUtils.getToday();
    }

    @Test
    public void smallAndBigWidgetShowTodaysMonthDayAndNamesTheBigOneTheWeekday() throws Exception {
        int small = place(SimpleCalendarWidgetSmall.class);
        int big = place(SimpleCalendarWidgetBig.class);
        // drawn at once with "not known yet" marks, then the full update job follows
        assertEquals(View.VISIBLE, widgets.getViewFor(small).findViewById(R.id.kvetinka_seda).getVisibility());
        runJob(101);

        // The names come comma-separated; the first two, trimmed, are expected in the two name
        // fields, so this test needs a day with at least two names.
        String[] names = KalendarData.getMeniny(today).split(",");
        for (int id : new int[]{small, big}) {
            View widget = widgets.getViewFor(id);
            assertEquals(KalendarDataDniMesiace.getMonthOfYearCapitalLetter(today.mesiac), text(widget, R.id.appwidget_month));
            assertEquals(names[0].trim(), text(widget, R.id.appwidget_name));
            assertEquals(names[1].trim(), text(widget, R.id.appwidget_name2));
            // A non-zero width shows the day picture was actually drawn as a bitmap.
            assertTrue(dayPicture(widget).getWidth() > 0);
            assertEquals(View.GONE, widget.findViewById(R.id.kvetinka_seda).getVisibility());
        }
        // The small layout has no weekday view at all, so findViewById gives null.
        assertNull(widgets.getViewFor(small).findViewById(R.id.appwidget_day_of_week));
        // The expected weekday is the full Polish name of the current date, formatted with pattern
        // EEEE.
        assertEquals(new SimpleDateFormat("EEEE", new Locale("pl")).format(new Date()),
                text(widgets.getViewFor(big), R.id.appwidget_day_of_week));
    }

    @Test
    public void styleSettingPicksTheLayoutOnlyWithPro() throws Exception {
        int small = place(SimpleCalendarWidgetSmall.class);
        // Modern style is stored without pro, so after the update and job the classic name colour
        // is still expected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("daily_widget_style", "modern").commit();
        WidgetUpdater.updateWidgets(app, 1, null, 3000L);
        runJob(101);
        assertEquals(app.getColor(R.color.classic_widget_meno), nameColor(widgets.getViewFor(small)));

        // Same update as above, but after a fixed ANDROID_ID and subscription data "1" are saved;
        // the expected modern colour shows these make the app count as pro.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ProUtils.saveSubscriptionData("1", app);
        WidgetUpdater.updateWidgets(app, 1, null, 3000L);
        runJob(101);
        View widget = widgets.getViewFor(small);
        assertEquals(app.getColor(R.color.modern_widget_light_gray), nameColor(widget));
        // the modern day picture is a square
        assertEquals(dayPicture(widget).getWidth(), dayPicture(widget).getHeight());
    }

    @Test
    public void newEventAndContactsNamedayTodayChangeDayMarkAndFlower() throws Exception {
        new KalendarDBHelper(app).init();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("daily_tasks_last_excution_date", AppUtils.calendarToInt(Calendar.getInstance())).commit();
        int small = place(SimpleCalendarWidgetSmall.class);
        runJob(101);
        View widget = widgets.getViewFor(small);
        // 0 is a fully transparent pixel, meaning no event circle is drawn yet.
        assertEquals(0, ringPixel(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.kvetinka).getVisibility());

        // a timed event today: the calendar observer job asks for an event update
        Calendar c = Calendar.getInstance();
        int d = c.get(Calendar.DAY_OF_MONTH), m = c.get(Calendar.MONTH), y = c.get(Calendar.YEAR);
        assertTrue(new KalendarDBHelper(app).createEvent(new Udalost(0, 0, "Dentysta", false, 10, 0, d, m, y, 11, 0, d, m, y,
                false, 9, 30, d, m, y, TypOpakovania.REPEAT_NEVER, TrvanieOpakovania.UD_REPEAT_FOREVER, 0, d, m, y,
                VlastneOpakovanie.getInitialValues(c), "")) > 0);
        // Advances the main looper clock 31 seconds and runs what was posted within it, so delayed
        // work after the insert has run before job 210 must be pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Order matters: runJob asserts the job is pending, so 102 has to be scheduled by the time
        // 210 has finished.
        runJob(210);
        runJob(102);
        assertEquals(0xFFE02020, ringPixel(widget)); // circle_red: a timed event

        // a contact with today's name: the contacts observer job asks for a flower update
        ContactsProviderStandIn.addContact(app, KalendarDataLanguageSpecific.getMeninyNesklonovane(today).split(",")[0].trim(), "Nowak", null);
        runJob(202);
        runJob(103);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.kvetinka).getVisibility());
        // The flower is added without losing the event circle drawn earlier.
        assertEquals(0xFFE02020, ringPixel(widget));
    }

    @Test
    public void tapOpensMainActivityOnTheCalendar() throws Exception {
        int big = place(SimpleCalendarWidgetBig.class);
        // The click fires the widget's pending intent; idling the main looper lets the activity
        // start be recorded.
        widgets.getViewFor(big).findViewById(R.id.appwidget_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // -1 is only the default for a missing extra, so the assertion also proves show_fragment
        // was sent.
        assertEquals(0, started.getIntExtra("show_fragment", -1));
    }

    @Test
    public void launcherSizeOptionsPickBiggerAndSmallerTextSizes() throws Exception {
        int small = place(SimpleCalendarWidgetSmall.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        float density = app.getResources().getDisplayMetrics().density;
        // Each row is min width, min height, max width, max height in dp; the square 80 by 80 case
        // expects a 16 dp month and the 80 wide by 50 high case 9 dp.
        int[][] sizes = {{80, 80, 80, 80}, {80, 50, 80, 50}};
        float[] monthDp = {16, 9};
        for (int i = 0; i < sizes.length; i++) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes[i][0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizes[i][1]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, sizes[i][2]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, sizes[i][3]);
            // The options are set before each update, so the update job reads the new size.
            manager.updateAppWidgetOptions(small, options);
            WidgetUpdater.updateWidgets(app, 1, null, 0L);
            runJob(101);
            TextView month = widgets.getViewFor(small).findViewById(R.id.appwidget_month);
            // getTextSize is in pixels, so the expectation is dp times density; at density 2 the
            // first case expects 32 px.
            assertEquals(monthDp[i] * density, month.getTextSize(), 0.01f);
        }
    }

    /** Places a widget as a launcher does: its initial layout from the manifest's provider info, then the system update. */
    private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        // GET_META_DATA is needed, or metaData would not carry the provider XML resource id.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        int initialLayout = 0;
        try (XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            // Skips to the first start tag, the root element; the loop needs no body.
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            assertEquals("appwidget-provider", xml.getName());
            // initialLayout is read in the android namespace; 0 is the value when the attribute is
            // absent.
            initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        }
        // The widget starts with the manifest's initial layout, so a view exists before the
        // provider's own update.
        int id = widgets.createWidget(provider, initialLayout);
        // The broadcast names both the component and the new id, as a launcher's first update
        // does.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Delivers the broadcast and whatever the provider posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Runs a scheduled job as the job scheduler would, then delivers what it broadcast. */
    private void runJob(int jobId) throws Exception {
        JobInfo info = jobs.getPendingJob(jobId);
        assertNotNull("job " + jobId + " not scheduled", info);
        // Cancelled before running, so a job the service schedules again under the same id is
        // pending for a later runJob.
        jobs.cancel(jobId);
        // The service class is taken from the JobInfo and created through Robolectric's service
        // lifecycle.
        JobService service = (JobService) Robolectric.buildService(
                Class.forName(info.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // A mock answers only getJobId and getExtras, both taken from the pending JobInfo.
        JobParameters params = mock(JobParameters.class);
        when(params.getJobId()).thenReturn(jobId);
        when(params.getExtras()).thenReturn(info.getExtras());
        // true means the work goes on after onStartJob returns, so the test polls until the
        // service reports jobFinished.
        if (service.onStartJob(params)) {
            waitFor(() -> shadowOf(service).getIsJobFinished());
        }
        // Delivers what the job posted or broadcast before the caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 60-second wall-clock limit; passing it fails the assertion with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper is idled on every pass, so work the job waits for on the main thread
            // can run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int nameColor(View widget) {
        return ((TextView) widget.findViewById(R.id.appwidget_name)).getCurrentTextColor();
    }

    private static Bitmap dayPicture(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.appwidget_day)).getDrawable()).getBitmap();
    }

    /** The left middle of the day picture, where the event circle runs beside the digits. */
    private static int ringPixel(View widget) {
        Bitmap day = dayPicture(widget);
        // x = 1 at half height; for a picture 100 px high this reads pixel (1, 50).
        return day.getPixel(1, day.getHeight() / 2);
    }
}
