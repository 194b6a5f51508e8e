/*
 * Schedules, reschedules and cancels ACTION_UPDATE broadcasts to RADARWidget through AlarmManager,
 * using one equal PendingIntent so that each call acts on the same alarm.
 */
package au.com.soldatra.m.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class RADARAlarmUtil {

    public static void scheduleUpdate(Context context, long delay) {
        // schedule an update
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(context);

        alarmManager.cancel( alarmIntent );
        // RTC alarms do not wake the device; the first fires after delay ms and later ones roughly
        // every delay ms.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, delay, alarmIntent);
    }

    public static void oneShot(Context context, long delay) {
        // schedule an update
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(context);

        // Uses the same PendingIntent, so this one-off alarm replaces any repeating alarm set by
        // scheduleUpdate.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, alarmIntent);

    }


    private static PendingIntent getAlarmIntent(Context c) {
        Intent resultIntent = new Intent(c, RADARWidget.class);
        resultIntent.setAction(RADARWidget.ACTION_UPDATE);

        // Request code 0 and no flags give an equal PendingIntent on every call, which is what
        // lets cancel find the existing alarm.
        return PendingIntent.getBroadcast(c,0,resultIntent,0);
    }

    public static void clearUpdate(Context c) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(c);

        alarmManager.cancel( alarmIntent );
    }
}
