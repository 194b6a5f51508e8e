/*
 * Drives a home-screen forecast widget: each refresh reads the device's last known location,
 * fetches a two-day forecast and a place name over HTTP in an AsyncTask, and writes them into the
 * widget's RemoteViews. Refreshes come from the framework's update callback or from an
 * ACTION_UPDATE broadcast, which refreshes every instance of this provider. All instances and
 * tasks share static state: one lazily created location client, and a count of consecutive failed
 * fetches that decides when stale values give way to placeholders. Tapping any of the forecast
 * views opens an activity through a PendingIntent.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Implementation of App Widget functionality.
 */
public class ForecastWidget extends AppWidgetProvider {

    /**
     * Custom broadcast action; onReceive treats it as a request to refresh every widget of this
     * provider.
     */
    public static String ACTION_UPDATE = "au.com.soldatra.m.forecast.ACTION_UPDATE";
    /**
     * Created on the first refresh and reused by all later ones, built from the first context
     * passed in.
     */
    private static FusedLocationProviderClient theirLocationClient;
    /**
     * Size of the result array; it must equal DAY2PREC + 1, since the indices run from LOCNAME (0)
     * to DAY2PREC (10).
     */
    private static final int theirNumParams = 11;
    /**
     * Number of consecutive failed fetches tolerated before the display is reset to placeholders;
     * see onPostExecute.
     */
    private static int theirMaxNumFailures = 8;
    /**
     * Starts at the maximum, so a failure before any success blanks the widget at once instead of
     * waiting through eight more failures.
     */
    private static int theirNumFailures = theirMaxNumFailures;

    // parameter indices in query result
    private static final int LOCNAME = 0;
    /**
     * Each index is one past the previous one, giving LOCNAME 0, day 1 slots 1 to 5 and day 2
     * slots 6 to 10; reordering them changes which slot each view reads.
     */
    private static final int DAY1ICON = LOCNAME + 1;
    private static final int DAY1DESC = DAY1ICON + 1;
    private static final int DAY1MIN = DAY1DESC + 1;
    private static final int DAY1MAX = DAY1MIN + 1;
    private static final int DAY1PREC = DAY1MAX + 1;
    private static final int DAY2ICON = DAY1PREC + 1;
    private static final int DAY2DESC = DAY2ICON + 1;
    private static final int DAY2MIN = DAY2DESC + 1;
    private static final int DAY2MAX = DAY2MIN + 1;
    private static final int DAY2PREC = DAY2MAX + 1;


