/*
 * Runs the app once for a person to watch, streaming every log line to standard output as it is
 * written. It asserts nothing, so it passes unless the shell throws.
 */
package tarzan.king.jungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The host's part: starts JNIActivity, lets about ten seconds pass, ends it, and prints the
 * Android log. Not a test; run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		ActivityController<JNIActivity> app = Robolectric.buildActivity(JNIActivity.class);
		app.create().start().resume();
		// This is main-looper time, not wall time, so anything posted with a delay of up to ten
		// seconds runs.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		app.pause().stop().destroy();
	}
}
