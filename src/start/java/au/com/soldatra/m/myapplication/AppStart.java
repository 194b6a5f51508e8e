/*
 * Runs as a single Robolectric test. It starts ForecastSiteServer and makes AsyncTask work run
 * inline, then prepares the emulated device. After that it drives the screen and the four widget
 * providers and prints what they show. The server is stopped and the executor restored in finally,
 * whether or not a step throws.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import forecastsite.ForecastSiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: runs the forecast site's replacement, then does in Robolectric
 * what Android does: starts the screen by the launcher intent, grants location, sets the device's
 * location (-Dlon, -Dlat), places one of each widget, sends their update broadcasts and prints
 * what each widget then shows and the URL the screen loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ForecastSiteServer server = ForecastSiteServer.start();
        // Runnable::run makes each AsyncTask's background work run at once on the calling thread,
        // so its results exist by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Both permissions are granted because the widgets fetch a location only when coarse
            // and fine are both held.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            // Defaults to 151.21, -33.87 when -Dlon or -Dlat is not given. A value that is not a
            // number makes parseDouble throw and ends the run.
            here.setLongitude(Double.parseDouble(System.getProperty("lon", "151.21")));
            here.setLatitude(Double.parseDouble(System.getProperty("lat", "-33.87")));
            // Stamped with the current time so it is the newest fix when the location client
            // compares providers by time.
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

            // The same intent the launcher sends, so MainActivity starts as it would from the home
            // screen.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Without a saved town the page is loaded only when the window gains focus, which
            // setup alone does not report.
            screen.onWindowFocusChanged(true);

            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // The three arrays are parallel: index i pairs a provider with its layout and its
            // update action.
            Class<?>[] providers = {ForecastWidget.class, AWSWidget.class, RADARWidget.class, SunTimes.class};
            int[] layouts = {R.layout.forecast_widget, R.layout.aws_widget, R.layout.radarwidget, R.layout.sun_times};
            String[] actions = {ForecastWidget.ACTION_UPDATE, AWSUtil.ACTION_UPDATE, RADARWidget.ACTION_UPDATE, SunTimes.ACTION_UPDATE};
            int[] ids = new int[providers.length];
            for (int i = 0; i < providers.length; i++) {
                ids[i] = widgets.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
                // Addressed to the provider's component so only that provider receives it, the way
                // scheduled updates arrive.
                app.sendBroadcast(new Intent(actions[i]).setComponent(new ComponentName(app, providers[i])));
            }
            // Runs the broadcasts and callbacks still queued on the main looper before anything is
            // read back.
            shadowOf(getMainLooper()).idle();

            WebView web = screen.findViewById(R.id.activity_main_webview);
            // Prints null if the screen never called loadUrl.
            System.out.println("screen loaded: " + shadowOf(web).getLastLoadedUrl());
            for (int i = 0; i < providers.length; i++) {
                StringBuilder shown = new StringBuilder();
                // getViewFor gives the views as last pushed by that provider.
                describe(widgets.getViewFor(ids[i]), shown);
                System.out.println(providers[i].getSimpleName() + ":" + shown);
            }
        } finally {
            ShadowPausedAsyncTask.reset();
            server.stop();
        }
    }

    /**
     * Appends, depth first, what a visible view shows. Each non-empty TextView adds its text with
     * line breaks removed, so " 19°\n" adds " 19°". Each ImageView holding a drawable adds
     * [entryName WxH]. A view that is not VISIBLE is skipped with its whole subtree, and views of
     * other kinds add nothing.
     */
    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), shown);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" ").append(((TextView) view).getText().toString().replace("\n", ""));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable d = ((ImageView) view).getDrawable();
            // Uses the id's short name, for example day1Icon, and the drawable's own size rather
            // than the laid-out size.
            shown.append(" [").append(view.getResources().getResourceEntryName(view.getId()))
                .append(" ").append(d.getIntrinsicWidth()).append("x").append(d.getIntrinsicHeight()).append("]");
        }
    }
}
