package com.beltanor.peykart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class FeedbackActivityTest extends AppTest {

	FeedbackActivity activity;
	EditText editText;

	@Before
	public void open() {
		logIn();
		activity = Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class))
				.setup().get();
		editText = (EditText) activity.findViewById(R.id.editText);
	}

	@Test
	public void feedbackReachesTheServerAndTheScreenCloses() throws Exception {
		editText.setText("برنامه خوبی است");
		activity.findViewById(R.id.imageConfirm).performClick();
		waitFor(() -> "پپیغام شما با موفقیت ارسال شد.".equals(dialogMessage()));

		assertEquals(List.of("برنامه خوبی است"), server.feedbacks);
		// The screen stays open while the success dialog shows; only its yes button finishes it.
		assertFalse(activity.isFinishing());
		clickDialogYes();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyFeedbackShakesTheField() {
		// An empty text is refused on the spot. The field gets an animation and nothing is sent.
		activity.findViewById(R.id.imageConfirm).performClick();

		assertNotNull(editText.getAnimation());
		assertTrue(server.feedbacks.isEmpty());
	}

	@Test
	public void withoutNetworkItSaysSo() {
		goOffline();
		editText.setText("سلام");
		activity.findViewById(R.id.imageConfirm).performClick();

		// Offline, the no-connection dialog shows and the server receives nothing.
		assertEquals(app.getString(R.string.message_no_internet_connection), dialogMessage());
		assertTrue(server.feedbacks.isEmpty());
	}
}
