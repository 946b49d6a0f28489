/*
 * Drives MainActivity with the local clock at 12:30:05. The tests check what the screen shows at
 * launch and how the seek bar and the time picker set the interval and the stop time. They check
 * how getDay places a stop time today or tomorrow, and what the switch does to the scheduled
 * alarm, the ongoing notification and the state kept in MyApplication. A second screen opened
 * while the clock runs must read that state back from MyApplication.
 */
package solmerio.com.audiblealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends AppTest {

	@Test
	public void launcherOpensMainScreen() {
		// The launch intent comes from the manifest, so this checks that the launcher entry itself
		// resolves to MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertTrue(a.findViewById(R.id.adView) instanceof AdView);
		assertEquals("Set and Start!", text(a, R.id.textStatus));
		// The interval text keeps its padding spaces, so the comparison includes them.
		assertEquals(" 1 ", text(a, R.id.txtIntervalBig));
		// The default stop time is the current time, which startApp put at 12:30.
		assertEquals("12:30 PM", text(a, R.id.txtStopTime));
		assertFalse(checked(a, R.id.switch1));
		assertFalse(checked(a, R.id.tillStopButton));
		assertControlsEnabled(a, true);
	}

	@Test
	public void seekBarChoosesInterval() {
		MainActivity a = open();
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekBar);
		// Progress 36 shows 5 minutes and 47 shows 10; only these two points are checked, so
		// values in between are not pinned down.
		seekBar.setProgress(36);
		assertEquals(" 5 ", text(a, R.id.txtIntervalBig));
		seekBar.setProgress(47);
		assertEquals(" 10 ", text(a, R.id.txtIntervalBig));
	}

	@Test
	public void pickerChoosesStopTime() {
		// The controller is kept so the same activity can be paused, stopped and resumed later in
		// this test.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = screen.get();
		TimePickerDialog dialog = picker(a);
		assertEquals(12, shadowOf(dialog).getHourOfDay());
		assertEquals(30, shadowOf(dialog).getMinute());
		// The picker opens in 12-hour form, matching the AM/PM text of the stop-time view.
		assertFalse(shadowOf(dialog).getIs24HourView());

		dialog.updateTime(21, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the picker stores the time in MyApplication's fields as well as showing it.
		assertEquals(21, app.hrStop);
		assertEquals(5, app.minStop);
		assertEquals("9:05 PM", text(a, R.id.txtStopTime));

		// Back on the screen with auto-stop off, the stop time shown and stored is now again.
		screen.pause().stop().restart().start().resume();
		assertEquals("12:30 PM", text(a, R.id.txtStopTime));
		assertEquals(12, app.hrStop);
		assertEquals(30, app.minStop);
	}

	@Test
	public void stopTimeShowsInTwelveHourForm() {
		// The clock is now 00:05:05, so the default stop time reads 12:05 AM. Picking 12:00 then
		// shows 12:00 PM, so both midnight and noon show as 12.
		at(0, 5);
		MainActivity a = open();
		assertEquals("12:05 AM", text(a, R.id.txtStopTime));
		pickStopTime(a, 12, 0);
		assertEquals("12:00 PM", text(a, R.id.txtStopTime));
	}

	@Test
	public void stopTimeEarlierThanNowIsTomorrow() {
		MainActivity a = open();
		// At 12:30:05, a stop at 12:30, the current minute, still counts as today. 12:29 has
		// already passed, so it rolls to tomorrow.
		assertEquals(day(0), a.getDay(12, 30));
		assertEquals(day(0), a.getDay(13, 0));
		assertEquals(day(1), a.getDay(12, 29));
		assertEquals(day(1), a.getDay(11, 59));
	}

	@Test
	public void switchOnStartsTalkingClock() {
		MainActivity a = open();
		((SeekBar) a.findViewById(R.id.seekBar)).setProgress(36);
		tapSwitch(a);

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
		// Progress 36 gives 5 minutes, so the alarm repeats every 5 * 60000 = 300000 ms.
		assertEquals(5 * 60000, scheduled.get(0).interval);
		Intent tick = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), tick.getComponent().getClassName());
		// With auto-stop off, the tick carries stopValid "0" and no stop-time extras are checked.
		assertEquals("0", tick.getStringExtra("stopValid"));

		// The same status string must appear on the screen, in the notification text and in
		// MyApplication.statusText.
		String status = "12:30 PM to Till You Stop,  Every 5 mins ";
		assertEquals(status, text(a, R.id.textStatus));
		List<Notification> posted = notifications.getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		// The flags must equal the ongoing flag exactly, so no other flag may be set on the
		// notification.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags);
		assertEquals("Time Reminder - Running", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(status, n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		assertTrue(app.getStatus());
		assertEquals(5, app.getInterval());
		assertEquals(status, app.statusText);
		assertFalse(app.autoStop);
		assertControlsEnabled(a, false);
	}

	@Test
	public void switchOnTillStopTimeSendsStopExtras() {
		MainActivity a = open();
		a.findViewById(R.id.tillStopButton).performClick();
		// 9:05 AM picked at 12:30 PM is earlier than now, so dayStop must be tomorrow, day(1).
		// Every stop extra travels as a string.
		pickStopTime(a, 9, 5);
		tapSwitch(a);

		Intent tick = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("1", tick.getStringExtra("stopValid"));
		assertEquals("9", tick.getStringExtra("hrStop"));
		assertEquals("5", tick.getStringExtra("minStop"));
		assertEquals(Integer.toString(day(1)), tick.getStringExtra("dayStop"));
		assertEquals("12:30 PM to 9:05 AM Every 1 mins ", text(a, R.id.textStatus));
		assertTrue(app.autoStop);
	}

	@Test
	public void switchOffStopsTalkingClock() {
		MainActivity a = open();
		tapSwitch(a);
		shadowOf(app).clearStartedServices();
		tapSwitch(a);

		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(notifications.getAllNotifications().isEmpty());
		// The switch toasts "Alarm Canceled", while an auto-stop in SpeakTest toasts "Alarm
		// Stopped".
		assertEquals("Alarm Canceled", ShadowToast.getTextOfLatestToast());
		assertEquals("Start New Alarm", text(a, R.id.textStatus));
		// Switching off must also stop the Speak service.
		assertEquals(Speak.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(app.getStatus());
		assertEquals("Set New Alarm!", app.statusText);
		assertControlsEnabled(a, true);
	}

	@Test
	public void newScreenShowsRunningClock() {
		MainActivity first = open();
		((SeekBar) first.findViewById(R.id.seekBar)).setProgress(36);
		first.findViewById(R.id.tillStopButton).performClick();
		pickStopTime(first, 21, 5);
		tapSwitch(first);

		// This is a fresh activity with its own views, so every value checked below must come from
		// what MyApplication kept.
		MainActivity a = open();
		assertTrue(checked(a, R.id.switch1));
		assertTrue(checked(a, R.id.tillStopButton));
		assertEquals(" 5 ", text(a, R.id.txtIntervalBig));
		assertEquals(36, ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
		assertEquals(app.statusText, text(a, R.id.textStatus));
		assertEquals("9:05 PM", text(a, R.id.txtStopTime));
		assertControlsEnabled(a, false);
		// Opening a second screen must not schedule a second alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}
