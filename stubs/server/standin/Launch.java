/*
 * The start of the app here, where Robolectric is its host: it starts the backend stand-in on
 * this machine, launches the manifest's MAIN/LAUNCHER activity as Android does, follows the
 * screens it opens until the first screen settles, then prints which screen shows with its
 * visible texts and saves a screenshot to target/screenshot.png. Run by README's start command;
 * it is not one of the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	static final String SCREENSHOT = "target/screenshot.png";

	@Test
	public void launch() throws Exception {
		BackendServer server = BackendServer.start(BackendServer.PORT);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
			intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

			Activity activity = start(intent);
			// a screen that finishes at once hands on to the one it opened
			Intent next;
			while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
				activity = start(next);

			System.out.println("Screen: " + activity.getClass().getName());
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screenshot));
			try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + SCREENSHOT);
		} finally {
			server.stop();
		}
	}

	/** Creates and shows the activity of the intent, then lets its background work settle */
	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Unlike a device, Robolectric's paused main looper does not run by itself. Each round
		// sleeps 100 ms so background threads can work, then runs 100 ms of looper time, about 3 s
		// in all.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return activity;
	}

	static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0)
				System.out.println("  " + text.toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
