/*
 * A broadcast receiver stores the incoming number from phone-state broadcasts in a static field,
 * which getLastNumber reads. Static helpers open the dialer or an SMS composer after checking the
 * number and the device's telephony capability.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class PhoneActions extends BroadcastReceiver {
	/**
	 * Static, so it is shared by all receiver instances for the life of the process. It stays ""
	 * until a broadcast carries a number.
	 */
	private static String lastNumber = "";

	public static void dialNumber(Activity activity, String number) {
		if (number == null || number.toString().trim().length() == 0)
			return;
		// Rejects numbers whose caller-ID min-match form is null or shorter than 3 characters
		// after trimming, so "12" opens nothing.
		if (PhoneNumberUtils.toCallerIDMinMatch(number) == null)
			return;
		else if (PhoneNumberUtils.toCallerIDMinMatch(number).toString().trim()
				.length() < 3)
			return;
		// ACTION_DIAL only prefills the dialer and places no call. Nothing happens unless the
		// device is voice capable and some activity handles the intent.
		if (isVoiceCapable(activity.getApplicationContext())) {
			Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri
					.parse("tel:" + number));
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(intent);
			}
		}
	}

	/** PHONE_STATE: keeps the number of the phone call coming in. */
	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// Broadcasts without the extra keep the previous number rather than clearing it.
		if (number != null)
			lastNumber = number;
	}

	public static String getLastNumber() {
		return lastNumber;
	}

	public static boolean isVoiceCapable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A null service means telephony is unavailable, so the capability counts as absent.
		if (tm == null) {
			return false;
		}
		return tm.isVoiceCapable();
	}

	public static boolean isSmsCapable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return false;
		}
		return tm.isSmsCapable();
	}

	public static void sendSms(Activity activity, String number, String msgBody) {
		if (number == null || number.toString().trim().length() == 0)
			return;
		if (PhoneNumberUtils.toCallerIDMinMatch(number) == null)
			return;
		else if (PhoneNumberUtils.toCallerIDMinMatch(number).toString().trim()
				.length() < 3)
			return;
		// The same number checks as dialNumber apply, plus this capability check.
		if (!isSmsCapable(activity.getApplicationContext())) {
			return;
		}

		Uri uri = Uri.parse("smsto:" + number);
		Intent i = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		// The body goes under both "sms_body" and EXTRA_TEXT, so apps reading either key get the
		// text. A missing handler is caught and ignored, so nothing happens.
		i.putExtra("sms_body", msgBody);
		i.putExtra(Intent.EXTRA_TEXT, msgBody);

		try {
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
		}
	}

}
