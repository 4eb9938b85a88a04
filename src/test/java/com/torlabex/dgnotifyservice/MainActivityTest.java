/*
 * Checks MainActivity's three buttons. Each start button sets a repeating alarm whose
 * PendingIntent targets DGPollService with a channel, a store name and an array of resource ids,
 * and the delete button cancels those alarms. A fired alarm is simulated by starting DGPollService
 * with the saved intent, which must then post one notification on that channel.
 */
package com.torlabex.dgnotifyservice;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import com.sysafen.lootsieane.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records every alarm the activity sets, so the tests read alarms back instead
        // of waiting for them to fire.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Application.ALARM_SERVICE));
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private static Intent pollIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The intent saved behind the alarm's PendingIntent is what the service would receive,
        // extras included.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void screenShowsItsThreeButtons() {
        assertEquals("Start channel A", button(R.color.common_signin_btn_dark_text_default).getText().toString());
        assertEquals("Start channel B", button(R.color.common_signin_btn_dark_text_pressed).getText().toString());
        assertEquals("Delete alarms", button(R.color.common_signin_btn_dark_text_disabled).getText().toString());
    }

    @Test
    public void startButtonsSetOnePollAlarmPerChannelAndDeleteClearsThem() {
        button(R.color.common_signin_btn_dark_text_default).performClick();
        assertEquals("toggle service", ShadowToast.getTextOfLatestToast());
        // A second click on A still leaves one alarm for A, so setting it again replaces the alarm
        // rather than adding one; after B the total is two.
        button(R.color.common_signin_btn_dark_text_default).performClick();
        button(R.color.common_signin_btn_dark_text_pressed).performClick();
        assertEquals("toggle service2", ShadowToast.getTextOfLatestToast());

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        String[] channels = { pollIntent(scheduled.get(0)).getStringExtra(DGPollService.EXTRA_CHANNEL),
                pollIntent(scheduled.get(1)).getStringExtra(DGPollService.EXTRA_CHANNEL) };
        // Sorted because the order of the scheduled alarms is not relied upon.
        Arrays.sort(channels);
        assertArrayEquals(new String[] { "com.torlabex.somegame3.channelA", "com.torlabex.somegame3.channelB" }, channels);
        Intent poll = pollIntent(scheduled.get(0));
        assertEquals("googleplay", poll.getStringExtra(DGPollService.EXTRA_STORE));
        // Resource ids travel as one int array, where positions 0, 4 and 9 hold the layout, the
        // launcher icon and a colour.
        int[] resources = poll.getIntArrayExtra(DGPollService.EXTRA_RESOURCES);
        assertEquals(R.layout.custom_notification, resources[0]);
        assertEquals(R.drawable.ic_launcher, resources[4]);
        assertEquals(R.color.common_signin_btn_light_text_default, resources[9]);
        // The alarm repeats at the service's poll interval.
        assertEquals(DGPollService.POLL_INTERVAL_MS, scheduled.get(0).getIntervalMs());

        button(R.color.common_signin_btn_dark_text_disabled).performClick();
        assertEquals("delete alarms", ShadowToast.getTextOfLatestToast());
        // Delete cancels the alarms of both channels.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsTheChannelsNotification() {
        button(R.color.common_signin_btn_dark_text_pressed).performClick();
        Intent poll = pollIntent(alarms.getNextScheduledAlarm());
        // create, then startCommand with flags 0 and start id 1, runs the service as the fired
        // alarm would.
        Robolectric.buildService(DGPollService.class, poll).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The notification goes to the channel named in the intent and uses the custom layout as
        // its content view.
        assertEquals("com.torlabex.somegame3.channelB", notification.getChannelId());
        assertEquals(R.layout.custom_notification, notification.contentView.getLayoutId());
    }
}
