/*
 * One long test walks through system events in a fixed order, since later steps use state left by
 * earlier ones. The referrer broadcast stores a link that the app start then uses up, the start
 * registers the device and push id and queues the reminder service, whose alarms and notification
 * are checked next. Media buttons, the video screen and the required-update dialog follow, the
 * last using the ContainerActivity reached by the start.
 */
package me.narr8.android;

import static me.narr8.android.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.push.PushController;
import me.narr8.dialogs.DialogUpdate;
import me.narr8.statistic.DeviceInfoReports;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;
import me.narr8.utils.boot.LocalNotificationsService;
import me.narr8.utils.sounds.RemoteControlReceiver;

/**
 * The background jobs, each from the system event that starts it: the install referrer broadcast,
 * the start's device and push registration, the reminders' alarms and notification, media buttons,
 * and the update prompt of the settings' versions.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void systemEventsAndStartRunTheBackgroundJobs() throws Exception {
        AppStart.startServer();
        Application app = RuntimeEnvironment.getApplication();

        // The store's referrer: a link_ referrer is kept for the next start, asus_store leaves a marker file.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "link_narr8://serial/s1"));
        String storage = Environment.getExternalStorageState();
        // Mounted storage lets the second referrer write its marker file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "asus_store"));
        // Runs what the receivers posted before the state is restored.
        idle();
        ShadowEnvironment.setExternalStorageState(storage);
        // The link sits in the appSettings preferences under the key appSettings.
        assertEquals("narr8://serial/s1", app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("appSettings", null));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".asus_info").exists());

        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, FullSplash.class.getName());
        ContainerActivity activity = (ContainerActivity) AppStart.follow(launch, ContainerActivity.class, 60000);

        // The kept link opened its serial and was used up.
        assertNull(app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("appSettings", null));
        GlobalMode mode = GlobalMode.getCurrentMode();
        // Either the serial screen or the serial list is accepted.
        assertTrue("mode " + mode.getId(), mode == GlobalMode.FRAGMENT_SERIAL || mode == GlobalMode.FRAGMENT_SERIAL_LIST);

        // The start registered the device and its push id with the server, and nothing is left to send.
        assertTrue(((Map<?, ?>) StubServer.received("devices")).containsKey(Constants.ODIN));
        String pushId = PushController.getRegistrationId(app);
        assertTrue(pushId.length() > 0);
        // The push id stored on the device must be the one the server received for this device.
        assertEquals(pushId, ((Map<?, ?>) StubServer.received("push")).get(Constants.ODIN));
        // false here means no device report is left to send.
        assertFalse(DeviceInfoReports.needSendInfo(false));

        // Reminders: the settings' local_push_1d (daily for a week) and local_push_7d (weekly) become alarms.
        Intent service = null;
        // Drains the started-service queue, keeping the last LocalNotificationsService intent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && LocalNotificationsService.class.getName().equals(i.getComponent().getClassName()))
                service = i;
        // Flags 0 and start id 1; each start below uses a new start id.
        Robolectric.buildService(LocalNotificationsService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Gives the service time to schedule its alarms before they are read.
        Thread.sleep(1000);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        java.util.Set<String> messages = new java.util.HashSet<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Each alarm is at least 23 h ahead, so none fires on the day it was set.
            assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 23 * 3600 * 1000L);
            messages.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
        }
        // The daily reminders for a week plus the weekly ones must add up to at least 10 alarms.
        assertTrue(scheduled.size() >= 10);
        // Exactly these two messages appear across all alarms.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("New episodes are waiting for you",
                "Your serials missed you this week")), messages);

        // An alarm shows its notification only to a signed-in user who has not opened the app for 18 h.
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Last start 19 h ago, past the 18 h the rule needs.
        app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit()
                .putLong(LocalNotificationsService.PREF_LAST_APP_START, System.currentTimeMillis() - 19 * 3600 * 1000L).commit();
        Robolectric.buildService(LocalNotificationsService.class, fired).create().startCommand(0, 2);
        Thread.sleep(300);
        idle();
        // No user token yet, so the alarm shows nothing.
        assertEquals(0, shadowOf(nm).size());
        // A userToken in appSettings counts as signed in.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putString("userToken", "t").commit();
        // A fresh service with start id 3 replays the same alarm.
        Robolectric.buildService(LocalNotificationsService.class, fired).create().startCommand(0, 3);
        Thread.sleep(300);
        idle();
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // Tapping the notification opens PushActivity.
        assertEquals(PushActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        Robolectric.buildActivity(PushActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        // PushActivity goes on to ContainerActivity.
        assertEquals(ContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Media buttons: a volume key reaches the observers.
        final int[] pressed = {0};
        RemoteControlReceiver.addObserver(new RemoteControlReceiver.RemoteControlObserver() {
            @Override
            public void update(Object key, Object value) {
                pressed[0]++;
            }
        });
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();
        // One key event reaches the observer exactly once.
        assertEquals(1, pressed[0]);

        // The DRM video test screen starts and waits for its stream, which no DRM framework serves here.
        VideoPlayer video = Robolectric.buildActivity(VideoPlayer.class, new Intent(app, VideoPlayer.class)).setup().get();
        // The loading label stays visible because no stream ever arrives.
        assertEquals(View.VISIBLE, video.findViewById(R.id.lbl_loading).getVisibility());

        // A min_version above this build makes a required update; declining it closes the app.
        DialogUpdate.readVersionInfo(new JSONObject().put("version", Constants.VERSION_CODE + 1).put("min_version", Constants.VERSION_CODE + 1));
        assertTrue(DialogUpdate.isUpdateAvailable());
        DialogUpdate update = new DialogUpdate(activity);
        update.show();
        // The dialog must show the required-update text, not the optional one.
        assertEquals(activity.getString(R.string.APP_UPDATE_DESC_REQUIRED), ((TextView) update.findViewById(R.id.lbl_description)).getText().toString());
        update.findViewById(R.id.btn_no).performClick();
        idle();
        Intent close = shadowOf(app).getNextStartedActivity();
        // Declining starts FullSplash with CLEAR_TOP, which is how the app closes.
        assertEquals(FullSplash.class.getName(), close.getComponent().getClassName());
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
