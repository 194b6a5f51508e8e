/*
 * Shows the forecast website in a WebView with a splash image, a progress bar and an ad banner,
 * and keeps navigation to the forecast hosts inside the app. OzFWebViewClient intercepts links: it
 * records the current URL, remembers the last chosen town in shared preferences and tags forecast
 * URLs with an app marker, while other links open in external apps. Page scripts call back through
 * the Android bridge to reload or to report that the page has loaded. Delayed hides of the splash
 * and progress bar run on one shared Timer and hop back to the UI thread, and the current URL is
 * reloaded whenever the window regains focus with data older than ten minutes.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class MainActivity extends Activity {

    /**
     * Exposed to page scripts as the Android object; its methods are called on a WebView
     * background thread, not the UI thread.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void reload() {
            Log.i("webapp","reload called: "+itsURL);
            // The reload is posted to the WebView's thread rather than run here, and it loads
            // whatever itsURL holds when it runs.
            itsWebView.post(new Runnable(){

                @Override
                public void run() {
                    Log.i("webapp","running");
                    itsWebView.loadUrl(itsURL);
                }
            });
        }

        @JavascriptInterface
        public void pageLoaded() {
            // Hides the progress bar one second after the page reports itself loaded; Timer tasks
            // run on the Timer's own thread, hence runOnUiThread.
            TimerTask hide = new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("webapp", "hiding progress bar" );
                            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        }
                    });
                }
            };
            itsTimer.schedule(hide, 1000);
        }
    }

    public class OzFWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Recorded for every link before the host check; reload, the error page's button and
            // focus changes all load this value.
            itsURL = url;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            Uri u = Uri.parse(url);
            String host = u.getHost();
            String path = u.getPath();
            String app_param=u.getQueryParameter("app");
            String town_param=u.getQueryParameter("town");

            // links without a host (e.g. mailto:) are handed to other apps
            if (isForecastHost(host)) {

                // A town other than the my-location value is saved for the next launch; a
                // my-location link or one without a town clears it, so the next launch opens the
                // my-location page.
                if (town_param!=null && !town_param.equals(getString(R.string.mylocation_str)))
                {
                    // save this to be the next default site to be loaded
                    editor.putString(getString(R.string.last_location_prop), town_param);
                    Log.i("ozf","Saved user location: "+town_param);
                } else {
                    editor.remove(getString(R.string.last_location_prop));
                }
                // apply writes asynchronously, so this method does not wait on storage.
                editor.apply();

                // Pages named index.html or already carrying an app parameter load as given; other
                // pages get the app identifier suffix appended, and that longer URL becomes
                // itsURL.
                if (path.contains("index.html") || app_param !=null) {
                    view.loadUrl(url);
                } else {
                    itsURL = url + getString(R.string.app_identifier_url);
                    view.loadUrl(itsURL);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            }
            // Returning true tells the WebView that this method has handled the navigation itself,
            // so every link goes through the branches above.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("ozf","received error");
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

            // Replaces the page with an inline message whose button calls Android.reload, which
            // loads itsURL again; the splash and progress bar are hidden first so the message can
            // be seen.
            itsWebView.loadDataWithBaseURL(null,
                    "<html><body><center><div style='background-color: white; color: black; padding=15px; border-style: solid; border-color: transparent; border-radius: 8px;'>Failed to load weather data.. no network available?</div><button style='padding:10px;' onclick='Android.reload()' >Try Again</button></body></html>" ,
                   "text/html",
                    "utf-8",null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("onPageStarted", "started");
            // Shown at every page start; it is hidden again by pageLoaded, by onPageFinished for
            // index.html pages, or by onReceivedError.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("onPageFinished", "finished ");
            setVisible(true);
            // The splash image is hidden two seconds after each page finishes, after the web view
            // and the ad below have been made visible.
            TimerTask t = new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
                        }
                    });
                }
            };
            itsTimer.schedule(t, 2000);

            // Only index.html pages hide the progress bar here; other pages leave it showing until
            // the page script calls pageLoaded or an error occurs.
            if (url.contains("index.html")) {
                t = new TimerTask() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                };
                itsTimer.schedule(t, 2000);
            }


            findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            // Feeds the ten-minute staleness check in onWindowFocusChanged.
            itsLastLoadTime = new Date();
        }
    }

    public class GeoWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Geolocation is refused outright for a null origin or any origin that is not a
            // forecast host.
            if (origin == null || !isForecastHost(Uri.parse(origin).getHost())) {
                callback.invoke(origin, false, false);
                return;
            }

            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)!=PERMISSION_GRANTED) {

                // The runtime permission is requested asynchronously with request code 0; the web
                // grant below does not wait for the answer.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }


            // Allows the origin for this request only; false means the grant is not remembered, so
            // this prompt runs again on later requests.
            callback.invoke(origin, true, false);
        }
    }

    /**
     * A suffix match on the host; null gives false, so URLs without a host are treated as
     * external.
     */
    private static boolean isForecastHost(String host) {
        return host != null && (host.endsWith("m.forecastsite.example") || host.endsWith("mdev.forecastsite.example"));
    }

    public static final String PREFS_NAME = "OzFPrefsFile";
    private PublisherAdView itsAdView;
    private WebView itsWebView;
    private String itsURL;
    /**
     * One timer thread is shared by every delayed view hide.
     */
    private Timer itsTimer = new Timer();
    private Date itsLastLoadTime;
    private long itsMaxDataAge = 10*60*1000; // re-load if not loaded this recently and activity gets focus
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        itsWebView = findViewById(R.id.activity_main_webview);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Passing true clears the disk cache as well as memory, so each launch fetches pages
        // afresh.
        itsWebView.clearCache(true);
        WebSettings settings = itsWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        itsWebView.setWebChromeClient(new GeoWebChromeClient());
        itsWebView.setWebViewClient(new OzFWebViewClient());
        // Registered as Android, the name the error page's button calls.
        itsWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        itsWebView.setBackgroundColor(getResources().getColor(R.color.ozf_background));

        // set which page to load based on if they had visited a non-current location previously
        SharedPreferences settings2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastLoc = settings2.getString(getString(R.string.last_location_prop), null);
        // With a saved town, the page URL is built and loaded now. Otherwise itsURL only points at
        // the my-location page, which is first loaded by onWindowFocusChanged because
        // itsLastLoadTime is still null.
        if (lastLoc != null) {
            Log.i("ozf","Found saved location: "+lastLoc);
            itsURL = getString(R.string.ozf_base_url) + lastLoc + getString(R.string.app_identifier_url);
           itsWebView.loadUrl(itsURL);
        } else {
            Log.i("ozf","NO saved location found");
            itsURL = getString(R.string.ozf_mylocation_url);
        }

        itsAdView = findViewById(R.id.adView);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .build();
        itsAdView.loadAd(adRequest);

        // The splash and progress bar start visible and the web view hidden; onPageFinished
        // reveals the web view and the ad.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_main_webview).setVisibility(View.GONE);
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (itsAdView!=null) itsAdView.resume();
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        // The ad is paused before the activity itself pauses, and resumed after it resumes.
        if (itsAdView!=null) itsAdView.pause();
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (itsAdView!=null) itsAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean isVisible) {
        super.onWindowFocusChanged(isVisible);

        // Reloads on focus gain when no page has finished loading yet or the last finish is older
        // than itsMaxDataAge; for example, 11 minutes is 660,000 ms, which exceeds 600,000, so the
        // page reloads.
        if (isVisible &&
                (itsLastLoadTime==null ||
                ((new Date()).getTime() - itsLastLoadTime.getTime()) > itsMaxDataAge) ){
            Log.i("ozf","reloading "+itsURL);
            itsWebView.loadUrl(itsURL);
        }
    }
}
