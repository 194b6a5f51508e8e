/*
 * Keeps home-screen widgets of the observations layout up to date. Each refresh builds a
 * RemoteViews and asks the shared location client for the last fix. When both location permissions
 * are held and a fix exists, it passes the coordinates, with the views, widget id and manager, to
 * AWSUtil.DoBackgroundTasks. Each refresh then wires the six reading views to open MainActivity
 * and pushes the views to the AppWidgetManager. Refreshes come from the system's update broadcast
 * or from AWSUtil.ACTION_UPDATE, which reaches every placed widget of this provider; AWSUtil
 * schedules the repeat when the first widget is enabled and clears it when the last is disabled.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Current observations widget: the latest station reading near the device, fetched by AWSUtil.
 */
public class AWSWidget extends AppWidgetProvider {

    /**
     * Shared by all calls in the process and created on first use from whichever context arrives
     * first; it stays null until then.
     */
    private static FusedLocationProviderClient theirLocationClient;

    /**
     * The location lookup completes through a listener, so the click wiring and push below do not
     * wait for it. The station lookup runs in AWSUtil.DoBackgroundTasks with this same views
     * object, widget id and manager.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.aws_widget);

        if (theirLocationClient == null)
            theirLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Coarse and fine location must both be granted. With either one missing, no lookup is
        // made and the widget only gets its click targets.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            theirLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location loc) {
                    // getLastLocation can succeed with a null fix, for example when no provider
                    // has a last known location; then no fetch is started.
                    if (loc != null) {
                        // Longitude comes first and the two are joined by a URL-encoded space. So
                        // 115.86 and -31.95 give 115.86%20-31.95, passed as the task's single
                        // argument.
                        String coords = loc.getLongitude() + "%20" + loc.getLatitude();
                        (new AWSUtil.DoBackgroundTasks(views, context, appWidgetId, appWidgetManager)).execute(coords);
                    }
                }
            });
        }

        try {
            // open the current weather page
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity is named by package and class strings, so the tap goes to MainActivity
            // as installed under au.com.soldatra.m.launcher.
            ComponentName cn = new ComponentName("au.com.soldatra.m.launcher", "au.com.soldatra.m.myapplication.MainActivity");
            i.setComponent(cn);
            // A PendingIntent fired from the home screen has no calling activity, so NEW_TASK is
            // needed to start one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 0 with the same intent gives every widget the same PendingIntent, which
            // fits since each opens the same screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

            views.setOnClickPendingIntent(R.id.awsName, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentTemp, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentWind, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentWindDir, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentRain, pendingIntent);
            views.setOnClickPendingIntent(R.id.currentHumid, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Exception e) {
            // Any exception while building the intent or pushing the views ends in a short toast
            // instead of escaping the broadcast.
            Toast.makeText(context.getApplicationContext(),
                    "There was a problem loading the application: ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Handles the custom update broadcast, which carries no widget ids, by looking up every id
     * placed for this provider class.
     */
    private void onUpdate(Context c) {
        AppWidgetManager man = AppWidgetManager.getInstance(c);
        onUpdate(c, man, man.getAppWidgetIds(new ComponentName(c.getPackageName(), getClass().getName())));
    }

    @Override
    public void onEnabled(Context context) {
        // Repeats every 15 × 60 × 1000 = 900000 ms, that is every 15 minutes, once the first
        // widget of this kind is placed.
        AWSUtil.scheduleUpdate(context, 15 * 60 * 1000);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this kind is removed, so the repeating update stops with
        // it.
        AWSUtil.clearUpdate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom action is the one scheduled updates send. Every other action, including the
        // system's own update, enabled and disabled broadcasts, goes to the base class, which
        // dispatches them to the methods above.
        if (AWSUtil.ACTION_UPDATE.equals(intent.getAction())) {
            onUpdate(context);
        } else {
            super.onReceive(context, intent);
        }
    }
}
