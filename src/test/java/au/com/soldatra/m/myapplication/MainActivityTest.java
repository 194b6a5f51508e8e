/*
 * Drives MainActivity in Robolectric through its launcher intent. It checks the splash and
 * progress views around loading, which URL loads at start and on focus, and how links are routed.
 * It also covers the error page and its JavaScript bridge, geolocation prompts and the banner's
 * life cycle. Each test gets a fresh controller, and the helpers read the WebView's last loaded
 * URL, view visibility and the town saved in the activity's shared preferences. No real page
 * loads, so the tests call the WebView client and chrome client callbacks directly through
 * Robolectric's WebView shadow.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built but not started; each test calls setup() itself so it can first seed preferences.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

    private WebView web() {
        return controller.get().findViewById(R.id.activity_main_webview);
    }

    /**
     * The URL of the last loadUrl call, or null if there was none; content given through
     * loadDataWithBaseURL is not counted.
     */
    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private int visibility(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    /**
     * Sleeps on the real clock, which the paused main looper's clock does not follow, then runs
     * whatever has been queued on the looper by then.
     */
    private static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(getMainLooper()).idle();
    }

    private String savedTown() {
        // The town stored under the last_location_prop key, or null when none is stored; mode 0 is
        // MODE_PRIVATE.
        return app.getSharedPreferences(MainActivity.PREFS_NAME, 0).getString(app.getString(R.string.last_location_prop), null);
    }

    @Test
    public void launcherShowsSplashThenLoadsMyLocationOnFocusAndReloadsOnlyWhenStale() throws Exception {
        MainActivity screen = controller.setup().get();
        // Right after setup the splash image and progress bar show, the WebView is gone and
        // nothing has been loaded.
        assertEquals(View.VISIBLE, visibility(R.id.imageView));
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals(View.GONE, visibility(R.id.activity_main_webview));
        assertNull(loaded());

        screen.onWindowFocusChanged(true);
        String myLocation = app.getString(R.string.ozf_mylocation_url);
        assertEquals(myLocation, loaded());

        // Reporting the page as finished reveals the WebView. The splash image turns invisible
        // only after the wait.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), myLocation);
        assertEquals(View.VISIBLE, visibility(R.id.activity_main_webview));
        waitAndIdle(2200);
        assertEquals(View.INVISIBLE, visibility(R.id.imageView));

        // Loading about:blank makes any reload visible. A focus change within ten minutes of the
        // last load must leave it in place.
        web().loadUrl("about:blank");
        screen.onWindowFocusChanged(true);
        assertEquals("loaded less than 10 minutes ago", "about:blank", loaded());

        // The last load time is private, so reflection sets it to 11 minutes ago. That is past the
        // 10-minute limit, so the next focus reloads the location page.
        Field lastLoad = MainActivity.class.getDeclaredField("itsLastLoadTime");
        lastLoad.setAccessible(true);
        lastLoad.set(screen, new Date(System.currentTimeMillis() - 11 * 60 * 1000));
        screen.onWindowFocusChanged(true);
        assertEquals(myLocation, loaded());
    }

    @Test
    public void savedTownIsLoadedAtStart() {
        // commit() writes synchronously, so the town is stored before the activity reads it during
        // setup.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
                .putString(app.getString(R.string.last_location_prop), "Hobart").commit();
        controller.setup();
        // Expected URL is the base URL, the town and the app identifier suffix joined in that
        // order.
        assertEquals(app.getString(R.string.ozf_base_url) + "Hobart" + app.getString(R.string.app_identifier_url), loaded());
    }

    @Test
    public void forecastLinksStayInTheAppAndRememberTheTownOthersGoToAnotherApp() {
        controller.setup();
        WebViewClient client = shadowOf(web()).getWebViewClient();

        // A town forecast link is kept in the WebView (true is returned) and loaded with the app
        // identifier appended, and its town parameter is saved.
        String town = "http://m.forecastsite.example/forecast?town=Perth";
        assertTrue(client.shouldOverrideUrlLoading(web(), town));
        assertEquals(town + app.getString(R.string.app_identifier_url), loaded());
        assertEquals("Perth", savedTown());

        String myLocation = app.getString(R.string.ozf_mylocation_url);
        // The my-location URL already carries the identifier, so it loads unchanged, and the saved
        // town is removed.
        client.shouldOverrideUrlLoading(web(), myLocation);
        assertEquals("already marked as the app's", myLocation, loaded());
        assertNull(savedTown());

        // Any other link starts an ACTION_VIEW activity for it and leaves the WebView on its
        // current page.
        client.shouldOverrideUrlLoading(web(), "https://www.example.org/about");
        Intent other = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://www.example.org/about", other.getDataString());
        assertEquals(myLocation, loaded());
    }

    @Test
    public void loadErrorShowsTryAgainWhichReloadsAndPageLoadedHidesProgress() throws Exception {
        MainActivity screen = controller.setup().get();
        screen.onWindowFocusChanged(true);
        String url = loaded();

        // A load error replaces the page with inline HTML whose button calls the bridge's
        // reload(). Both the splash and the progress bar turn invisible.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "no network", url);
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("onclick='Android.reload()'"));
        assertEquals(View.INVISIBLE, visibility(R.id.imageView));
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));

        // The bridge registered under the name Android, the object the error page's button calls.
        MainActivity.WebAppInterface android = (MainActivity.WebAppInterface) shadowOf(web()).getJavascriptInterface("Android");
        web().loadUrl("about:blank");
        android.reload();
        // Idling runs any work reload() posted to the main thread before the URL is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(url, loaded());

        // Starting a page shows the progress bar. pageLoaded() from the page hides it only after a
        // delay, hence the wait.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), url, null);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        android.pageLoaded();
        waitAndIdle(1200);
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
    }

    @Test
    public void geolocationIsAskedForAndGrantedOnlyForTheForecastSite() {
        MainActivity screen = controller.setup().get();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback answer = (o, allow, retain) -> answers.add(o + " " + allow);
        // With both permissions already granted, the prompt is answered without asking the user,
        // so no permission request is recorded.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://m.forecastsite.example", answer);
        assertNull("already granted", shadowOf(screen).getLastRequestedPermission());

        // With fine location denied, prompts ask for both permissions again. The forecast site's
        // origin is still allowed, while another origin or a null origin is refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String origin : Arrays.asList("http://m.forecastsite.example", "https://other.example", null))
            shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, answer);
        assertEquals(Arrays.asList("http://m.forecastsite.example true", "http://m.forecastsite.example true",
                "https://other.example false", "null false"), answers);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void adBannerIsLoadedWithTheScreenAndDestroyedWithIt() {
        // The banner is read as a TextView that shows "Ad" once its request has loaded. Destroying
        // the activity destroys the banner, which clears that text.
        TextView banner = controller.setup().get().findViewById(R.id.adView);
        assertEquals("Ad", banner.getText().toString());
        controller.pause().stop().destroy();
        assertFalse(banner.getText().length() > 0);
    }
}
