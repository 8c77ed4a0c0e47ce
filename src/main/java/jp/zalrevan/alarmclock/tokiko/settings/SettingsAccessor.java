/*
 * Reads and writes the app's settings in the default SharedPreferences, taking every key from a
 * string resource so that SettingsActivity finds the same entries by the same names. List-style
 * choices are stored as strings. The getters for notification type, snooze length and alert
 * timeout parse them to int and fall back to a fixed value when the text is not a number, while
 * the matching setters store the raw string. Every setter writes with commit, so the value is on
 * disk when it returns.
 */
package jp.zalrevan.alarmclock.tokiko.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import jp.zalrevan.alarmclock.tokiko.R;

public class SettingsAccessor
{
	/**
	 * Values returned by getNotificationTypeId: a stored "1" reads as TYPE_ID_ONGOING. A parsed
	 * number is returned without any range check.
	 */
	public static final int TYPE_ID_DEFAULT = 0;
	public static final int TYPE_ID_ONGOING = 1;
	public static final int TYPE_ID_NOTHING = 2;

	/**
	 * String values defined for the volume-button setting, which getVolumeButtonsAction returns as
	 * raw text.
	 */
	public static final String VOLUME_BUTTON_STOP = "1";
	public static final String VOLUME_BUTTON_SNOOZE = "2";

	/**
	 * Volume level returned by getDefaultVolume until setDefaultVolume has stored one.
	 */
	private static final int DEFAULT_VOLUME = 3;


	/**
	 * Stored "1" forces 24-hour time and returns false, and "2" forces 12-hour and returns true.
	 * "0" or any other value follows the device, so a device in 24-hour mode gives false.
	 */
	public static final boolean is12TimeFormatUsed(Context context)
	{
		String dispFormat = SettingsAccessor.getTimeDisplayFormat(context);
		if(dispFormat.equals("1"))return false;//24時間強制
		if(dispFormat.equals("2"))return true;//12時間強制
		//デバイスに従う
		return !DateFormat.is24HourFormat(context.getApplicationContext());
	}