    /**
     * Refreshes one widget: it starts the location lookup and fetch, then attaches click intents
     * and pushes the views straight away. The same RemoteViews object is handed to the background
     * tasks, so when they push the forecast later it still carries the click intents set here. If
     * either location permission is missing, or no last location is known, only the click intents
     * are applied.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_widget);


        if (theirLocationClient == null)
            theirLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Both coarse and fine location must be granted; if either is missing, the fetch is
        // skipped entirely.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            // getLastLocation returns a cached fix rather than asking for a new one, and its
            // listener runs later, after this method has returned.
            Task<Location> t = theirLocationClient.getLastLocation();
            t.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location loc) {
                    // Got last known location. In some rare situations this can be null.
                    if (loc != null) {
                        // Longitude comes first, joined to latitude by a URL-encoded space, and
                        // the string is appended directly to the query URLs; for example,
                        // longitude 151.2 and latitude -33.9 give "151.2%20-33.9". Two tasks start
                        // with this same string, AWSUtil's and this class's, and both receive the
                        // same views and widget id.
                        String coords = loc.getLongitude() + "%20" + loc.getLatitude();
                        (new AWSUtil.DoBackgroundTasks(views, context, appWidgetId , appWidgetManager)).execute(coords);
                        (new DoBackgroundTasks(views, context, appWidgetId , appWidgetManager)).execute(coords);
                    }
                }
            });
        }

        // Any exception while building the intent or pushing the views is reported only as a short
        // toast; the location tasks already started are unaffected.
        try {
            // open the current weather page
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // Names the activity explicitly by package and class; the package given here differs
            // from this file's package.
            ComponentName cn = new ComponentName("au.com.soldatra.m.launcher", "au.com.soldatra.m.myapplication.MainActivity");
            i.setComponent(cn);
            // Required because the activity is started from the widget host, outside any activity
            // task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 and no flags mean every widget and every refresh produce an equal
            // PendingIntent, so they all share one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    i, 0);

            // Every listed view opens the same activity; a view added to the layout needs its own
            // line here to respond to taps.
            views.setOnClickPendingIntent(R.id.currentTemp, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentRain, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentHumid, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentWind, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentWindDir, pendingIntent);
            views.setOnClickPendingIntent(R.id.awsName, pendingIntent);
            views.setOnClickPendingIntent(R.id.heading, pendingIntent);
            views.setOnClickPendingIntent(R.id.day1Icon, pendingIntent);
            views.setOnClickPendingIntent(R.id.day1Summary, pendingIntent);
            views.setOnClickPendingIntent(R.id.day1Min, pendingIntent);
            views.setOnClickPendingIntent(R.id.day1Max, pendingIntent);
            views.setOnClickPendingIntent(R.id.day1Precis, pendingIntent);
            views.setOnClickPendingIntent(R.id.day2Icon, pendingIntent);
            views.setOnClickPendingIntent(R.id.day2Summary, pendingIntent);
            views.setOnClickPendingIntent(R.id.day2Min, pendingIntent);
            views.setOnClickPendingIntent(R.id.day2Max, pendingIntent);
            views.setOnClickPendingIntent(R.id.day2Precis, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(),
                    "There was a problem loading the application: ", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Each id is refreshed independently, so every widget starts its own location lookup and
     * fetch.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Refreshes every instance of this provider, found by its component name, for broadcasts that
     * carry no widget ids.
     */
    private void onUpdate(Context c) {
        AppWidgetManager man = AppWidgetManager.getInstance(c);
        onUpdate(c, man, man.getAppWidgetIds(new ComponentName(c.getPackageName(), getClass().getName())));
    }

    /**
     * Starts periodic refreshes when the first widget is placed; 900 * 1000 ms is 15 minutes.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        ForecastAlarmUtil.scheduleUpdate(context, 900 * 1000);
    }

    /**
     * Cancels the periodic refresh that onEnabled scheduled.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        ForecastAlarmUtil.clearUpdate(context);
    }

    private static PendingIntent getPendingSelfIntent(Context context, String action, String... intentArgs) {
        Intent intent = new Intent(context, ForecastWidget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only ACTION_UPDATE is handled here; every other action goes to the base class, which
     * dispatches the standard update, enable and disable callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (ACTION_UPDATE.equals(intent.getAction())) {
            onUpdate(context);
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Builds the placeholder result, used both as the starting point of each fetch and as the
     * blanked display after too many failures. Every text slot holds a dash, the icon slots are
     * null so onPostExecute clears the images, and the title is a fixed default.
     */
    private static String[] initData() {
        String[] d = new String[theirNumParams];
        for (int i = 0; i < theirNumParams; i++)
            d[i] = "-";
        // these icons have no default - if null then leave blank
        d[DAY1ICON] = null;
        d[DAY2ICON] = null;
        // initial title
        d[LOCNAME] = "Your Location";
        return d;
    }

    /**
     * Fetches and parses the data for one widget on a background thread, then writes it into that
     * widget's views on the main thread. An AsyncTask runs only once, so each refresh needs a new
     * instance.
     */
    public static class DoBackgroundTasks extends AsyncTask<String, Void, String[]> {

        /**
         * Views, context, id and manager of the widget this task updates; all are set once in the
         * constructor.
         */
        private RemoteViews itsView;
        private Context itsContext;
        private int itsWidgetID;
        private AppWidgetManager itsWidgetManager;



        public DoBackgroundTasks(RemoteViews views, Context c, int widgetid, AppWidgetManager mgr)
        {
            itsView = views;
            itsContext = c;
            itsWidgetID = widgetid;
            itsWidgetManager = mgr;
        }

