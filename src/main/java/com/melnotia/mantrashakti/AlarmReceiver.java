/*
 * Schedules one exact daily alarm per Alarm through AlarmManager and, when one fires, posts a
 * notification and books the next day's occurrence. scheduleAlarm packs the alarm into the
 * broadcast intent as serialized bytes and uses its creation time, cast to int, as the
 * PendingIntent request code. cancelAlarm builds a PendingIntent with the same component and
 * request code, which matches the scheduled one because extras are not compared. onReceive holds a
 * wake lock while it decodes the alarm, notifies and reschedules; computeTriggerTime moves the
 * next firing to tomorrow.
 */
package com.melnotia.mantrashakti;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.core.AlarmSerializer;
import app.core.AppUtils;
import app.core.WakeLockHelper;

import java.util.Calendar;

import model.Alarm;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Example: at 18:30, hour 18 and minute 0 give today 18:00, which is already past, so the
     * result is tomorrow at 18:00; at 17:00 the same input gives today at 18:00.
     */
    private static long computeTriggerTime(int hour, int minute) {
        Calendar alarmTime = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();

        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        long triggerTime = alarmTime.getTimeInMillis();
        String when = "today";

        // A time not later than now moves to the next day, so an alarm rescheduled as it fires
        // doesn't fire again at once.
        if (triggerTime <= currentTime.getTimeInMillis()) {
            alarmTime.add(Calendar.DATE, 1);
            triggerTime = alarmTime.getTimeInMillis();
            when = "tomorrow";
        }

        AppUtils.logDebug("Alarm set for " + when + ": " + hour + ":" + minute);

        return triggerTime;
    }

    public static void cancelAlarm(Context context, Alarm alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        AppUtils.logDebug("Alarm removed - " + alarm.getCreatedOn());

        Intent intent = new Intent(context, AlarmReceiver.class);
        // The cast keeps only the low 32 bits of the creation time; this request code and the bare
        // intent must match scheduleAlarm's for the cancel to hit.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarm.getCreatedOn(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Tapping the notification opens PlayActivity with the alarm; the large picture is a drawable
     * looked up by the alarm's mantra name.
     */
    private void showNotification(Context context, String message, Alarm alarm) {
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/sankh");

        Intent contentIntent = new Intent(context, PlayActivity.class);
        contentIntent.putExtra("from", "notification");
        contentIntent.putExtra("alarm", alarm);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and notification id 0 are shared by all alarms, so a new alarm replaces
        // any earlier notification and its tap target.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, contentIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        final String CHANNEL_ID = "dailyMantraAlarm";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_stat);

        int mantraResId = context.getResources().getIdentifier(
                alarm.getMantra(),
                "drawable",
                context.getPackageName()
        );
        
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), mantraResId);

        builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .setSummaryText(message)
        );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // Channels exist only from Android O; re-creating an existing channel does not change its
        // sound, lights or vibration, so those settings apply only from the first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Daily Mantra Alarm", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Daily alarm for your mantra chant");
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            channel.setSound(sound, null);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0, builder.build());
    }

    public static void scheduleAlarm(Context context, Alarm alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm", AlarmSerializer.serialize(alarm));

        // From Android S a mutability flag is required; FLAG_UPDATE_CURRENT swaps in the latest
        // serialized alarm. Earlier versions cancel the old PendingIntent and make a new one.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarm.getCreatedOn(), intent, flag);

        long alarmTime = computeTriggerTime(alarm.getHours(), alarm.getMinutes());

        // From Android M the exact alarm may also fire while the device is idling in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock spans decoding, notifying and rescheduling, so the device stays awake
        // until the next day's alarm is booked.
        WakeLockHelper.acquireWakeLock(context);

        byte[] data = intent.getByteArrayExtra("alarm");
        // The bytes written by AlarmSerializer.serialize in scheduleAlarm are turned back into an
        // Alarm through its CREATOR.
        Alarm alarm = AlarmSerializer.deserialize(data, Alarm.CREATOR);

        showNotification(context, context.getString(R.string.time_to_chant_the_mantra), alarm);

        // repeat the alarm for next day
        scheduleAlarm(context, alarm);

        WakeLockHelper.releaseWakeLock();
    }

}