	public static String getTimeDisplayFormat(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.pref_12_24_display_key);
		// "0" is the default here, so with nothing stored the device format decides.
		return prefs.getString(key, "0");
	}

	public static void setTimeDisplayFormat(Context context,String selected)
	{
		String key = context.getString(R.string.pref_12_24_display_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key,selected);
		// commit writes synchronously; its success flag is not checked.
		editor.commit();
	}

	public static int getNotificationTypeId(Context context)
	{
    	Resources res = context.getResources();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = res.getString(R.string.pref_notification_type_key);
		// The default "0" and any unparsable text both give TYPE_ID_DEFAULT: "abc" reads as 0.
		String typeid =  prefs.getString(key, "0");
		int ret = TYPE_ID_DEFAULT;
		try
		{
			ret = Integer.parseInt(typeid);
		}
		catch(Exception e)
		{
			ret = TYPE_ID_DEFAULT;
		}
		return ret;
	}

	/**
	 * The string is stored as given, so text that is not a number later reads back as
	 * TYPE_ID_DEFAULT.
	 */
	public static void setNotificationTypeId(Context context,String selected)
	{
		String key = context.getString(R.string.pref_notification_type_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key,selected);
		editor.commit();
	}

	public static boolean isSnoozeEnabled(Context context)
	{
		String key = context.getString(R.string.pref_snooze_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Snooze is off until the user turns it on.
		return prefs.getBoolean(key,false);
	}

	public static void setSnoozeEnabled(Context context,boolean value)
	{
		String key = context.getString(R.string.pref_snooze_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean(key,value);
		editor.commit();
	}

	public static int getSnoozeTimeMinutes(Context context)
	{
    	String key = context.getString(R.string.pref_snooze_duration_key);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored "15" gives 15; a missing value gives "10", and an empty or non-numeric string
		// throws inside parseInt and also gives 10.
		String mins =  prefs.getString(key, "10");
		int ret = 10;
		try
		{
			ret = Integer.parseInt(mins);
		}
		catch(Exception e)
		{
			ret = 10;
		}
		return ret;
	}

	public static void setSnoozeTimeMinutes(Context context,String selected)
	{
		String key = context.getString(R.string.pref_snooze_duration_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key,selected);
		editor.commit();
	}

	public static int getAlertTimeoutTime(Context context)
	{
		String key = context.getString(R.string.pref_alarm_timeout_key);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Parsed the same way as the snooze length, with 10 for a missing or unparsable value.
		String mins =  prefs.getString(key, "10");
		int ret = 10;
		try
		{
			ret = Integer.parseInt(mins);
		}
		catch(Exception e)
		{
			ret = 10;
		}
		return ret;
	}

	public static void setAlertTimeoutTime(Context context,String selected)
	{
		String key = context.getString(R.string.pref_alarm_timeout_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key,selected);
		editor.commit();
	}

	public static boolean isNotDisplayedInTimeSignal(Context context)
	{
		String key = context.getString(R.string.pref_not_displayed_time_signal_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// False when never set.
		return prefs.getBoolean(key,false);
	}

	public static void setNotDisplayedInTimeSignal(Context context,boolean value)
	{
		String key = context.getString(R.string.pref_not_displayed_time_signal_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean(key,value);
		editor.commit();
	}

	public static boolean isAdvancedMode(Context context)
	{
		String key = context.getString(R.string.pref_use_advanced_mode_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// False when never set; when true, SettingsActivity disables the snooze and timeout
		// entries.
		return prefs.getBoolean(key,false);
	}

	public static void setAdvancedMode(Context context,boolean value)
	{
		String key = context.getString(R.string.pref_use_advanced_mode_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean(key,value);
		editor.commit();
	}

	public static void setDefaultSoundUri(Context context,String uri)
	{
		String key = context.getString(R.string.pref_default_sound_uri_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key,uri);
		editor.commit();
	}

	public static String getDefaultSoundUri(Context context)
	{
		String key = context.getString(R.string.pref_default_sound_uri_key);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null until a sound has been chosen, so callers must handle no default sound.
		return prefs.getString(key, null);
	}

	public static void setDefaultSoundTitle(Context context,String title)
	{
		String key = context.getString(R.string.pref_default_sound_title_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString(key,title);
		editor.commit();
	}

	public static String getDefaultSoundTitle(Context context)
	{
		String key = context.getString(R.string.pref_default_sound_title_key);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until setDefaultSoundTitle has stored a title, which SettingsActivity does together
		// with the URI.
		return prefs.getString(key, null);
	}

	public static void setDefaultVolume(Context context,int volume)
	{
		String key = context.getString(R.string.pref_default_volume_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		// Stored as an int, unlike the list settings, so the key must be read with getInt as
		// getDefaultVolume does; a getString on it would throw ClassCastException.
		editor.putInt(key,volume);
		editor.commit();
	}

	public static int getDefaultVolume(Context context)
	{
		String key = context.getString(R.string.pref_default_volume_key);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key,DEFAULT_VOLUME);
	}

	public static boolean isAutoPlayEnabled(Context context)
	{
		String key = context.getString(R.string.pref_sound_auto_play_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Auto-play is on by default; SettingsSoundActivity reads this same key directly with the
		// same default.
		return prefs.getBoolean(key,true);
	}

	public static void setAutoPlayEnabled(Context context,boolean value)
	{
		String key = context.getString(R.string.pref_sound_auto_play_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putBoolean(key,value);
		editor.commit();
	}

	public static String getVolumeButtonsAction(Context context)
	{
		String key = context.getString(R.string.pref_volume_buttons_key);
		// The fallback comes from a string resource rather than a literal, and no setter for this
		// key appears here.
		String defaultvalue = context.getString(R.string.pref_volume_buttons_default_value);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultvalue);
	}
}