        /**
         * Returns the filled array, or null on any failure: no coordinates, a non-200 reply from
         * either URL, or any exception while reading or parsing. The forecast body is read first,
         * but its values are extracted only after the town request has also returned 200.
         */
        @Override
        protected String[] doInBackground(String... loc) {
            StringBuilder builder = null;

            Log.d("ozf-fcast-widget", "refreshing");
            String[] data = initData();


            // With no usable coordinate the method falls through to return null, which counts as a
            // failure.
            if (loc != null && loc.length!=0 && loc[0] != null) {

                try {
                    String url;
                    builder = new StringBuilder();
                    // The coordinate string is appended without further encoding, so it must
                    // already be URL-safe.
                    url = itsContext.getString(R.string.fcast_widget_fcasturl)+loc[0];
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode performs the request; any status other than 200 yields null
                    // without the body being read.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();

                        JSONObject json = new JSONObject(builder.toString());

                        // look up the location name to get a nice title
                        StringBuilder builder2 = new StringBuilder();
                        url = itsContext.getString(R.string.fcast_widget_townurl)+loc[0];
                        HttpURLConnection connection2 = (HttpURLConnection) new URL(url).openConnection();
                        if (connection2.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream responseStream2 = connection2.getInputStream();
                            BufferedReader reader2 = new BufferedReader(new InputStreamReader(responseStream2));
                            String line2 = null;
                            while ((line2 = reader2.readLine()) != null) {
                                builder2.append(line2);
                            }
                            reader2.close();

                            JSONObject jsontown = new JSONObject(builder2.toString());

                            // A missing status field throws and is caught below, giving null. A
                            // status other than ok still returns the placeholders plus the town
                            // name, which counts as a success.
                            String status = json.getString("status").toLowerCase();
                            if (!status.equals("ok")) {
                                Log.e("ozf-fcast-widget","fcast JSON query returned an error status");
                            } else {
                                String icon;
                                // Entry 0 is day 1 and entry 1 is day 2; if there are fewer than
                                // two entries, getJSONObject throws and the whole result becomes
                                // null.
                                JSONArray data_array = json.getJSONArray("data");

                                // day 1
                                JSONObject o = data_array.getJSONObject(0);

                                // Every field is optional, and an absent key leaves the
                                // placeholder from initData.
                                if (o.has("icon")) {
                                    icon = o.getString("icon");
                                    // Keeps only the file name after the last slash, prefixes the
                                    // iconprefix resource, then cuts at the first dot to form a
                                    // drawable name; for example, an icon value ending in
                                    // /sunny.png becomes the prefix followed by sunny. The cut
                                    // uses the first dot of the prefixed string, so the prefix
                                    // must contain none, and a value with no dot makes indexOf
                                    // return -1 and substring throw.
                                    icon = itsContext.getString(R.string.iconprefix)+icon.substring(icon.lastIndexOf('/')+1,icon.length());
                                    data[DAY1ICON] = icon.substring(0,icon.indexOf('.'));
                                }
                                if (o.has("day")) {
                                    data[DAY1DESC] = o.getString("day");
                                }
                                if (o.has("min")) {
                                    // Math.round rounds to the nearest whole degree with halves
                                    // going up: 17.5 gives " 18°\n" and -2.5 gives " -2°\n".
                                    data[DAY1MIN] = " " + Math.round(o.getDouble("min")) + "°\n";
                                }
                                if (o.has("max")) {
                                    data[DAY1MAX] = " " + Math.round(o.getDouble("max")) + "°\n";
                                }
                                if (o.has("precis")) {
                                    data[DAY1PREC] = o.getString("precis");
                                }

                                // day 2
                                o = data_array.getJSONObject(1);

                                // Same extraction as for day 1, taken from entry 1.
                                if (o.has("icon")) {
                                    icon = o.getString("icon");
                                    icon = itsContext.getString(R.string.iconprefix)+icon.substring(icon.lastIndexOf('/')+1,icon.length());
                                    data[DAY2ICON] = icon.substring(0,icon.indexOf('.'));
                                }
                                if (o.has("day")) {
                                    data[DAY2DESC] = o.getString("day");
                                }
                                if (o.has("min")) {
                                    data[DAY2MIN] = " " + Math.round(o.getDouble("min")) + "°\n";
                                }
                                if (o.has("max")) {
                                    data[DAY2MAX] = " " + Math.round(o.getDouble("max")) + "°\n";
                                }
                                if (o.has("precis")) {
                                    data[DAY2PREC] = o.getString("precis");
                                }



                            }

                            // The place name replaces the default title only when the town reply
                            // has status ok; its first data entry must have a name, or the call
                            // throws and the result is null.
                            String status2 = jsontown.getString("status").toLowerCase();
                            if (status2.equals("ok")) {
                                JSONArray data_array2 = jsontown.getJSONArray("data");
                                JSONObject o = data_array2.getJSONObject(0);
                                data[LOCNAME] = o.getString("name");
                            }
                            return data;
                        }  else {
                            Log.e("ozf-fcast-widget","Failed to get JSON object");
                            return null;
                        }
                    } else {
                        Log.e("ozf-fcast-widget","Failed to get JSON object");
                        return null;
                    }
                } catch (Exception e) {
                    // Network, I/O and JSON errors all end here and count as a single failure.
                    Log.e("ozf-fcast-widget", "background task: " + e);
                    return null;
                }
            }
            return null;
        }

