/*
 * Runs the update check and the app-status check end to end under Robolectric against a local
 * SoapServices instance, reached by routing the JVM's plain-HTTP proxy to its port. Before each
 * test the server starts and a bare activity is built. checkUpdate posts a notification. Its
 * content intent opens downloadActivity, which downloads the package and then starts an install
 * view intent. The SetAppActive tests check two outcomes: a refusal finishes the activity and
 * stores "first" as false, while a missing answer leaves the activity open. The waitFor and
 * waitForBackgroundTasks helpers come from AppTest.
 */
package com.beltanor.peykart.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;
import com.beltanor.peykart.SetAppActive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.SoapServices;

public class UpdateAndStatusTest extends AppTest {

	static final int SOAP_PORT = 8090;
	SoapServices soap;
	Activity activity;

	/** Only for these jobs do the vendor's host names lead to this machine, through a proxy setting */
	@Before
	public void pointTheVendorHostsHere() throws Exception {
		soap = SoapServices.start(SOAP_PORT);
		// These JVM proxy properties send plain-HTTP requests for any host to localhost on
		// SOAP_PORT, so the app's real host names reach the test server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(SOAP_PORT));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopPointing() {
		// Clearing these lets other tests connect directly. When a test calls this method itself,
		// its later status requests find no proxied server and get no answer.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		soap.stop();
	}

	Notification updateNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This stays null until checkUpdate posts a notification with id 1988, which is why
		// callers poll it with waitFor.
		return shadowOf(manager).getNotification(1988);
	}

	downloadActivity openTheNotification() throws Exception {
		// The check finishes in the background, so its notification is awaited rather than read at
		// once.
		new checkUpdate(activity);
		waitFor(() -> updateNotification() != null);
		Intent intent = shadowOf(updateNotification().contentIntent).getSavedIntent();
		assertEquals(downloadActivity.class.getName(), intent.getComponent().getClassName());
		// Building the activity from the saved content intent acts as if the user tapped the
		// notification.
		return Robolectric.buildActivity(downloadActivity.class, intent).setup().get();
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		downloadActivity download = openTheNotification();
		assertEquals(2, download.itemPacket.version);
		// The path is a plain concatenation, so getDirectory() must end with a separator.
		File apk = new File(download.getDirectory() + download.itemPacket.getFileName());

		// The install intent is started only after the download ends. peek leaves it queued for
		// the get on the next line.
		waitFor(() -> shadowOf(download).peekNextStartedActivityForResult() != null);
		Intent install = shadowOf(download).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A size above 40000 bytes tells a full package from a truncated one.
		assertTrue(apk.length() > 40000);
		assertEquals(app.getString(R.string.message_download_completed),
				((TextView) download.findViewById(R.id.textViewMessage)).getText().toString());
	}

	@Test
	public void aPackageCutShortByAnEarlierRunIsDownloadedAgain() throws Exception {
		// A 100-byte file is left at the download path; the test expects it to be replaced by a
		// full package.
		File apk = new File(Environment.getExternalStorageDirectory() + "/examplevendor/PeykArt/PeykArt7.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[100]);
		downloadActivity download = openTheNotification();

		waitFor(() -> shadowOf(download).peekNextStartedActivityForResult() != null);
		assertTrue(apk.length() > 40000);
	}

	@Test
	public void cancellingAsksThenDeletesTheFileAndCloses() throws Exception {
		downloadActivity download = openTheNotification();
		// button2 only opens a confirmation dialog, so the activity is still running until OK is
		// pressed.
		download.findViewById(R.id.button2).performClick();
		assertFalse(download.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOkDialog).performClick();

		assertTrue(download.isFinishing());
		assertFalse(new File(download.getDirectory() + download.itemPacket.getFileName()).exists());
	}

	@Test
	public void aFailedDownloadSaysSoAndCanBeTriedAgain() throws Exception {
		new checkUpdate(activity);
		waitFor(() -> updateNotification() != null);
		// Stopping the server after the notification is posted makes the download fail, which
		// enables the retry button.
		soap.stop();
		downloadActivity download = Robolectric.buildActivity(downloadActivity.class,
				shadowOf(updateNotification().contentIntent).getSavedIntent()).setup().get();
		Button retry = (Button) download.findViewById(R.id.button1);
		waitFor(() -> retry.isEnabled());
		assertEquals(app.getString(R.string.error_downloading_app),
				((TextView) download.findViewById(R.id.textViewMessage)).getText().toString());

		// The proxy properties are still set, so the retry reaches this new server on the same
		// port.
		soap = SoapServices.start(SOAP_PORT);
		retry.performClick();
		waitFor(() -> shadowOf(download).peekNextStartedActivityForResult() != null);
	}

	@Test
	public void noNewerVersionPostsNothing() throws Exception {
		// With version 1 published, the check finds nothing newer. Since no notification will
		// appear to poll for, the test waits for background tasks instead.
		soap.publishVersion(1);
		checkUpdate check = new checkUpdate(activity);
		waitForBackgroundTasks();
		assertNull(updateNotification());
		assertEquals(1, check.versionCode);
	}

	@Test
	public void theStatusServiceRefusesAndTheAppCloses() throws Exception {
		new SetAppActive(activity);
		waitFor(() -> activity.isFinishing());
		assertFalse(app.getSharedPreferences("activeapp", Context.MODE_PRIVATE).getBoolean("first", true));
		// The refusal message is a hard-coded string, not a resource.
		assertEquals("کاربر گرامی شما مجاز به استفاده از اپلیکیشن نیستید.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoStatusAnswerTheAppStaysActive() throws Exception {
		stopPointing();
		new SetAppActive(activity);
		waitForBackgroundTasks();
		assertFalse(activity.isFinishing());
		assertTrue(app.getSharedPreferences("activeapp", Context.MODE_PRIVATE).getBoolean("first", false));
	}
}
