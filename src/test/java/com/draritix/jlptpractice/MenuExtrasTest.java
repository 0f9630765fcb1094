package com.draritix.jlptpractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import feedbackserver.FeedbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuExtrasTest {

	/** Opens Help from the main menu, fills the form and sends it; returns the dialog's message. */
	private String sendFeedback() throws Exception {
		MainMenu menu = StartTest.acceptAndStart();
		shadowOf(menu).clickMenuItem(Menu.FIRST);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// The Help screen is built from the intent the menu started, as the system would start it.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		((EditText) help.findViewById(R.id.help_name)).setText("Ann");
		((EditText) help.findViewById(R.id.help_email)).setText("ann@localhost");
		((EditText) help.findViewById(R.id.help_details)).setText("Great app & thanks");
		// Waits until at least two more dialogs than before have been shown; the latest one is the
		// result read next.
		final int shown = ShadowDialog.getShownDialogs().size();
		help.findViewById(R.id.help_submit).performClick();
		Ui.until(() -> ShadowDialog.getShownDialogs().size() > shown + 1);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		// Listens at the address and port the form's post reaches, as the recorded fields show.
		FeedbackServer server = new FeedbackServer("127.0.0.2", 80);
		try {
			assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.help_success), sendFeedback());
			// The first received post is read as a map of form field names to values.
			Map<String, String> fields = server.received.get(0);
			assertEquals("Ann", fields.get("Name"));
			assertEquals("ann@localhost", fields.get("Email"));
			assertEquals("Feedback", fields.get("Subject"));
			assertEquals("Great app & thanks", fields.get("Message"));
		} finally {
			// Stopping in finally frees the port for the next test even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void feedbackFailsOnAnErrorAnswerAndWithoutServer() throws Exception {
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		refusing.createContext("/", exchange -> {
			// Every path answers 500 with no body, since -1 means no response length.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		refusing.start();
		try {
			assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.help_failure), sendFeedback());
		} finally {
			// Once the server has stopped nothing listens there, and the second send ends in
			// help_error.
			refusing.stop(0);
		}
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.help_error), sendFeedback());
	}

	@Test
	public void moreAppsListsItsItemsAndOpensThem() throws Exception {
		// A Turkish device reads the item types as well.
		java.util.Locale before = java.util.Locale.getDefault();
		// The Turkish locale stays in force while the list loads and is restored in finally even
		// if the wait fails.
		java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
		MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		final ViewGroup list = (ViewGroup) more.findViewById(R.id.more_apps_list);
		try {
			Ui.until(() -> list.getChildCount() == 3);
		} finally {
			java.util.Locale.setDefault(before);
		}
		// Item 0 has a named icon, while item 2 falls back to the default drawable.
		ImageView named = (ImageView) list.getChildAt(0).findViewWithTag("icon");
		ImageView fallback = (ImageView) list.getChildAt(2).findViewWithTag("icon");
		assertEquals(R.drawable.img_flashcards, shadowOf(named.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.more_apps_default, shadowOf(fallback.getDrawable()).getCreatedFromResId());
		list.getChildAt(0).performClick();
		assertEquals("market://details?id=com.draritix.jpractice.flashcards.pro", shadowOf(more).getNextStartedActivity().getDataString());
		list.getChildAt(2).performClick();
		assertEquals("http://www.draritix.example", shadowOf(more).getNextStartedActivity().getDataString());

		// Without a market app the tap does nothing.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		list.getChildAt(0).performClick();
		assertNull(shadowOf(more).getNextStartedActivity());
	}
}
