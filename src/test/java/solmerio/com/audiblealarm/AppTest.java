package solmerio.com.audiblealarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Runs the app as Android starts it: MyApplication from the manifest, then MainActivity. The
 * local clock is put at 12:30 (through the time zone), so every test holds at any hour.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	final TimeZone zone = TimeZone.getDefault();
	MyApplication app;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notifications;

	@Before
	public void startApp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		at(12, 30);
	}

	/** LocalBroadcastManager keeps one instance a process; an earlier test's screen would hear it. */
	@After
	public void reset() throws Exception {
		TimeZone.setDefault(zone);
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Moves the local time zone so that the local time is now hour:minute and five seconds. */
	static void at(int hour, int minute) {
		long offset = (hour * 60 + minute) * 60000L + 5000 - System.currentTimeMillis() % 86400000;
		TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(offset + 43200000, 86400000) - 43200000), "test"));
	}

	/** The day in MainActivity.getDay's year * 1000 + day-of-year form, days from today. */
	static int day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, fromToday);
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}

	MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the on/off switch, then lets the main looper deliver what it posted. */
	static void tapSwitch(MainActivity a) {
		a.findViewById(R.id.switch1).performClick();
		shadowOf(a.getMainLooper()).idle();
	}

	static boolean checked(MainActivity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/** Taps the stop-time text and returns the picker that it opens. */
	static TimePickerDialog picker(MainActivity a) {
		a.findViewById(R.id.txtStopTime).performClick();
		return (TimePickerDialog) ShadowDialog.getLatestDialog();
	}

	/** Sets the stop time with the picker, as a user does. */
	static void pickStopTime(MainActivity a, int hour, int minute) {
		TimePickerDialog dialog = picker(a);
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void assertControlsEnabled(MainActivity a, boolean enabled) {
		assertEquals(enabled, a.findViewById(R.id.seekBar).isEnabled());
		assertEquals(enabled, a.findViewById(R.id.tillStopButton).isEnabled());
		assertEquals(enabled, a.findViewById(R.id.txtStopTime).isEnabled());
	}
}
