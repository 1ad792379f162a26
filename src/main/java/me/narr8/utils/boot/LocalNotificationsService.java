/*
 * Schedules and shows local reminder notifications. A start without the show flag reads a JSON
 * object of message arrays from the appConfig preferences. For each key of the form
 * local_push_<N>d it sets a series of RTC alarms, and each alarm restarts this service with the
 * flag and one message. When such an alarm arrives, the message is posted to the handler and shown
 * only if the user looks authorized and at least 18 hours have passed since the stored last app
 * start. Each command runs on its own thread, and its startId is passed to stopSelf when the work
 * is done.
 */
package me.narr8.utils.boot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.narr8.android.PushActivity;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationsService extends Service {
    public static final String PREF_LAST_APP_START = "last_app_start";
    public static final String PREF_LOCAL_PUSHES = "local_pushes";
    private static final String TAG = "NARR8";
    private static final int REQUEST_CODE = 1000;
    private static final int NOTIF_ID = 1;
    
    private static final String NOTIF_TITLE = "NARR8";
    
    private static final String KEY_SHOW_NOTIF = "show.notif";
    private static final String KEY_MESSAGE = "message";
    
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long TIME_DAY = 24L * 60L * 60L * 1000L; 
    
    /**
     * Static and compiled once in the first onCreate, then shared by later instances; group 1
     * holds the day count N.
     */
    private static Pattern keyPattern;
    
    private Context context;
    private NotificationManager nm;
    private AlarmManager alarmManager;
    private Handler handler;
    
    private PendingIntent openActivityIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            if (keyPattern == null) {
                keyPattern = Pattern.compile("local_push_(\\d+)d");
            }
            
            this.context = getApplicationContext();
            this.nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            this.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            
            Intent intent = new Intent(context, PushActivity.class);
            // Opens PushActivity when the shown notification is tapped.
            this.openActivityIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Created in onCreate, so posted runnables run on the thread that created the service,
            // not on the worker thread.
            this.handler = new Handler();
            
            Log.d(TAG, String.format("%s was started", getClass().getName()));
        }
        catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The preferences read, JSON parsing and alarm setting run on this new thread instead of
        // the thread that called onStartCommand.
        new Thread() {
            @Override
            public void run() {
                try {
                    onStartCommandImpl(intent, flags, startId);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error:", e);
                }
            }
        }.start();
        
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }
    
    private void onStartCommandImpl(final Intent intent, int flags, final int startId) {
        Log.d(TAG, String.format("onStartCommand(%s, %d, %d)", intent, flags, startId));

        boolean showNotif = false;
        // A null intent, as on some restarts, falls through to the scheduling path.
        if (intent != null) {
            showNotif = intent.getBooleanExtra(KEY_SHOW_NOTIF, showNotif);
        }
        
        if (showNotif) {
            final String message = intent.getStringExtra(KEY_MESSAGE);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showNotification(message);
                        // Stops the service only if startId is still the latest start request, so
                        // a newer command keeps it alive.
                        LocalNotificationsService.this.stopSelf(startId);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error:", e);
                    }
                }
            });
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
            
            String pushesContent = prefs.getString(PREF_LOCAL_PUSHES, null);
            Log.d(TAG, String.format("Push content length: %d", pushesContent != null ? pushesContent.length() : 0));
            
            if (!TextUtils.isEmpty(pushesContent)) {
                try {
                    // If no start time has been stored, the schedule counts from now.
                    final long lastAppStartTime = prefs.getLong(PREF_LAST_APP_START, System.currentTimeMillis());
                    
                    JSONObject pushes = new JSONObject(pushesContent);
                    for (Iterator<String> keys = pushes.keys(); keys.hasNext();) {
                        String key = keys.next() + "";
                        Object value = pushes.opt(key);
                        
                        // Skips the numeric "_repeats" entries and any other non-array values.
                        if (!(value instanceof JSONArray)) {
                            continue;
                        }
                        
                        Matcher matcher = keyPattern.matcher(key);
                        // find() needs only a match somewhere in the key. For example
                        // "local_push_3d_repeats" matches, which is why the value type is checked
                        // first. "local_push_7d" gives days = 7.
                        if (!matcher.find()) {
                            continue;
                        }
                        
                        int days = Integer.parseInt(matcher.group(1));
                        JSONArray pushData = (JSONArray) value;
                        if (isEmpty(pushData)) {
                            continue;
                        }
                        
                        long startTime = lastAppStartTime;
                        final long stepTime = days * TIME_DAY;
                        
                        // optInt gives 0 when the key is missing, and the switch treats 0 as "use
                        // the default count".
                        int repeats = pushes.optInt(key + "_repeats");
                        
                        // Alarms fall at startTime plus 1..repeats steps. Days 1 fires 7 times at
                        // days 1 to 7. Days 7 starts one step later, firing at 14, 21, 28 and 35.
                        // Days 31 fires 6 times from day 62. Any other N fires once at day N
                        // unless a repeat count is given.
                        switch (days) {
                            case 1:
                                repeats = repeats == 0 ? 7 : repeats;
                                break;
                            
                            case 7:
                                startTime += stepTime;
                                repeats = repeats == 0 ? 4 : repeats;
                                break;
                                
                            case 31:
                                startTime += stepTime;
                                repeats = repeats == 0 ? 6 : repeats;
                                break;
                                
                            default:
                                repeats = repeats == 0 ? 1 : repeats;
                        }
                        
                        scheduleNotificationsBunch(pushData, lastAppStartTime, startTime, stepTime, repeats);
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "Error: ", e);
                }
            }
            
            stopSelf(startId);
        }
    }
    
    private boolean isEmpty(JSONArray arr) {
        return arr == null || arr.length() <= 0;
    }
    
    private String getMessage(JSONArray msgs, int i) {
        // Cycles through the messages. With 3 messages and 7 repeats the indices are
        // 0,1,2,0,1,2,0. The array is known to be non-empty from the check before scheduling.
        return msgs.optString(i % msgs.length());
    }
    
    private void scheduleNotificationsBunch(JSONArray data, long lastAppStartTime, long startTime, long stepTime, int count) {
        for (int i = 0; i < count; i++) {
            // Uses i + 1, so the first alarm is one step after startTime, never at startTime
            // itself.
            long diff = (i + 1) * stepTime;
            long when = startTime + diff;
            // The code is 1000 plus the offset in whole days from the last start, so pushes with
            // the same offset overwrite each other; e.g. the 1-day series at day 7 and the 7-day
            // series at its first alarm do not collide (7 vs 14), but other series can.
            int requestCode = (int) (REQUEST_CODE + (when - lastAppStartTime) / TIME_DAY); 
            
            String message = getMessage(data, i);
            
            scheduleNotification(when, message, requestCode);
        }
    }
    
    private void scheduleNotification(long when, String message, int requestCode) {
        Intent intent = new Intent(context, LocalNotificationsService.class);
        intent.putExtra(KEY_SHOW_NOTIF, true);
        intent.putExtra(KEY_MESSAGE, message);
        
        // FLAG_UPDATE_CURRENT writes this message into any existing PendingIntent with the same
        // request code.
        PendingIntent pIntent = PendingIntent.getService(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Clears any alarm already set for this PendingIntent before the new time. RTC alarms do
        // not wake the device and are delivered when it next wakes.
        alarmManager.cancel(pIntent);
        alarmManager.set(AlarmManager.RTC, when, pIntent);
    }
    
    private void showNotification(String message) {
        Log.d(TAG, String.format("%s: show notification: %s", this, message));
        
        if (!checkAuthorized()) {
            Log.d(TAG, String.format("%s: user is not authorized", this));
            return;
        }
        
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        
        // check last app start time
        final long lastAppStartTime = prefs.getLong(PREF_LAST_APP_START, now);
        final long elapsedSinceLastStart = now - lastAppStartTime;
        
        // The limit is three quarters of a day, 64,800,000 ms (18 hours). An app start 5 hours ago
        // suppresses the notification. With no stored start time, the elapsed time is 0, so
        // nothing is shown.
        if (elapsedSinceLastStart < 3L * TIME_DAY / 4L) {
            Log.d(TAG, String.format("%s: elapsed time is too short: %d sec", this, elapsedSinceLastStart / 1000));
            return;
        }
        
        Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(NOTIF_TITLE)
            .setContentText(message)
            .setContentIntent(openActivityIntent);
        
        Notification notif = builder.getNotification();
        // Dismisses the notification when it is tapped.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // A fixed id, so a new notification replaces the one already shown.
        nm.notify(NOTIF_ID, notif);
    }
    
    private boolean checkAuthorized() {
        // When the static flag is false, the presence of a stored userToken counts as authorized.
        if (!ExActivity.AUTHORIZED) {
            SharedPreferences spApp = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            return spApp.getString("userToken", null) != null;
        }
        
        return true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, String.format("%s was stopped", getClass().getName()));
    }
}
