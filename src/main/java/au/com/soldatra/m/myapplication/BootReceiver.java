/*
 * Waits three minutes after the broadcast, then checks four widget types. For each type with at
 * least one widget placed, it starts that type's repeating update alarm: every 15 minutes for
 * radar, forecast and AWS, and every 12 hours for sun times. Types with no widgets placed get no
 * alarm.
 */
package au.com.soldatra.m.myapplication;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * onReceive returns at once. The posted runnable keeps the context and does all the work after
     * the delay.
     */
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // delay if it can, on the main looper and without holding up the main thread
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //---------------------------------------------------
                // Schedule updates, but only if there are widgets on screen
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, RADARWidget.class));

                // 15 * 60 * 1000 is 900,000 milliseconds, or 15 minutes.
                if (appWidgetIds.length > 0)
                    RADARAlarmUtil.scheduleUpdate(context, 15 * 60 * 1000);

                appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, ForecastWidget.class));

                if (appWidgetIds.length > 0)
                    ForecastAlarmUtil.scheduleUpdate(context, 15 * 60 * 1000);

                appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, AWSWidget.class));

                if (appWidgetIds.length > 0)
                    AWSUtil.scheduleUpdate(context, 15 * 60 * 1000);

                appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, SunTimes.class));

                // 12 * 60 * 60 * 1000 is 43,200,000 milliseconds, which still fits in an int
                // before it widens to long.
                if (appWidgetIds.length > 0)
                    SunTimesAlarmUtil.scheduleUpdate(context, 12 * 60 * 60 * 1000);
            }
        }, 3 * 60 * 1000);
    }
}
