/*
 * Posts local notifications through NotificationManagerCompat. On API 26 and later, each method
 * first creates a channel with badges off and no sound. It then builds a notification that cancels
 * on tap and posts it under the caller's flagCancel id, so reusing an id replaces the earlier
 * notification. The methods differ in channel importance and priority, in the activity a tap
 * opens, in whether dismissing sends a broadcast to ReminderReceiver2, and in the title and text
 * they show.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.pht.free.CsAppStartActivity;
import gmin.app.reservations.pht.free.PurchaseProdAct;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.rmd.ReminderReceiver2;

import app.compat.ChannelRegistry;
import app.compat.NotificationChannelFactory;

import java.util.Calendar;

public abstract class NotificationHelper {

	/**
	 * size is used as the small icon resource id. A tap opens PurchaseProdAct only when mark is
	 * true. fullScreen raises importance and priority and also starts that activity right away.
	 */
	static public void showNotification(Context context, String channelId, String channelName, String bigText, int size, int flagCancel, boolean mark, boolean fullScreen) {
		if (Build.VERSION.SDK_INT >= 26) {
			// Importance is chosen per call, but once a channel id exists the system keeps the
			// importance the channel was created with, so changing fullScreen later for the same
			// channelId does not change it.
			NotificationChannel channel = NotificationChannelFactory.create(channelId, channelName, fullScreen ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
			channel.setShowBadge(false);
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
			notificationMgr.createNotificationChannel(channel);
		}
		
		NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
		Intent intent = new Intent(context, PurchaseProdAct.class);
		intent.putExtra("tt", "cxxxx");
		intent.putExtra("bd", bigText);
		// With request code 0 and FLAG_UPDATE_CURRENT, every call shares one PendingIntent, whose
		// extras are replaced by the latest bigText.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder i = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(size)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setContentTitle(bigText)
				.setOngoing(false)
				.setSound(null, AudioManager.STREAM_NOTIFICATION)
				.setAutoCancel(true);

    	if (Build.VERSION.SDK_INT >= 26) {
			i.setChannelId(channelId);
    	}

		if (mark) {
			i.setContentIntent(pendingIntent);
		}

		if (fullScreen) {
			Intent name = new Intent(context, PurchaseProdAct.class);
	   		// NEW_TASK lets the activity start from a context that is not an activity, such as a
	   		// receiver.
	   		name.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   		context.startActivity(name);

			i.setPriority(Notification.PRIORITY_HIGH);
			i.setFullScreenIntent(null, true);
		}
		else {	
			i.setPriority(Notification.PRIORITY_DEFAULT);
		}		

		notificationMgr.notify(flagCancel, i.build());
	}

	/**
	 * Reminder variant with high importance and priority. A tap opens CsAppStartActivity with
	 * bigText as the title and as an extra, and dismissing the notification broadcasts action "BE"
	 * to ReminderReceiver2.
	 */
	static public void showReminderNotification(Context context, String channelId, String channelName, int flagCancel, String bigText, int iconAlarm) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = NotificationChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setShowBadge(false);
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
			notificationMgr.createNotificationChannel(channel);
		}

		NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
		Intent intent = new Intent(context, CsAppStartActivity.class);
		intent.putExtra("tt", "cxxxx");
		intent.putExtra("bd", bigText);
		// e.g. at 10:07:45 the code is 7*100+45 = 745; codes run from 0 to 5959 and repeat every
		// hour.
		Calendar c = Calendar.getInstance();
		// request code taken from the current time so successive notifications get separate PendingIntents
		int idx = c.get(Calendar.MINUTE)*100 + c.get(Calendar.SECOND);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, idx,  intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent dintent = new Intent(context, ReminderReceiver2.class);
		String ACTION = "BE";
		dintent.setAction(ACTION);
		// The delete intent always uses request code 0, so all reminders share one delete
		// PendingIntent.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, dintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(iconAlarm) 
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setContentTitle(bigText)
				.setPriority(Notification.PRIORITY_HIGH)
				.setFullScreenIntent(null, true)
				.setContentIntent(pendingIntent)
				.setDeleteIntent(deleteIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION)
				.setLocalOnly(true)
				.setAutoCancel(true);
	    			
    	if (Build.VERSION.SDK_INT >= 26) {
 			builder.setChannelId(channelId);
    	}

   		notificationMgr.notify(flagCancel, builder.build());
	}

	/**
	 * Uses the fixed tools channel named in string resources instead of a caller id, and calls
	 * ChannelRegistry.register() before building that channel. It shows title with bigText
	 * expanded below and opens CsAppStartActivity with request code 0, so later calls replace the
	 * extras of the shared PendingIntent.
	 */
	static public void showDefaultNotification(Context context, String title, String bigText, int size, int flagCancel) {
		if (Build.VERSION.SDK_INT >= 26) {
			ChannelRegistry.register();

			NotificationChannel channel = NotificationChannelFactory.create(
					context.getString(R.string.IDS_TOOLS_CHANNEL),
					context.getString(R.string.IDS_TOOLS_CHANNEL_DESCRIPTION),
					NotificationManager.IMPORTANCE_DEFAULT);

			channel.setShowBadge(false);
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());

			NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
			notificationMgr.createNotificationChannel(channel);
		}

		NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
		Intent intent = new Intent(context, CsAppStartActivity.class);
		intent.putExtra("tt", "cxxxx");
		intent.putExtra("bd", bigText);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,  intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.IDS_TOOLS_CHANNEL))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
				.setSmallIcon(size)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setContentTitle(title)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setFullScreenIntent(null, true)
				.setContentIntent(pendingIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION)
				.setLocalOnly(true)
				.setAutoCancel(true);

    	if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(context.getString(R.string.IDS_TOOLS_CHANNEL));
    	}

   		notificationMgr.notify(flagCancel, builder.build());
	}
	/**
	 * Like showReminderNotification, but the title is the reminder string, bigText goes into the
	 * expanded style, and hasItems picks the activity a tap opens.
	 */
	static public void showReminderNotificationWithTarget(Context context, String channelId, String channelName, int flagCancel, String bigText, int iconAlarm, boolean hasItems) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = NotificationChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setShowBadge(false);
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
			notificationMgr.createNotificationChannel(channel);
		}
		

		NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
	    	
		Intent intent;
		if (hasItems) {
			intent = new Intent();
			// The target is named by package and class strings from resources, so it can be an
			// activity in another installed package. The extras pass a flag and the current theme
			// index.
			intent.setClassName(context.getString(R.string.reservations_app_package_name), context.getString(R.string.reservations_app_package_name) + "." + "ItemsListAct");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("po", true);
			intent.putExtra("thi", ThemeUtils.getThemeIndex(context));
		} else {
			intent = new Intent(context, CsAppStartActivity.class);
			intent.putExtra("tt", "cxxxx");
			intent.putExtra("bd", bigText);
		}
		Calendar c = Calendar.getInstance();
		// Same time-based request code as in showReminderNotification. Two reminders posted within
		// the same second share it, and the second replaces the first one's intent extras.
		int idx = c.get(Calendar.MINUTE)*100 + c.get(Calendar.SECOND);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, idx,  intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent dintent = new Intent(context, ReminderReceiver2.class);
		String ACTION = "BE";
		dintent.setAction(ACTION);
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, dintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
				.setSmallIcon(iconAlarm) 
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				.setContentTitle(context.getString(R.string.IDS_Reminder))
				.setPriority(Notification.PRIORITY_HIGH)
				.setFullScreenIntent(null, true)
				.setContentIntent(pendingIntent)
				.setDeleteIntent(deleteIntent)
				.setLocalOnly(true)
				.setAutoCancel(true);

    	if (Build.VERSION.SDK_INT >= 26) {
 			builder.setChannelId(channelId);
    	}

   		notificationMgr.notify(flagCancel, builder.build());
	}
}
