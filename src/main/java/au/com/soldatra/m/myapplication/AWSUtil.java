/*
 * Schedules the alarm broadcasts that refresh the AWS widget, and fetches one station's latest
 * reading over HTTP to fill the widget's text views. The alarm methods all go through
 * getAlarmIntent, so cancelling, repeating and one-shot calls act on the same alarm.
 * DoBackgroundTasks reads the JSON off the main thread, packs the values into a string array
 * indexed by the AWS* constants, and onPostExecute copies them into the RemoteViews before pushing
 * it to the widget manager.
 */
package au.com.soldatra.m.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSUtil
{
    public static String ACTION_UPDATE = "au.com.soldatra.m.aws.ACTION_UPDATE";
    /**
     * Longer names are cut to this many characters after the time prefix is added, so a name of 30
     * characters keeps only its first 22.
     */
    private static final int theirMaxNameLength = 22;
    /**
     * Size of the result array; slots 0 to 5 are filled by index, and slot 6 stays an empty
     * string.
     */
    private static final int theirNumParams = 7;
    private static final int AWSTEMP = 0;
    private static final int AWSRAIN = 1;
    private static final int AWSNAME = 2;
    private static final int AWSWIND = 3;
    private static final int AWSRH = 4;
    private static final int AWSWINDDIR = 5;

    /**
     * Cancels before scheduling so an earlier repeating alarm for the same intent is replaced
     * rather than doubled. The first broadcast is due at the current time, then about every
     * theInterval milliseconds. RTC does not wake a sleeping device, and inexact repeating lets
     * the system batch deliveries.
     */
    public static void scheduleUpdate(Context theContext, long theInterval)
    {
        AlarmManager aAlarmManager = (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aUpdateIntent = getAlarmIntent(theContext);
        aAlarmManager.cancel(aUpdateIntent);
        aAlarmManager.setInexactRepeating(AlarmManager.RTC,
            System.currentTimeMillis(),
            theInterval, aUpdateIntent);
    }

    /**
     * Uses the same PendingIntent as the repeating alarm, and AlarmManager.set replaces an
     * existing alarm for that intent, so a one-shot here takes the repeating schedule's place.
     */
    public static void oneShot(Context theContext, long theDelay)
    {
        AlarmManager aAlarmManager = (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aUpdateIntent = getAlarmIntent(theContext);
        aAlarmManager.set(AlarmManager.RTC,
            System.currentTimeMillis() + theDelay,
            aUpdateIntent);
    }

    /**
     * Request code 0 and flags 0 with a fixed component and action give the same PendingIntent on
     * every call, which is what lets cancel find the alarm set earlier.
     */
    private static PendingIntent getAlarmIntent(Context theContext)
    {
        Intent aUpdateIntent = new Intent(theContext, AWSWidget.class);
        aUpdateIntent.setAction(ACTION_UPDATE);
        return PendingIntent.getBroadcast(theContext,
            0,  aUpdateIntent, 0);
    }

    /**
     * Cancels whichever alarm is currently set for the shared intent, repeating or one-shot.
     */
    public static void clearUpdate(Context theContext)
    {
        AlarmManager aAlarmManager = (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aUpdateIntent = getAlarmIntent(theContext);
        aAlarmManager.cancel(aUpdateIntent);
    }

    /**
     * Only the first site string is used. Returns null on any failure, which leaves the view's
     * text as it was.
     */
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
        protected String[] doInBackground(String... theSites)
        {
            Log.d("ozf-aws-widget", "refreshing");
            // Every slot starts as an empty string and the temperature as "-", so a reading that
            // lacks a key shows blank or "-" rather than null.
            String[] theResults = new String[theirNumParams];
            for (int i=0; i< theirNumParams; i++)
                theResults[i] = "";

            theResults[AWSTEMP] = "-";

            // With no usable site there is nothing to fetch. The null return still makes
            // onPostExecute push the unchanged view.
            if ((theSites == null) || (theSites.length == 0) || (theSites[0] == null))
                return(null);

            try {

                StringBuilder aBuilder = new StringBuilder();
                // The site is appended to the URL resource string as is, with no encoding.
                String aURL = itsContext.getString(R.string.fcast_widget_awsurl) + theSites[0];
                URL anJSONURL = new URL(aURL);

                HttpURLConnection urlConnection = (HttpURLConnection) anJSONURL.openConnection();

                // Any response other than 200 skips parsing and reaches the log and null return
                // below.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    //200 means that the response from the server was ok.
                    InputStream anStream = urlConnection.getInputStream();
                    BufferedReader aReader = new BufferedReader(new InputStreamReader(anStream));

                    String aJSONLine;
                    // Lines are joined without separators, which JSON parsing tolerates.
                    while ((aJSONLine = aReader.readLine()) != null)
                        aBuilder.append(aJSONLine);
                    aReader.close();

                    //Now if we have something to work with we'll get a JSON object from the result.
                    JSONObject aJson = new JSONObject(aBuilder.toString());

                    // The status is compared case-insensitively. A status other than ok still
                    // returns the default array, so the widget shows "-" and blanks.
                    if (aJson.getString("status").toLowerCase().equals("ok"))
                    {
                        JSONArray aDataArray = aJson.getJSONArray("data");
                        // Only the first data entry is read. An empty array throws and ends in the
                        // catch block with null.
                        JSONObject aData = aDataArray.getJSONObject(0);

                        if (aData.has("temp")) {
                            theResults[AWSTEMP] = aData.getString("temp")+"\u00B0";
                        }

                        if (aData.has("rain")) {
                            theResults[AWSRAIN] = aData.getString("rain") + "mm";
                        }

                        if (aData.has("rh")) {
                            theResults[AWSRH] = aData.getString("rh") + "%";
                        }

                        if (aData.has("wspd")) {
                            try {
                                // The speed is rounded to a whole number, so "12.6" becomes
                                // "13km/h ". A value that does not parse leaves the slot blank.
                                theResults[AWSWIND] = Math.round(Double.parseDouble(aData.getString("wspd"))) + "km/h ";
                            } catch (Exception e) {
                                // ignore
                            }
                        }

                        if (aData.has("wdir")) {
                            theResults[AWSWINDDIR] = aData.getString("wdir");
                        }

                        if (aData.has("timelocal"))
                        {
                           // The text after the first space is kept. With no space, indexOf gives
                           // -1 and the whole string stays. For example, "d 07:15" becomes "7:15
                           // ".
                           String aTime = aData.getString("timelocal");

                            // remove date
                            aTime = aTime.substring(aTime.indexOf(" ")+1);

                            // remove leading zero
                            if (aTime.startsWith("0"))
                                aTime = aTime.substring(1);

                            // The time becomes the name's prefix. With no "name" key, only the
                            // time is shown.
                            theResults[AWSNAME] = aTime + " ";
                        }

                        // The name follows the time prefix, or stands alone when there was no
                        // time.
                        if (aData.has("name"))
                            theResults[AWSNAME] = theResults[AWSNAME] +
                                aData.getString("name");

                        // cut off everything from "(" on
                        if (theResults[AWSNAME].contains("("))
                            theResults[AWSNAME] = theResults[AWSNAME].substring(0, theResults[AWSNAME].indexOf("("));

                        // cut off name for widget display
                        if (theResults[AWSNAME].length() > theirMaxNameLength)
                            theResults[AWSNAME] = theResults[AWSNAME].substring(0, theirMaxNameLength);

                    }
                    else
                        Log.e("ozf-aws-widget", "aws JSON query returned an error status");

                    // Returned whether or not the status was ok.
                    return theResults;
                }

                Log.e("ozf-aws-widget", "Failed to get JSON object");
                return(null);
            }
            catch (Exception exc)
            {
                    // Malformed URLs, I/O errors and JSON missing a required key all end here with
                    // null.
                    Log.e("ozf-aws-widget", "background task: " + exc);
            }

            return(null);
        }

        @Override
        public void onPostExecute(String[] theStatus)
        {
            // On null the views keep their previous text.
            if (theStatus != null)
            {
                itsView.setTextViewText(R.id.awsName, theStatus[AWSNAME]);
                itsView.setTextViewText(R.id.currentTemp, theStatus[AWSTEMP]);
                itsView.setTextViewText(R.id.currentWind,  theStatus[AWSWIND]);
                itsView.setTextViewText(R.id.currentWindDir,  theStatus[AWSWINDDIR]);
                itsView.setTextViewText(R.id.currentRain, theStatus[AWSRAIN]);
                itsView.setTextViewText(R.id.currentHumid,  theStatus[AWSRH]);
            }

            // Runs on every result, so the widget is updated even after a failure.
            itsWidgetManager.updateAppWidget(itsWidgetID, itsView);
        }
    }
}
