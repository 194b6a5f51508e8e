/*
 * Keeps a home-screen widget showing local sunrise and sunset times for the device's last known
 * location. A refresh comes from the system or from the ACTION_UPDATE alarm that onEnabled
 * schedules through SunTimesAlarmUtil. Each refresh builds a RemoteViews per widget id and
 * attaches tap handlers. With location permission and a fix, it runs a DoBackgroundTasks that
 * queries a JSON endpoint. getTimeString turns the returned UTC times into the device's zone and
 * 12- or 24-hour setting, and onPostExecute writes them into two text views.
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
import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class SunTimes extends AppWidgetProvider
{
   public static String ACTION_UPDATE = "au.com.soldatra.m.ACTION_UPDATE";

   /**
    * Indices into the array the background task returns; theirNumParams is that array's length.
    */
   private static final int SUNRISE = 0;
   private static final int SUNSET = 1;
   private static final int theirNumParams = 2;

   private static FusedLocationProviderClient theirLocationClient = null;

   /**
    * The location lookup is asynchronous. If a permission is missing or there is no fix, the
    * widget gets only the tap handlers and keeps the layout's default texts.
    */
   static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId)
   {
      final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sun_times);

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
                  String sURL = location.getLongitude() + "%20" + location.getLatitude();
                  new DoBackgroundTasks(views, context, appWidgetId, appWidgetManager).execute(sURL);
               }
            }
         });
      }

      // When user clicks on widget, or icon, start the relevant app.
      // NOTE: this requires a separate 'launcher' project
      try
      {
         Intent myIntent = new Intent(Intent.ACTION_MAIN, null);
         myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         final ComponentName cn = new ComponentName("au.com.soldatra.m.launcher","au.com.soldatra.m.myapplication.MainActivity");
         myIntent.setComponent(cn);
         myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
         views.setOnClickPendingIntent(R.id.sunriseicon, pendingIntent);
         views.setOnClickPendingIntent(R.id.sunrise, pendingIntent);
         views.setOnClickPendingIntent(R.id.sunseticon, pendingIntent);
         views.setOnClickPendingIntent(R.id.sunset, pendingIntent);
         // Instruct the widget manager to update the widget
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }
      catch (Exception e)
      {
         Toast.makeText( context.getApplicationContext(), "There was a problem loading the application: ", Toast.LENGTH_SHORT).show();
      }

   }

   @Override
   public void onEnabled(Context context)
   {
      // 12*60*60*1000 is 43,200,000. This is computed in int arithmetic, well under
      // Integer.MAX_VALUE, then widened to the long interval.
      SunTimesAlarmUtil.scheduleUpdate(context, 12*60*60*1000); // Schedule updates every 12hrs
   }

   @Override
   public void onDisabled(Context context)
   {
      SunTimesAlarmUtil.clearUpdate(context);
   }

   private static PendingIntent getPendingSelfIntent(Context context, String action, String... data )
   {
      Intent intent = new Intent(context, SunTimes.class);
      intent.setAction(action);

      return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (ACTION_UPDATE.equals(intent.getAction()))
         onUpdate(context);
      else
         super.onReceive(context, intent);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      // There may be multiple widgets active, so update all of them
      for (int appWidgetId : appWidgetIds)
         updateAppWidget(context, appWidgetManager, appWidgetId);
   }

   /**
    * Refreshes every instance registered under this runtime class by looking up their ids and
    * passing them to the system-facing onUpdate.
    */
   private void onUpdate(Context context)
   {
      final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName())));
   }

   // convert the raw time (eg 2021-01-01T20:00:00.000Z) into something
   // that's more human readable, and impacted by user selection (eg 24hr/12hr)
   private static String getTimeString(String theSrcTime, Context theContext)
   {
      // This value is returned whenever parsing or formatting throws.
      String retval = "Unavailable";

      try
      {
         // The pattern has no zone field, so parse(String) ignores the trailing "Z". The source is
         // read as UTC, while destSDF keeps the device's zone, which converts the time to local.
         // For example, "2021-01-01T20:00:00.000Z" in a zone ten hours ahead becomes 06:00.
         SimpleDateFormat srcSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
         SimpleDateFormat destSDF = null;
         if(DateFormat.is24HourFormat(theContext))
            destSDF = new SimpleDateFormat("HH:mm");
         else
            destSDF = new SimpleDateFormat("hh:mm");
         srcSDF.setTimeZone(TimeZone.getTimeZone("UTC"));

         Date date = srcSDF.parse(theSrcTime);
         // In 24-hour mode the later stripping turns "06:00" into "6:00" and "00:30" into "0:30",
         // since only one character is removed.
         retval = destSDF.format(date);

         // if 12hr, we don't get am/pm so we have to add it manually
         // n.b. need to do this before stripping leading zero
         if(!DateFormat.is24HourFormat(theContext))
         {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar.getInstance() also uses the device zone, so the local hour is tested. For
            // example, 13:05 formats as "01:05", becomes "01:05pm", then "1:05pm"; midnight gives
            // "12:00am" because hh counts 1 to 12.
            if(c.get(Calendar.HOUR_OF_DAY) >= 12)
               retval += "pm";
            else
               retval += "am";
         }

         // strip leading zero if needed
         if(retval.startsWith("0"))
            retval = retval.substring(1);
      }
      catch (Exception e)
      {
         retval = "Unavailable";
      }

      return retval;
   }

   public static class DoBackgroundTasks extends AsyncTask<String, Void, String[]>
   {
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

      @Override
      protected  String[] doInBackground(String... params)
      {
         Log.d("ozf-sun-widget", "refreshing");

         if(params == null || params.length == 0 || params[0] == null)
            return null;

         // Empty strings, not null, so a missing key or a non-"ok" status shows a blank time.
         String[] results = new String[theirNumParams];
         for(int i=0; i<theirNumParams; ++i)
            results[i] = "";

         try
         {
            StringBuilder result = new StringBuilder();
            String sURL = itsContext.getString(R.string.ephem_widget_url);
            sURL += params[0];
            URL url = new URL(sURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
               InputStream in = urlConnection.getInputStream();
               BufferedReader reader = new BufferedReader(new InputStreamReader(in));
               String line;
               while((line = reader.readLine()) != null)
                  result.append(line);
               reader.close();

               // extract the data info from the json object
               JSONObject json = new JSONObject(result.toString());
               String status = json.getString("status");
               if(!status.toLowerCase().equals("ok"))
                  Log.e("ozf-sun-widget", "JSON query returned an error status");
               else
               {
                  JSONObject data = json.getJSONObject("data");
                  if(data.has("sunrise-utc"))
                     results[SUNRISE] = getTimeString(data.getString("sunrise-utc"), itsContext);
                  if(data.has("sunset-utc"))
                     results[SUNSET] = getTimeString(data.getString("sunset-utc"), itsContext);
               }

               // Any 200 reply with a status field returns this array, even when the status is not
               // "ok", which blanks both texts. Null comes only from a missing location, a non-200
               // reply or an exception.
               return results;
            }
            else
               Log.e("ozf-sun-widget", "Failed to get JSON object");
         }
         catch (Exception e)
         {
            Log.e("ozf-sun-widget", "background task: " + e);
         }

         return null;
      }

      /**
       * On null the texts are left unset. The views are still pushed, and they carry the tap
       * handlers that updateAppWidget set earlier on the same object.
       */
      @Override
      public void onPostExecute(String[] results)
      {
         if(results != null)
         {
            itsView.setTextViewText(R.id.sunrise, results[SUNRISE]);
            itsView.setTextViewText(R.id.sunset, results[SUNSET]);
         }

         itsWidgetManager.updateAppWidget( itsWidgetID, itsView);
      }
   }

}