        // handle the result in the main UI thread
        @Override
        public void onPostExecute(String[] data) {

            // if failed, only blank-out after n successive failures
            if (data == null) {
                // A failure keeps whatever the widget last showed until the count exceeds
                // theirMaxNumFailures. For example, after a success the count is 0; failures one
                // to eight leave data null, so nothing is pushed, and the ninth sets the
                // placeholders and shows them. Any success resets the count to 0.
                theirNumFailures++;
                if (theirNumFailures>theirMaxNumFailures)
                    data=initData();
            } else {
                theirNumFailures = 0;
            }
            // Data is null here only while failures are still tolerated, and in that case the
            // widget is not updated at all.
            if (data != null) {

                itsView.setTextViewText(R.id.heading, data[LOCNAME]);

                if (data[DAY1ICON] != null) {
                    // getIdentifier looks the name up among this package's drawables and returns 0
                    // when none matches.
                    int id = itsContext.getResources().getIdentifier(data[DAY1ICON], "drawable", itsContext.getPackageName());
                    Bitmap bitmap = BitmapFactory.decodeResource(itsContext.getResources(), id);
                    itsView.setImageViewBitmap(R.id.day1Icon,bitmap);
                } else
                    itsView.setImageViewBitmap(R.id.day1Icon, null);
                itsView.setTextViewText(R.id.day1Summary, data[DAY1DESC]);
                itsView.setTextViewText(R.id.day1Min, data[DAY1MIN]);
                itsView.setTextViewText(R.id.day1Max, data[DAY1MAX]);
                itsView.setTextViewText(R.id.day1Precis,data[DAY1PREC]);

                if (data[DAY2ICON] != null) {
                    int id = itsContext.getResources().getIdentifier(data[DAY2ICON], "drawable", itsContext.getPackageName());
                    Bitmap bitmap = BitmapFactory.decodeResource(itsContext.getResources(), id);
                    itsView.setImageViewBitmap(R.id.day2Icon,bitmap);
                } else
                    itsView.setImageViewBitmap(R.id.day2Icon, null);
                itsView.setTextViewText(R.id.day2Summary, data[DAY2DESC]);
                itsView.setTextViewText(R.id.day2Min, data[DAY2MIN]);
                itsView.setTextViewText(R.id.day2Max, data[DAY2MAX]);
                itsView.setTextViewText(R.id.day2Precis,data[DAY2PREC]);

                // Instruct the widget manager to update the widget
                itsWidgetManager.updateAppWidget(itsWidgetID, itsView);
            }
        }
    }

}
