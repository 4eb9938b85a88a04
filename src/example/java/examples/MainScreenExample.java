/*
 * Runs the app's launcher screen and its poll service together under Robolectric and prints what
 * happens. The launcher class comes from the manifest's launch intent, and its buttons are
 * collected from the view tree. The first two buttons are pressed, and the scheduled poll alarms
 * are listed after each press. The alarm's saved intent is then delivered to DGPollService by
 * hand, as the alarm would deliver it, and the posted notification is reported before the third
 * button is pressed.
 */
package examples;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torlabex.dgnotifyservice.DGPollService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher activity from the manifest under Robolectric, prints what it shows,
 * presses its buttons and fires a poll alarm. Run: mvn -q test -Dtest=MainScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExample {

    private static void say(String line) {
        System.out.println(line);
    }

    /**
     * Walks the tree depth-first and collects buttons in layout order; a Button is not searched
     * further, and any other view that is not a group is skipped.
     */
    private static void buttons(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static String alarms(ShadowAlarmManager alarms) {
        List<String> channels = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's pending intent still holds its saved intent, so the channel extra, the
            // key DGPollService reads, names the channel that alarm polls.
            channels.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra(DGPollService.EXTRA_CHANNEL));
        }
        return "poll alarms " + channels;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, so a
        // wrong manifest entry stops the run here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        say("launcher " + launcher.getName() + ", title \"" + screen.getTitle() + "\"");

        List<Button> buttons = new ArrayList<Button>();
        buttons(screen.getWindow().getDecorView(), buttons);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        for (Button button : buttons) {
            say("button \"" + button.getText() + "\"");
        }
        // At least three buttons are needed: the first two are pressed here and the third below.
        for (Button button : buttons.subList(0, 2)) {
            button.performClick();
            say("pressed \"" + button.getText() + "\": toast \"" + ShadowToast.getTextOfLatestToast() + "\", " + alarms(alarms));
        }

        Intent poll = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // Starting the service with start id 1 runs onStartCommand once, which posts the channel's
        // notification and then stops the service.
        Robolectric.buildService(DGPollService.class, poll).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // On Android O and later the channel id equals the polled channel's name, because
        // DGPollService creates its channel under that name.
        say("alarm fired for " + poll.getStringExtra(DGPollService.EXTRA_CHANNEL) + ": notifications posted "
                + shadowOf(notifications).size() + " on channel " + shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        buttons.get(2).performClick();
        // Printing the alarms after this press shows what the third button did to the scheduled
        // polls.
        say("pressed \"" + buttons.get(2).getText() + "\": toast \"" + ShadowToast.getTextOfLatestToast() + "\", " + alarms(alarms));
    }
}
