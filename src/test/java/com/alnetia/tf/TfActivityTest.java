/*
 * Drives the shell through Robolectric as JNIActivity and checks what reaches the engine, the
 * components, analytics and the ad networks by reading the log tags each of them writes under.
 * Before each test the static TfActivity state, the process id and the logcat file are reset, so
 * tests don't see each other's activities. Level results are fed in by writing lines to the file
 * named by LOGCAT_FILE. Each write first waits for the shell's child processes to exit. Private
 * fields, such as mComponents and Facebook's session map, are read through reflection.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import io.presage.Presage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tarzan.king.jungle.JNIActivity;

/** The jobs of the shell, run from JNIActivity as the host starts it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TfActivityTest
{
	// A logcat line of this process (pid 4242) and the first listed level.
	private static final String OURS = "12-15 21:48:16.123  4242  4242 D tf      : ";
	/**
	 * After create, levelMap maps this level to 1, as the launch test checks.
	 */
	private static final String LEVEL_1 = "6b46d9ba40cee99364984ede4330a740";
	/**
	 * Read at construction, so without LOGCAT_FILE every test fails before it starts: Paths.get
	 * throws on null.
	 */
	private final Path logcat = Paths.get(System.getenv("LOGCAT_FILE"));

	/**
	 * main_activity and has_initialized_completely are static and would otherwise carry over from
	 * the previous test. The pid is fixed at 4242 to match OURS.
	 */
	@Before
	public void reset() throws Exception
	{
		TfActivity.main_activity = null;
		TfActivity.has_initialized_completely = false;
		ShadowProcess.setPid(4242);
		write("");
	}

	@Test
	public void launchShowsTheEngineViewAndCreatesTheComponents()
	{
		ActivityController<JNIActivity> first = Robolectric.buildActivity(JNIActivity.class).create();
		JNIActivity a = first.get();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
		// The content view's first child is the shell's layout, and the engine view is that
		// layout's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(TfActivity.mView, layout.getChildAt(0));
		assertEquals(1, TfActivity.levelMap.get(LEVEL_1));
		// Only setPackageName reaches the engine during create; init, called from JNIView's
		// renderer, has not run yet.
		assertEquals(Arrays.asList("setPackageName tarzan.king.jungle"), log("JNILib"));
		List<TfComponent> c = components(a);
		assertEquals(10, c.size());
		// List order matters because activity results are offered in this order.
		assertTrue(c.get(0) instanceof TfAskRating && c.get(9) instanceof TfFingersoftAds);
		first.destroy();
		// Creating a second activity still gives ten components, so create doesn't keep adding to
		// an earlier list.
		assertEquals(10, components(Robolectric.buildActivity(JNIActivity.class).create().get()).size());

		try
		{
			// Unknown passes a package with no assets, and create throws with this message.
			Robolectric.buildActivity(Unknown.class).create();
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("Unable to locate assets, aborting...", e.getMessage());
		}
	}

	@Test
	public void lifecycleReachesTheEngineAndEveryComponent()
	{
		Recorder r = new Recorder(0);
		ActivityController<JNIActivity> c = Robolectric.buildActivity(JNIActivity.class);
		// The list already exists once the activity is constructed, so a recorder added before
		// create also gets comOnCreate.
		components(c.get()).add(r);

		c.create().start().resume().pause().stop().restart().resume().pause().stop().destroy();

		// Restart is followed by start, as Android calls onStart after onRestart.
		assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "restart", "start", "resume",
			"pause", "stop", "destroy"), r.calls);
		// The first resume sends no onResume to the engine; the one after restart does. Create
		// reaches the engine only as setPackageName.
		assertEquals(Arrays.asList("setPackageName tarzan.king.jungle", "onStart", "onPause", "onStop", "onRestart",
			"onStart", "onResume", "onPause", "onStop", "onDestroy"), log("JNILib"));
	}

	@Test
	public void keysGoToTheEngineUnlessABackHandlerTakesThem()
	{
		// Keys are tracked once the window shows.
		JNIActivity a = start().visible().get();
		// A handler that returns false leaves the back press to the engine.
		a.back_button_handlers_.add(() -> false);

		press(a, KeyEvent.KEYCODE_BACK);
		press(a, KeyEvent.KEYCODE_MENU);
		press(a, KeyEvent.KEYCODE_SEARCH);
		// HOME's key-up is consumed, but it reaches the engine as no keyPress at all.
		assertTrue(press(a, KeyEvent.KEYCODE_HOME));
		a.back_button_handlers_.add(() -> true);
		press(a, KeyEvent.KEYCODE_BACK);

		// Entries 0 and 1 are setPackageName and onStart. Back, menu and search then arrive as -2,
		// -1 and -3, each once for a down/up pair. The second back, taken by a handler, adds
		// nothing, so there are five entries and no dialog.
		assertEquals(Arrays.asList("keyPress -2", "keyPress -1", "keyPress -3"), log("JNILib").subList(2, 5));
		assertEquals(5, log("JNILib").size());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void levelResultsAreReadFromTheLogUntilStop() throws Exception
	{
		ActivityController<JNIActivity> c = start();
		// A 0-star result for LEVEL_1 is sent as "Failed: 1" within three seconds of main-looper
		// time.
		write(OURS + "GOT 0 STARS IN LEVEL " + LEVEL_1);
		idle(3);
		assertTrue(sent("Failed: 1"));

		c.pause().stop();
		settle();
		// After stop the file is expected to be empty, and a later 3-star line is never sent, so
		// reading ends with onStop.
		assertEquals(0, Files.size(logcat));
		write(OURS + "GOT 3 STARS IN LEVEL " + LEVEL_1);
		idle(6);
		assertFalse(sent("Pass: 1"));
	}

	@Test
	public void aFailedLevelShowsAnInterstitialAtMostOncePer30Seconds() throws Exception
	{
		JNIActivity a = start().get();
		write(OURS + "GOT 0 STARS IN LEVEL " + LEVEL_1);
		idle(3);
		// Presage is asked first and has no ad, so AdMob's interstitial is shown. Showing it
		// restarts the wait, so isTimeForAd turns false.
		assertEquals(Arrays.asList("ad not found"), log("PRESAGE"));
		assertEquals(Arrays.asList("show ca-app-pub-0000000000000000/0000000000"), log("InterstitialAd"));
		assertFalse(a.isTimeForAd());

		write(OURS + "GOT 0 STARS IN LEVEL " + LEVEL_1);
		idle(3);
		// A second failure inside 30 seconds shows nothing.
		assertEquals(1, log("InterstitialAd").size());
		SharedPreferences p = a.getSharedPreferences("timeshowinterstitial", Context.MODE_PRIVATE);
		// Moving the stored time back by 30000 ms makes the next failure show an ad again.
		p.edit().putLong("time", p.getLong("time", 0) - 30000).commit();
		write(OURS + "GOT 0 STARS IN LEVEL " + LEVEL_1);
		idle(3);
		assertEquals(2, log("InterstitialAd").size());
	}

	@Test
	public void startsAndStopsReachAnalytics() throws Exception
	{
		// Facebook's session map is static, so it is cleared to stop an earlier test's session
		// from answering facebookSees.
		facebookSessions().clear();
		ActivityController<JNIActivity> c = start();
		assertEquals(Arrays.asList("send {&cd=HomeScreen, &ea=Home-Map, &ec=HomeApp, &el=Map, &t=event}",
			"activityStart JNIActivity"), log("EasyTracker"));
		// Facebook updates its sessions on a thread of its own, so facebookSees polls.
		assertTrue(facebookSees(true));

		c.pause();
		assertTrue(facebookSees(false));
		c.stop();
		// Pause logged nothing to the tracker; stop adds activityStop as the third entry.
		assertEquals("activityStop JNIActivity", log("EasyTracker").get(2));
	}

	@Test
	public void theFirstComponentThatTakesAnActivityResultEndsIt()
	{
		JNIActivity a = Robolectric.buildActivity(JNIActivity.class).create().get();
		Recorder first = new Recorder(0), taker = new Recorder(1), last = new Recorder(0);
		components(a).addAll(Arrays.asList(first, taker, last));

		// The ten built-in components come first in the list and take neither code. Request 1
		// reaches first, then taker (takes=1) returns true, so last never sees it. Request 2 is
		// taken by no one, so all three see it.
		a.onActivityResult(1, Activity.RESULT_OK, null);
		a.onActivityResult(2, Activity.RESULT_OK, null);

		assertEquals(Arrays.asList("result 1", "result 2"), first.calls);
		assertEquals(Arrays.asList("result 1", "result 2"), taker.calls);
		assertEquals(Arrays.asList("result 2"), last.calls);
	}

	@Test
	public void deviceIdIsAndroidIdThenThePhonesThenEmpty()
	{
		JNIActivity a = Robolectric.buildActivity(JNIActivity.class).create().get();
		ContentResolver r = a.getContentResolver();

		Settings.Secure.putString(r, Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", TfActivity.getAnyDeviceIdHash());
		// The shell rejects this ANDROID_ID, and with no readable phone id the result is empty.
		Settings.Secure.putString(r, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("", TfActivity.getAnyDeviceIdHash());
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
		// With READ_PHONE_STATE granted, the telephony device id wins over that ANDROID_ID and
		// over a null one.
		assertEquals("352099001761481", TfActivity.getAnyDeviceIdHash());
		Settings.Secure.putString(r, Settings.Secure.ANDROID_ID, null);
		assertEquals("352099001761481", TfActivity.getAnyDeviceIdHash());
	}

	@Test
	public void onlyAdWorkerCrashesAreSwallowed()
	{
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<String> reached = new ArrayList<>();
		// Set before create, so the handler the shell installs during create passes threads it
		// doesn't swallow on to this one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.add(t.getName()));
		try
		{
			Robolectric.buildActivity(JNIActivity.class).create();
			Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
			// A thread named "AdWorker #1" is only logged under ADMOB and is not passed on;
			// "GLThread 9" is passed on.
			h.uncaughtException(new Thread("AdWorker #1"), new IllegalStateException());
			h.uncaughtException(new Thread("GLThread 9"), new IllegalStateException());

			assertEquals(Arrays.asList("GLThread 9"), reached);
			assertEquals(Arrays.asList("AdWorker thread thrown an exception."), log("ADMOB"));
		}
		finally
		{
			// Restored so the shell's handler doesn't outlive this test.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void configurationChangesAreLoggedWithoutRecreating() throws Exception
	{
		ActivityController<JNIActivity> c = start();
		JNIActivity a = c.get();
		Configuration conf = new Configuration(a.getResources().getConfiguration());
		conf.orientation = Configuration.ORIENTATION_PORTRAIT;
		conf.setLocale(new Locale("fr", "CA"));

		// Robolectric recreates the activity unless it declares that it handles these changes, so
		// getting the same instance back shows onConfigurationChanged ran instead.
		c.configurationChange(conf);

		assertSame(a, c.get());
		// ORIENTATION_PORTRAIT is 1.
		assertTrue(log("tf").containsAll(Arrays.asList("Orientation is now 1", "Language code is fr",
			"Country code is CA")));
	}

	@Test
	public void theQuitDialogFinishesOnlyOnYes()
	{
		JNIActivity a = start().get();

		a.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the click posted to the main looper, so the dismissal and any finish have
		// happened.
		idle(0);
		assertFalse(d.isShowing() || a.isFinishing());

		a.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void anInterstitialWaitsThirtySecondsUnlessTheClockWentBack()
	{
		JNIActivity a = Robolectric.buildActivity(JNIActivity.class).create().get();
		SharedPreferences p = a.getSharedPreferences("timeshowinterstitial", Context.MODE_PRIVATE);
		// savetime stores the current time under "time". A time 29 s ago is too soon, 30 s ago is
		// due, and a time 60 s ahead (the clock went back) also counts as due.
		a.savetime();
		long now = p.getLong("time", 0);

		p.edit().putLong("time", now - 29000).commit();
		assertFalse(a.isTimeForAd());
		p.edit().putLong("time", now - 30000).commit();
		assertTrue(a.isTimeForAd());
		p.edit().putLong("time", now + 60000).commit();
		assertTrue(a.isTimeForAd());
	}

	@Test
	public void readlogCountsListedLevelsOfThisProcessOnly() throws Exception
	{
		JNIActivity a = Robolectric.buildActivity(JNIActivity.class).create().get();

		write(OURS + "GOT 2 STARS IN LEVEL 3299fd4bb8d5233bfb54291699563bd7");
		// levelMap gives 3 for this level and 2 stars is a pass, so "Pass: 3" is sent and the file
		// is then emptied.
		a.readlog();
		// An unlisted level with stars sends nothing.
		write(OURS + "GOT 1 STARS IN LEVEL nosuchlevel");
		a.readlog();
		settle();
		assertEquals(0, Files.size(logcat));
		// A line from pid 1234 is ignored: nothing is sent and the file is left as it is.
		write("12-15 21:48:16.123  1234  1234 D tf      : GOT 0 STARS IN LEVEL " + LEVEL_1);
		a.readlog();
		settle();
		assertTrue(Files.size(logcat) > 0 && log("PRESAGE").isEmpty());
		// A 0-star line still asks Presage for an ad even for an unlisted level, though no event
		// is sent.
		write(OURS + "GOT 0 STARS IN LEVEL nosuchlevel");
		a.readlog();

		assertEquals(Arrays.asList("send {&cd=HomeScreen, &ea=Pass: 3, &ec=Pass: 3, &el=Pass: 3, &t=event}"),
			log("EasyTracker"));
		assertEquals(Arrays.asList("ad not found"), log("PRESAGE"));
	}

	@Test
	public void aPresageAdComesBeforeAdMobAndRestartsTheWait()
	{
		TfActivity a = Robolectric.buildActivity(JNIActivity.class).create().get();
		// Presage serves an ad only once it is started and given one, so this ad shows only
		// because create started it.
		Presage.getInstance().giveAd();

		a.callADS();
		idle(1);

		assertEquals(Arrays.asList("ad found", "ad closed"), log("PRESAGE"));
		assertTrue(log("InterstitialAd").isEmpty());
		// A Presage ad also restarts the 30-second wait, and AdMob is not asked.
		assertFalse(a.isTimeForAd());
	}

	@Test
	public void anActivityThatIsNoLongerMainOnlyLogs()
	{
		ActivityController<JNIActivity> old = start();
		// The new activity becomes main, so the old one's later calls only log and reach neither
		// the engine nor JNILib.
		Robolectric.buildActivity(JNIActivity.class).create();
		ShadowLog.clear();

		old.pause().resume().pause().stop().destroy();

		List<String> wrong = new ArrayList<>();
		for (String m : log("tf"))
		{
			if (m.startsWith("*** Wrong activity calling "))
			{
				// For "*** Wrong activity calling onPause ...", the tokens are "***", "Wrong",
				// "activity", "calling", "onPause", so index 4 is the method name.
				wrong.add(m.split(" ")[4]);
			}
		}
		assertEquals(Arrays.asList("onPause", "onResume", "onPause", "onStop", "onDestroy"), wrong);
		assertTrue(log("JNILib").isEmpty());
	}

	/**
	 * Calls the two-argument onCreate with a package whose assets are not found.
	 */
	public static class Unknown extends TfActivity
	{
		@Override
		protected void onCreate(Bundle icicle)
		{
			super.onCreate(icicle, "no.such.app");
		}
	}

	/**
	 * Records each hook by name and takes an activity result only when requestCode equals takes.
	 * No test uses request code 0, so Recorder(0) takes nothing.
	 */
	private static class Recorder extends TfComponent
	{
		final List<String> calls = new ArrayList<>();
		final int takes;

		Recorder(int takes)
		{
			this.takes = takes;
		}

		public void comOnCreate(TfInfo i) { calls.add("create"); }
		public void comOnStart(TfInfo i) { calls.add("start"); }
		public void comOnRestart(TfInfo i) { calls.add("restart"); }
		public void comOnResume(TfInfo i) { calls.add("resume"); }
		public void comOnPause(TfInfo i) { calls.add("pause"); }
		public void comOnStop(TfInfo i) { calls.add("stop"); }
		public void comOnDestroy(TfInfo i) { calls.add("destroy"); }

		public boolean comHandleActivityResult(TfInfo i, int requestCode, int resultCode, Intent data)
		{
			calls.add("result " + requestCode);
			return requestCode == takes;
		}
	}

	private static ActivityController<JNIActivity> start()
	{
		return Robolectric.buildActivity(JNIActivity.class).create().start().resume();
	}

	/**
	 * The tests add Recorders straight into this private list, which is how they receive calls.
	 */
	@SuppressWarnings("unchecked")
	private static List<TfComponent> components(TfActivity a)
	{
		return (List<TfComponent>) field(TfActivity.class, "mComponents", a);
	}

	// A private field of the shell or of a library, of the object given or static.
	private static Object field(Class<?> c, String name, Object of)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		}
		catch (ReflectiveOperationException e)
		{
			// A missing or inaccessible field fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	/**
	 * Only the message text for one tag, in the order logged.
	 */
	private static List<String> log(String tag)
	{
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag))
		{
			out.add(i.msg);
		}
		return out;
	}

	/**
	 * Matches the category field. The trailing comma stops "Failed: 1" from also matching "Failed:
	 * 10"; since keys are sorted, &el always follows &ec.
	 */
	private static boolean sent(String event)
	{
		for (String m : log("EasyTracker"))
		{
			if (m.contains("&ec=" + event + ","))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a down then an up and returns whether the up was handled.
	 */
	private static boolean press(Activity a, int key)
	{
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	/**
	 * Advances the main looper's clock and runs every task due by then, including delayed posts
	 * and ad loads.
	 */
	private static void idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// Waits for the logcat runs that the shell starts and does not wait for.
	private static void settle() throws Exception
	{
		// Waits on a snapshot of the direct children; a child started after the snapshot is not
		// waited for.
		for (ProcessHandle p : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
		{
			p.onExit().get();
		}
	}

	private void write(String line) throws Exception
	{
		settle();
		// Replaces the whole file. An empty line writes zero bytes, so the file is truly empty
		// rather than a lone newline.
		Files.write(logcat, line.isEmpty() ? new byte[0] : (line + "\n").getBytes());
	}

	// The Facebook SDK's app sessions, which it keeps on a thread of its own.
	private static Map<?, ?> facebookSessions() throws Exception
	{
		// Read as a static field. A null map counts as no sessions.
		Object m = field(Class.forName("com.facebook.AppEventsLogger$PersistedAppSessionInfo"), "appSessionInfoMap", null);
		return m == null ? Collections.emptyMap() : (Map<?, ?>) m;
	}

	private static boolean facebookSees(boolean active) throws Exception
	{
		// Polls up to 100 times, 50 ms apart (about five seconds), for any session whose
		// isAppActive matches.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
		{
			for (Object data : facebookSessions().values())
			{
				Field on = data.getClass().getDeclaredField("isAppActive");
				on.setAccessible(true);
				if (on.getBoolean(data) == active)
				{
					return true;
				}
			}
		}
		return false;
	}
}
