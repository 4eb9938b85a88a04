/*
 * Schedules one repeating hourly alarm per channel and posts a custom notification for that
 * channel when the alarm delivers its intent. checkPollService registers the alarm and records the
 * channel in private shared preferences, and clearAllAlarms cancels every recorded channel.
 * onStartCommand reads the channel, store and resource ids from the intent, builds the
 * notification from them and then stops the service.
 */
package com.torlabex.dgnotifyservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.sysafen.lootsieane.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Polls each channel on a repeating alarm. When a channel's alarm fires, the service posts that
 * channel's notification, built from the resource array that MainActivity lays out: slot 0 the
 * layout, slots 1 to 6 its images, slots 7 to 9 its text colours.
 */
public class DGPollService extends Service {

	public static final String EXTRA_CHANNEL = "channel";
	public static final String EXTRA_STORE = "store";
	public static final String EXTRA_RESOURCES = "resources";

	/**
	 * Serves as both the first delay and the repeat interval, so the first poll fires one hour
	 * after setup, not at once.
	 */
	static final long POLL_INTERVAL_MS = AlarmManager.INTERVAL_HOUR;

	private static final String PREFS_NAME = "DGPollService";
	private static final String PREF_CHANNELS = "channels";

	private static final int[] IMAGE_VIEWS = { R.id.notification_image1, R.id.notification_image2,
			R.id.notification_image3, R.id.notification_image4, R.id.notification_image5,
			R.id.notification_image6 };
	private static final int[] TEXT_VIEWS = { R.id.notification_title, R.id.notification_channel,
			R.id.notification_store };

	/**
	 * Sets up the poll alarm for a channel. The alarm is keyed by the channel, so a second call for
	 * the same channel replaces its alarm instead of adding one.
	 */
	public static void checkPollService(Context context, String channel, String store, int[] resources) {
		Intent intent = new Intent(context, DGPollService.class);
		intent.putExtra(EXTRA_CHANNEL, channel);
		intent.putExtra(EXTRA_STORE, store);
		intent.putExtra(EXTRA_RESOURCES, resources);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + POLL_INTERVAL_MS, POLL_INTERVAL_MS,
				pollIntent(context, channel, intent));

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The set from getStringSet is copied before the channel is added, because Android does
		// not allow the returned instance to be modified.
		Set<String> channels = new HashSet<String>(prefs.getStringSet(PREF_CHANNELS, new HashSet<String>()));
		channels.add(channel);
		prefs.edit().putStringSet(PREF_CHANNELS, channels).apply();
	}

	/**
	 * Cancels the alarm of every channel set up from this context.
	 */
	public static void clearAllAlarms(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String channel : prefs.getStringSet(PREF_CHANNELS, new HashSet<String>())) {
			// A fresh intent with the same component and channel data matches the stored alarm,
			// because intent matching ignores extras, so no store or resources are needed to
			// cancel.
			alarmManager.cancel(pollIntent(context, channel, new Intent(context, DGPollService.class)));
		}
		prefs.edit().remove(PREF_CHANNELS).apply();
	}

	private static PendingIntent pollIntent(Context context, String channel, Intent intent) {
		// The data URI makes each channel's intent, and so its alarm, distinct.
		intent.setData(Uri.fromParts("dgpoll", channel, null));
		// Request code 0 is shared by every channel, so the data URI alone tells them apart;
		// FLAG_UPDATE_CURRENT writes the new extras into an existing pending intent for that
		// channel.
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start intent without a channel posts nothing, but the service still stops;
		// START_NOT_STICKY keeps the system from restarting the service after it is killed.
		if (intent != null && intent.hasExtra(EXTRA_CHANNEL)) {
			postNotification(intent.getStringExtra(EXTRA_CHANNEL), intent.getStringExtra(EXTRA_STORE),
					intent.getIntArrayExtra(EXTRA_RESOURCES));
		}
		// stopSelf with this start id stops the service only if no newer start request has
		// arrived.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void postNotification(String channel, String store, int[] resources) {
		// resources must hold at least ten entries; for example, when i is 2 the loop below
		// colours notification_store from resources[9].
		RemoteViews views = new RemoteViews(getPackageName(), resources[0]);
		for (int i = 0; i < IMAGE_VIEWS.length; i++) {
			views.setImageViewResource(IMAGE_VIEWS[i], resources[1 + i]);
		}
		String[] texts = { getString(R.string.app_name), channel, store };
		for (int i = 0; i < TEXT_VIEWS.length; i++) {
			views.setTextViewText(TEXT_VIEWS[i], texts[i]);
			views.setTextColor(TEXT_VIEWS[i], getResources().getColor(resources[7 + i]));
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel, so one is created with the polled
		// channel's name as both its id and its name; creating it again for the same id adds no
		// duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channel, channel,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, channel);
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder.setSmallIcon(getApplicationInfo().icon)
				.setContent(views)
				.setAutoCancel(true)
				.build();
		// The id is the channel's hash code, so a later poll of the same channel replaces its
		// notification instead of adding a second one.
		manager.notify(channel.hashCode(), notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
