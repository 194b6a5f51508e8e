/*
 * Checks the four widget providers in Robolectric against a local ForecastSiteServer. It covers
 * what each shows once placed, how each reacts to server failures and where a tap leads. It also
 * covers how their repeating updates are scheduled, fired, cleared and restored after boot. The
 * parallel arrays give, per provider index, its layout, the /widget/ paths one update requests and
 * its refresh interval. setUp resets each provider's static state as a new process would have it,
 * then starts the server, makes AsyncTask work run inline and grants location at 151.21, -33.87;
 * tearDown undoes the executor change and stops the server. Placing a widget idles the main
 * looper, so its first update has finished before a test reads the views.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import forecastsite.ForecastSiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static final Class<?>[] PROVIDERS = {ForecastWidget.class, AWSWidget.class, RADARWidget.class, SunTimes.class};
    private static final int[] LAYOUTS = {R.layout.forecast_widget, R.layout.aws_widget, R.layout.radarwidget, R.layout.sun_times};
    /**
     * Index 0, the forecast widget, requests three paths per update in this order; the others
     * request one each. Query strings are removed before comparing, see queries().
     */
    private static final String[] QUERIES = {"/widget/aws /widget/forecast /widget/town", "/widget/aws", "/widget/radar", "/widget/ephem"};
    /**
     * 15 × 60 × 1000 is 900000 ms. Sun times repeat every 12 hours, 43200000 ms.
     */
    private static final long[] INTERVALS = {15 * 60 * 1000, 15 * 60 * 1000, 15 * 60 * 1000, 12 * 60 * 60 * 1000};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private ForecastSiteServer server;

    @Before
    public void setUp() throws Exception {
        // a new process: the widgets' static location clients and radar cache start empty
        for (Class<?> provider : PROVIDERS)
            setStatic(provider, "theirLocationClient", null);
        // The radar's cached background URL and image are cleared too, or a test could start with
        // the background already fetched.
        setStatic(RADARWidget.class, "theirLastBGURL", null);
        setStatic(RADARWidget.class, "theirLastBGImage", null);
        server = ForecastSiteServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(151.21, -33.87);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    /**
     * Sets a static field, private or not, through reflection. The name must match a field
     * declared by that exact class, or getDeclaredField throws.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Stamped with the current time so it is the newest fix the location client can pick; a later
     * call replaces the earlier GPS fix.
     */
    private void setLocation(double lon, double lat) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(lon);
        here.setLatitude(lat);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private int place(int kind) {
        int id = widgets.createWidget(PROVIDERS[kind].asSubclass(AppWidgetProvider.class), LAYOUTS[kind]);
        // Idling runs the update that placing the widget triggers, including its inline fetches.
        shadowOf(getMainLooper()).idle();
        return id;
    }

    /**
     * Addressed to one provider's component, as the scheduled update is, and idled so the update
     * has finished before the views are read.
     */
    private void sendUpdate(Class<?> provider, String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider)));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Casts straight to TextView, so the id must name a text view in that widget's last pushed
     * views.
     */
    private String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private Bitmap image(int widget, int view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) widgets.getViewFor(widget).findViewById(view)).getDrawable();
        // Null when the image view holds no drawable, as after the defaults are shown.
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * The server's recorded request paths in request order with any query string dropped, so
     * /widget/aws?ll=151.21 -33.87 becomes /widget/aws.
     */
    private List<String> queries() {
        List<String> paths = new ArrayList<>();
        for (String request : server.requests)
            paths.add(request.replaceAll("\\?.*", ""));
        return paths;
    }

    @Test
    public void forecastWidgetShowsTheNearestPlacesForecastAndReading() {
        int id = place(0);
        // The location is sent as longitude then latitude, separated by a space.
        assertTrue(server.requests.contains("/widget/forecast?ll=151.21 -33.87"));
        assertEquals("Sydney", text(id, R.id.heading));
        assertEquals("9:30 Sydney ", text(id, R.id.awsName));
        assertEquals("24.1°", text(id, R.id.currentTemp));
        assertEquals("13km/h ", text(id, R.id.currentWind));
        assertEquals("NE", text(id, R.id.currentWindDir));
        assertEquals("0.2mm", text(id, R.id.currentRain));
        assertEquals("65%", text(id, R.id.currentHumid));
        assertEquals("Thursday", text(id, R.id.day1Summary));
        assertEquals(" 19°\n", text(id, R.id.day1Min));
        assertEquals(" 27°\n", text(id, R.id.day1Max));
        assertEquals("Sunny.", text(id, R.id.day1Precis));
        assertEquals("Friday", text(id, R.id.day2Summary));
        assertEquals(" 25°\n", text(id, R.id.day2Max));
        // Each icon bitmap is checked by the colour of one pixel at (16, 16) rather than by
        // identity.
        assertEquals(0xffffdc00, image(id, R.id.day1Icon).getPixel(16, 16));
        assertEquals(0xff3c82ff, image(id, R.id.day2Icon).getPixel(16, 16));
    }

    @Test
    public void forecastKeepsItsDataThroughEightFailuresInARowThenShowsDefaults() {
        int id = place(0);
        // With the server stopped every update fails. Eight failures in a row keep the last good
        // heading and icon, and the ninth brings back the defaults.
        server.stop();
        for (int i = 0; i < 8; i++)
            sendUpdate(ForecastWidget.class, ForecastWidget.ACTION_UPDATE);
        assertEquals("Sydney", text(id, R.id.heading));
        assertNotNull(image(id, R.id.day1Icon));

        sendUpdate(ForecastWidget.class, ForecastWidget.ACTION_UPDATE);
        assertEquals("Your Location", text(id, R.id.heading));
        assertEquals("-", text(id, R.id.day1Summary));
        assertNull(image(id, R.id.day1Icon));
    }

    @Test
    public void observationsWidgetShowsTheNearestStationsReadingWithItsNameCut() {
        // Perth coordinates, so the nearest station differs from the Sydney one set in setUp.
        setLocation(115.86, -31.95);
        int id = place(1);
        assertTrue(server.requests.contains("/widget/aws?ll=115.86 -31.95"));
        assertEquals("7:00 Perth Airport Met", text(id, R.id.awsName));
        assertEquals("21.5°", text(id, R.id.currentTemp));
        assertEquals("8km/h ", text(id, R.id.currentWind));
        assertEquals("E", text(id, R.id.currentWindDir));
        assertEquals("0mm", text(id, R.id.currentRain));
        assertEquals("40%", text(id, R.id.currentHumid));
    }

    @Test
    public void radarShowsBackgroundAndNewestFrameAndFetchesTheBackgroundOnce() {
        int id = place(2);
        // After a successful fetch the message view is gone and both image layers show at the
        // server's radar width.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.textViewRADAR).getVisibility());
        for (int view : new int[] {R.id.imageViewBG, R.id.imageViewRADAR}) {
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(view).getVisibility());
            assertEquals(ForecastSiteServer.RADAR_PIXELS, image(id, view).getWidth());
        }

        sendUpdate(RADARWidget.class, RADARWidget.ACTION_UPDATE);
        // The second update fetches the radar page and the newest frame again but not the
        // background, which is kept from the first update.
        assertEquals("[/widget/radar, /radar/0/bg.png, /radar/0/3.png, /widget/radar, /radar/0/3.png]", queries().toString());
    }

    @Test
    public void radarFailureShowsTheMessageAndKeepsImagesOnlyOnceItHasSome() throws Exception {
        // The server is down before the first update, so there are no images to keep and only the
        // message shows.
        server.stop();
        int id = place(2);
        // The same view object is read again after later updates, because each update is applied
        // onto it.
        View shown = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.textViewRADAR).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.imageViewBG).getVisibility());

        server = ForecastSiteServer.start();
        sendUpdate(RADARWidget.class, RADARWidget.ACTION_UPDATE);
        assertEquals(View.GONE, shown.findViewById(R.id.textViewRADAR).getVisibility());
        server.stop();
        // Once images exist, a failure shows the message and leaves both image layers visible.
        sendUpdate(RADARWidget.class, RADARWidget.ACTION_UPDATE);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.textViewRADAR).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.imageViewBG).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.imageViewRADAR).getVisibility());
    }

    @Test
    public void sunTimesShowLocalTimeIn12Or24HoursAndUnavailableWhereThereIsNone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to GMT+10 to match the Sydney location, and the old zone is
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10"));
        try {
            // TIME_12_24 = 12 selects am/pm output. The patterns check the format and a span of
            // hours, not exact minutes.
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
            int id = place(3);
            assertTrue(text(id, R.id.sunrise), text(id, R.id.sunrise).matches("[4-7]:[0-5]\\dam"));
            assertTrue(text(id, R.id.sunset), text(id, R.id.sunset).matches("[4-7]:[0-5]\\dpm"));

            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
            sendUpdate(SunTimes.class, SunTimes.ACTION_UPDATE);
            assertTrue(text(id, R.id.sunrise), text(id, R.id.sunrise).matches("[4-7]:[0-5]\\d"));
            assertTrue(text(id, R.id.sunset), text(id, R.id.sunset).matches("1[6-9]:[0-5]\\d"));

            // Latitude -90 is the South Pole, where a day may have no sunrise or sunset; the
            // widget then shows Unavailable.
            setLocation(0, -90);
            sendUpdate(SunTimes.class, SunTimes.ACTION_UPDATE);
            assertEquals("Unavailable", text(id, R.id.sunrise));
            assertEquals("Unavailable", text(id, R.id.sunset));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tappingAnyWidgetOpensTheForecastScreen() {
        // One tappable view per provider in PROVIDERS order; each tap must start MainActivity
        // under the au.com.soldatra.m.launcher package.
        int[] tapped = {R.id.heading, R.id.currentTemp, R.id.imageViewBG, R.id.sunset};
        for (int kind = 0; kind < PROVIDERS.length; kind++) {
            widgets.getViewFor(place(kind)).findViewById(tapped[kind]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(new ComponentName("au.com.soldatra.m.launcher", MainActivity.class.getName()), started.getComponent());
        }
    }

    @Test
    public void firstWidgetSchedulesItsRefreshWhoseAlarmUpdatesThatKindAndLastOneClearsIt() {
        for (int kind = 0; kind < PROVIDERS.length; kind++) {
            ComponentName provider = new ComponentName(app, PROVIDERS[kind]);
            // ENABLED is sent straight to the provider, as for its first widget, and must schedule
            // exactly one repeating alarm at that kind's interval.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
            shadowOf(getMainLooper()).idle();
            List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
            assertEquals(1, scheduled.size());
            assertEquals(INTERVALS[kind], scheduled.get(0).getIntervalMs());

            place(kind);
            // Cleared so that only requests made by the fired alarm are compared; paths outside
            // /widget/, such as radar images, are dropped afterwards.
            server.requests.clear();
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(getMainLooper()).idle();
            List<String> widgetQueries = queries();
            widgetQueries.removeIf(path -> !path.startsWith("/widget/"));
            assertEquals(QUERIES[kind], String.join(" ", widgetQueries));

            // DISABLED, as for the last widget removed, must leave no alarm. So each kind starts
            // the loop with none, and the size check of 1 sees only its own alarm.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
            shadowOf(getMainLooper()).idle();
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
    }

    @Test
    public void afterBootOnlyKindsWithWidgetsAreScheduled() {
        // Kinds 0, 1 and 3 get a widget; radar, kind 2, gets none.
        place(0);
        place(1);
        place(3);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarmManager.cancel(alarm.operation); // a reboot drops every alarm
        Thread.currentThread().interrupt(); // a delay that held up the main thread would end at once
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // Clears the interrupt flag so it does not carry into later code on this thread.
        Thread.interrupted();
        // Nothing is scheduled straight after boot; alarms appear only once delayed work on the
        // main looper runs.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Advances the main looper's clock by three minutes so that delayed work runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        List<String> scheduled = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            scheduled.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() + " " + alarm.getIntervalMs());
        scheduled.sort(null);
        // Radar has no placed widget, so it has no alarm. The others return at 900000 ms, and
        // SunTimes at 43200000 ms.
        assertEquals("[au.com.soldatra.m.myapplication.AWSWidget 900000, au.com.soldatra.m.myapplication.ForecastWidget 900000, "
                + "au.com.soldatra.m.myapplication.SunTimes 43200000]",
                scheduled.toString());
    }
}
