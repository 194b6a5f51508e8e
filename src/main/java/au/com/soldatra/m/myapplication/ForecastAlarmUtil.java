/*
 * Schedules and cancels the alarm broadcasts that refresh the forecast widget. Every method builds
 * the same PendingIntent carrying ForecastWidget.ACTION_UPDATE, so cancel, repeat and one-shot all
 * act on one alarm.
 */
package au.com.soldatra.m.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ForecastAlarmUtil
{

    public static void scheduleUpdate(Context theContext,
                                      long theInterval)
    {
        AlarmManager aAlarmManager =
                (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aUpdateIntent = getAlarmIntent(theContext);
        aAlarmManager.cancel(aUpdateIntent);
        // The first broadcast is due one interval from now, not immediately. With a 15-minute
        // interval, the first update comes after 15 minutes.
        aAlarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + theInterval,
                theInterval, aUpdateIntent);
    }

    public static void oneShot(Context theContext, long theDelay)
    {
        AlarmManager aAlarmManager = (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aUpdateIntent = getAlarmIntent(theContext);
        // Shares the repeating alarm's PendingIntent, so AlarmManager.set replaces the repeating
        // alarm with this single one.
        aAlarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + theDelay,
                aUpdateIntent);
    }

    private static PendingIntent getAlarmIntent(Context theContext)
    {
        Intent aUpdateIntent = new Intent(theContext, ForecastWidget.class);
        aUpdateIntent.setAction(ForecastWidget.ACTION_UPDATE);
        return PendingIntent.getBroadcast(theContext,
                0,  aUpdateIntent, 0);
    }

    /**
     * Cancels whichever alarm the shared intent currently holds.
     */
    public static void clearUpdate(Context theContext)
    {
        AlarmManager aAlarmManager =
                (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent aUpdateIntent = getAlarmIntent(theContext);
        aAlarmManager.cancel(aUpdateIntent);
    }

}
