/*
 * Sets and cancels non-waking RTC alarms that broadcast SunTimes.ACTION_UPDATE to the SunTimes
 * provider. Every method gets the same PendingIntent from getAlarmIntent, so a cancel matches an
 * alarm set by either scheduleUpdate or oneShot.
 */
package au.com.soldatra.m.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SunTimesAlarmUtil
{
   public static void scheduleUpdate(Context context, long interval)
   {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent alarmIntent = getAlarmIntent(context);

      // Stop any previous alarms
      alarmManager.cancel(alarmIntent);

      // Schedule an alarm
      alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, alarmIntent);
   }

   /**
    * Because it shares the repeating alarm's PendingIntent, AlarmManager replaces that schedule
    * with this single firing.
    */
   public static void oneShot(Context context, long interval)
   {
      AlarmManager alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent alarmIntent  = getAlarmIntent(context);

      // Schedule an alarm
      alarmManager.set(AlarmManager.RTC,System.currentTimeMillis() + interval, alarmIntent);
   }

   private static PendingIntent getAlarmIntent(Context context)
   {
      Intent intent = new Intent(context, SunTimes.class);
      intent.setAction(SunTimes.ACTION_UPDATE);

      return PendingIntent.getBroadcast(context, 0, intent, 0);
   }

   public static void clearUpdate(Context context)
   {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      PendingIntent alarmIntent = getAlarmIntent(context);

      alarmManager.cancel(alarmIntent);
   }
}
