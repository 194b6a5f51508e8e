/*
 * Keeps a home-screen widget showing the newest frame of a radar image sequence layered over a
 * background image, both fetched for the device's last known location. A refresh comes from the
 * system's onUpdate or from an ACTION_UPDATE broadcast. Each refresh builds a RemoteViews per
 * widget id and wires tap handlers. When location permission is granted and a fix exists, it hands
 * that same RemoteViews to a DoBackgroundTasks run. That task queries a JSON endpoint, downloads
 * and rounds the images, marks the location on the radar frame and pushes the result back on the
 * main thread. The cached background image and its URL are static, shared by all widget instances
 * and task runs.
 */
package au.com.soldatra.m.myapplication;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class RADARWidget extends AppWidgetProvider
{
   /**
    * onReceive compares incoming actions against this string and sends matches to the private
    * onUpdate(Context), which refreshes every instance.
    */
   public static String ACTION_UPDATE = "au.com.soldatra.m.ACTION_UPDATE";
   private static FusedLocationProviderClient theirLocationClient = null;

   // keep the last image we fetched, and it's URL. If we don't get a new BG URL
   // we can just reuse the last BG image instead of fetching it (again)
   private static String theirLastBGURL = null;
   /**
    * Set together with theirLastBGURL only after an image has been decoded and styled, so the pair
    * always matches. onPostExecute also reads it to decide whether a failed refresh hides the
    * image views.
    */
   private static Bitmap theirLastBGImage = null;

   /**
    * The location lookup is asynchronous, so this returns before any network work starts. If
    * either permission is missing or no last location exists, the pushed views carry only the tap
    * handlers.
    */
   static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId)
   {
      final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.radarwidget);

      if(theirLocationClient == null)
         theirLocationClient = LocationServices.getFusedLocationProviderClient(context);

      if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
      {
         theirLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
         {
            @Override
            public void onSuccess(Location location)
            {
               if(location != null)
               {
                  // Longitude, a URL-encoded space, then latitude, e.g. "151.2%20-33.9". The
                  // background task appends it verbatim to the endpoint URL from resources.
                  String sURL = location.getLongitude() + "%20" + location.getLatitude();
                  new DoBackgroundTasks(views, context, appWidgetId, appWidgetManager).execute(sURL);
               }
            }
         });
      }

      // When user clicks on widget, start the relevant app.
      // NOTE: this requires a separate 'launcher' project
      try
      {
         // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from outside any
         // activity. The same PendingIntent goes on all three views, so a tap on any of them opens
         // it.
         Intent myIntent = new Intent(Intent.ACTION_MAIN, null);
         myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         final ComponentName cn = new ComponentName("au.com.soldatra.m.launcher","au.com.soldatra.m.myapplication.MainActivity");
         myIntent.setComponent(cn);
         myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
         views.setOnClickPendingIntent(R.id.imageViewBG, pendingIntent);
         views.setOnClickPendingIntent(R.id.imageViewRADAR, pendingIntent);
         views.setOnClickPendingIntent(R.id.textViewRADAR, pendingIntent);
         // Instruct the widget manager to update the widget
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
      catch (Exception e)
      {
         Toast.makeText( context.getApplicationContext(), "There was a problem loading the application: ", Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      // There may be multiple widgets active, so update all of them
      for (int appWidgetId : appWidgetIds)
         updateAppWidget(context, appWidgetManager, appWidgetId);
   }

   /**
    * The component is built from the runtime class, so ids are looked up for whichever provider
    * class is registered. Each id then goes through the system-facing onUpdate.
    */
   private void onUpdate(Context context)
   {
      final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName())));
   }

   @Override
   public void onEnabled(Context context)
   {
      RADARAlarmUtil.scheduleUpdate(context, 15*60*1000); // Schedule updates every 15mins
   }

   @Override
   public void onDisabled(Context context)
   {
      // Stop the alarm when the widget is removed
      RADARAlarmUtil.clearUpdate(context);
   }

   private static PendingIntent getPendingSelfIntent(Context context, String action, String... data )
   {
      Intent intent = new Intent(context, RADARWidget.class);
      intent.setAction(action);

      return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // Alarm broadcasts arrive here. Every other action, including the standard update, enable
      // and disable broadcasts, goes to the superclass, which dispatches to onUpdate, onEnabled
      // and onDisabled.
      if (ACTION_UPDATE.equals(intent.getAction()))
         onUpdate(context);
      else
         super.onReceive(context, intent);
   }

   public static class DoBackgroundTasks extends AsyncTask<String, Void, Bitmap[]>
   {
      /**
       * Kept for onPostExecute on the main thread. By then updateAppWidget has finished, so
       * itsView already holds the tap handlers it set.
       */
      private RemoteViews itsView;
      private Context itsContext;
      private int itsWidgetID;
      private AppWidgetManager itsWidgetManager;

      public DoBackgroundTasks(RemoteViews theView, Context theContext, int theWidgetID, AppWidgetManager theWidgetManager)
      {
         itsView = theView;
         itsContext = theContext;
         itsWidgetID = theWidgetID;
         itsWidgetManager = theWidgetManager;
      }

      /**
       * Returns {background, radar}, or null. Null comes from a missing location string, a non-200
       * reply, or a status other than "ok" (compared case-insensitively). It also comes from any
       * exception, such as a missing key, an empty images array, or an image that fails to decode
       * and then breaks styleBitmap.
       */
      @Override
      protected Bitmap[] doInBackground(String... params)
      {
         Log.d("ozf-radar-widget", "refreshing");

         if(params == null || params.length == 0 || params[0] == null)
            return null;

         Bitmap[] images = new Bitmap[2];

         try
         {
            StringBuilder result = new StringBuilder();
            String sURL = itsContext.getString(R.string.radar_widget_url);
            sURL += params[0];
            URL url = new URL(sURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
               InputStream in = urlConnection.getInputStream();
               BufferedReader reader = new BufferedReader(new InputStreamReader(in));
               String line;
               while((line = reader.readLine()) != null)
               {
                  result.append(line);
               }
               reader.close();

               // extract the data info from the json object
               JSONObject json = new JSONObject(result.toString());
               String s = json.getString("status");
               if(!s.toLowerCase().equals("ok"))
               {
                  Log.e("ozf-radar-widget", "JSON query returned an error status");
                  return null;
               }

               BitmapFactory.Options options=new BitmapFactory.Options();
               // RGB_565 halves decoded memory; no alpha is needed yet because styleBitmap copies
               // into a new ARGB_8888 bitmap.
               options.inPreferredConfig=Bitmap.Config.RGB_565;

               // always get the BG image. BG images don't change very often, but
               // we don't need to actually fetch it if it's already downloaded
               JSONObject data = json.getJSONObject("data");
               String bgURL = data.getString("bg");
               // An unchanged URL reuses the cached bitmap without network access. Because the
               // cache is written only after styling succeeds, a failed download leaves the
               // previous pair intact.
               if(!bgURL.equals(theirLastBGURL))
               {
                  Log.d("ozf-radar-widget", "downloading new background image");
                  InputStream is = new URL(bgURL).openStream();
                  images[0] = BitmapFactory.decodeStream(is, null, options);
                  is.close();
                  images[0] = styleBitmap(images[0], 20);
                  theirLastBGURL = bgURL;
                  theirLastBGImage = images[0];
               }
               else
               {
                  images[0] = theirLastBGImage;
               }

               // we always need to get the latest radar image which should be the last one in
               // the image sequence from the JSON array
               JSONArray jimagearray = json.getJSONObject("data").getJSONArray("images");
               s = jimagearray.getString(jimagearray.length() - 1);
               InputStream is = new URL(s).openStream();
               images[1] = BitmapFactory.decodeStream(is, null, options);
               is.close();
               // This must precede the pin drawing. decodeStream returns an immutable bitmap,
               // which a Canvas refuses, while styleBitmap returns a mutable one.
               images[1] = styleBitmap(images[1], 20); // round the corners

               // plot our location pin on this radar image
               JSONArray jpixels = json.getJSONObject("data").getJSONArray("pix");
               // pix[0] and pix[1] are used unscaled as pixel coordinates of the radar image. A
               // filled opaque red circle of radius 5 is drawn there, and any part beyond an edge
               // is clipped.
               Canvas theCanvas = new Canvas(images[1]);
               Paint paint = new Paint();
               paint.setAntiAlias(true);
               paint.setColor(0xffff0000);
               theCanvas.drawCircle(jpixels.getInt(0), jpixels.getInt(1), 5, paint);

               return images;
            }
            else
               Log.e("ozf-radar-widget", "Failed to get JSON object");
         }
         catch (Exception e)
         {
            Log.e("ozf-radar-widget", "getNewImage: " + e);
         }

         return null;
      }

      /**
       * On success, the text view is hidden and both images are shown. On failure, the text view
       * is always shown, and the image views are hidden only when no background image has been
       * cached in this process.
       */
      @Override
      public void onPostExecute(Bitmap[] images)
      {
         if(images != null)
         {
            itsView.setViewVisibility(R.id.textViewRADAR, View.GONE);
            itsView.setViewVisibility(R.id.imageViewBG, View.VISIBLE);
            itsView.setViewVisibility(R.id.imageViewRADAR, View.VISIBLE);
            itsView.setImageViewBitmap(R.id.imageViewBG, images[0]);
            itsView.setImageViewBitmap(R.id.imageViewRADAR, images[1]);
            itsWidgetManager.updateAppWidget(itsWidgetID, itsView);
         }
         else
         {
            // if error, and no previous image just display a msg
            // n.b. if just connection lost, keep showing last image
            if(theirLastBGImage == null)
            {
               itsView.setViewVisibility(R.id.imageViewBG, View.GONE);
               itsView.setViewVisibility(R.id.imageViewRADAR, View.GONE);
            }

            itsView.setViewVisibility(R.id.textViewRADAR, View.VISIBLE);
            itsWidgetManager.updateAppWidget( itsWidgetID, itsView);
         }
      }

      public static Bitmap drawUserLocation(Bitmap image, int xloc, int yloc)
      {
         return image;
      }

      /**
       * An opaque rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
       * where the mask has alpha, so only the mask's alpha matters, not its grey colour. With
       * radius 20 on a 400x400 image, each corner outside a 20-pixel arc becomes transparent. The
       * result is a new bitmap, and the input is left as it was.
       */
      public static Bitmap styleBitmap(Bitmap bitmap, int radius)
      {
         Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
         final Canvas canvas = new Canvas(outputBitmap);
         final Paint paint = new Paint();
         final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
         final RectF rectF = new RectF(rect);
         final float roundPx = radius;

         paint.setAntiAlias(true);
         canvas.drawARGB(0, 0, 0, 0);
         paint.setColor(0xff424242);
         canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         canvas.drawBitmap(bitmap, rect, rect, paint);

         return outputBitmap;
      }

   }

}
