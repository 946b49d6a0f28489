/*
 * Runs the clock end to end: the screen's switch schedules the alarm, and tick delivers its intent
 * to AlarmReceiver. Speak is then started with the intent the receiver produced, and the test
 * reads what its text-to-speech spoke. Tests cover the spoken time, silence during a call, and
 * auto-stop when the stop time is reached or passed, which clears the alarm, the notification and
 * MyApplication's state.
 */
package solmerio.com.audiblealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

public class SpeakTest extends AppTest {

	/** The host knows the tone as a device's decoder does: a 300 ms sound. */
	@Before
	public void knowTone() {
		// The resource URI names R.raw.tone in this package. MediaInfo(300, 0) gives a 300 ms
		// duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tone),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Switches the clock on from the screen and returns the intent its alarm will deliver. */
	Intent start(MainActivity a) {
		tapSwitch(a);
		// Peeking leaves the alarm in the scheduled list, so later counts and assertCancelled
		// still see it until the app cancels it.
		return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
	}

	/**
	 * Delivers a tick to the manifest's AlarmReceiver, runs Speak on the intent it started, plays
	 * the tone out, and returns what was spoken.
	 */
	String tick(Intent alarmIntent) {
		app.sendBroadcast(alarmIntent);
		// The broadcast reaches AlarmReceiver only when the main looper runs, so a started service
		// exists only after this.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		Speak speak = Robolectric.buildService(Speak.class, started).create().startCommand(0, 1).get();
		// One second is longer than the 300 ms tone, so whatever follows the tone has run before
		// the spoken text is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(speak.tts).getLastSpokenText();
	}

	/**
	 * Builds by hand the extras an auto-stop alarm carries, all as strings. dayStop uses the year
	 * * 1000 + day-of-year form, as checked in MainActivityTest.
	 */
	static Intent stopAt(int day, int hour, int minute) {
		return new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class).putExtra("stopValid", "1")
				.putExtra("dayStop", Integer.toString(day)).putExtra("hrStop", Integer.toString(hour))
				.putExtra("minStop", Integer.toString(minute));
	}

	/**
	 * Checks that everything the switch-off clears is gone, plus the auto-stop toast.
	 */
	void assertCancelled() {
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertFalse(app.getStatus());
		assertEquals("Set New Alarm!", app.statusText);
		assertTrue(ShadowToast.showedToast("Alarm Stopped"));
	}

	@Test
	public void tickAnnouncesTime() {
		String spoken = tick(start(open()));
		assertEquals("The time is, 12:30", spoken);
		assertEquals(spoken, ShadowToast.getTextOfLatestToast());
		// After an ordinary tick the repeating alarm stays scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Android restarts the sticky service with no intent; the next tick brings one.
		Robolectric.buildService(Speak.class).create().get().onStartCommand(null, 0, 2);
	}

	@Test
	public void tickDuringCallIsSilent() {
		MainActivity a = open();
		// An off-hook call state is set before the tick, so Speak must say nothing and show no
		// toast.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(tick(start(a)));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void lastTickBeforeStopTimeSpeaksThenStops() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity rotated = screen.get();
		// Recreating builds a new activity, as rotation does, and leaves the first one destroyed.
		MainActivity a = screen.recreate().get();
		a.findViewById(R.id.tillStopButton).performClick();
		// A stop at 12:30 picked at 12:30:05 counts as today. The tick at 12:30 therefore speaks
		// and then cancels.
		pickStopTime(a, 12, 30);
		assertEquals("The time is, 12:30", tick(start(a)));
		assertCancelled();
		// The screen's update after the auto-stop is posted, so it is checked only after the main
		// looper runs.
		ShadowLooper.idleMainLooper();
		assertFalse(checked(a, R.id.switch1));
		assertEquals("Alarm auto-stopped", text(a, R.id.textStatus));
		assertControlsEnabled(a, true);
		// The screen that rotation destroyed no longer hears it.
		assertEquals("Set and Start!", text(rotated, R.id.textStatus));
	}

	@Test
	public void tickPastStopTimeOnStopDayStopsSilently() {
		start(open());
		// Stop times of 11:59 and 12:29 today have both passed at 12:30:05, so each tick stops
		// without speaking.
		assertNull(tick(stopAt(day(0), 11, 59)));
		assertCancelled();

		// Clearing the toasts makes the second assertCancelled prove that a new "Alarm Stopped"
		// toast was shown.
		ShadowToast.reset();
		start(open());
		assertNull(tick(stopAt(day(0), 12, 29)));
		assertCancelled();
	}

	@Test
	public void tickBeforeStopDayKeepsRunning() {
		start(open());
		// A stop day of tomorrow keeps the clock running even though 11:59 is earlier than the
		// current time.
		assertEquals("The time is, 12:30", tick(stopAt(day(1), 11, 59)));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1, notifications.getAllNotifications().size());
		assertTrue(app.getStatus());
		assertFalse(ShadowToast.showedToast("Alarm Stopped"));
	}
}
