/*
 * Tests how FCMService turns data messages into notifications on their channels, what the
 * notification screen shows, and the message broadcast. push builds a service intent from
 * alternating key and value strings, runs the service's start command, and returns every
 * notification posted so far, so later pushes in a test also see the earlier notifications.
 */
package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push notifications, the notification screen, and message broadcasts. */
public class NotificationsTest extends AppTest {

	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a data message to FCMService; gives the notifications posted so far. */
	private List<Notification> push(String... data) {
		Intent intent = new Intent(app, FCMService.class);
		// data must have an even length, with keys at even indexes and each value right after its
		// key.
		for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
		Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
		return shadowOf(notifications).getAllNotifications();
	}

	@Test
	public void aPushIsPostedOnItsChannelAndOpensTheNotificationScreen() throws Exception {
		// Title and body are URL-encoded, and urgent_notice_android selects the urgent channel.
		Notification posted = push("title", "Exam%20results", "body", "Room%20A",
				"channelId", "urgent_notice_android", "url", "https://portal.example/").get(0);
		assertEquals("Exam results", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Room A", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Urgent notices", notifications.getNotificationChannel(posted.getChannelId()).getName());
		// Tapping opens the notification screen, which loads the pushed url.
		NotificationActivity screen = open(shadowOf(posted.contentIntent).getSavedIntent());
		assertEquals("Exam results", ((TextView) screen.findViewById(R.id.msgTitle)).getText().toString());
		assertEquals("https://portal.example/", web(screen).getLastLoadedUrl());
	}

	@Test
	public void pushDataIsDecodedTimedAndTrimmedAndEmptyDataIgnored() {
		// A message with no data posts nothing.
		assertTrue(push().isEmpty());
		// A + decodes as a space, an empty body and url are left off the tap intent, an unknown
		// channel id goes to the general channel, and when sets the time in milliseconds.
		Notification posted = push("title", "A+B", "body", "", "url", "", "channelId", "other", "when", "86400000").get(0);
		assertEquals("A B", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(86400000, posted.when);
		assertEquals("General notices", notifications.getNotificationChannel("other").getName());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertFalse(tap.hasExtra("url") || tap.hasExtra("body"));
		// The tap intent carries the post time as date.
		assertEquals(86400000, tap.getLongExtra("date", 0));
		long before = System.currentTimeMillis();
		// An unreadable when falls back to the current time; index 1 because both notifications
		// are returned.
		assertTrue(push("title", "x", "channelId", "other", "when", "soon").get(1).when >= before);
	}

	@Test
	public void theNotificationScreenShowsTheMessageAndOpensItsLinksInANavbarScreen() throws Exception {
		// GregorianCalendar months count from zero, so 11 is December.
		long date = new GregorianCalendar(2026, 11, 17, 14, 5).getTimeInMillis();
		NotificationActivity screen = open(new Intent(app, NotificationActivity.class)
				.putExtra("title", "Exam results").putExtra("date", date).putExtra("body", "Room #2\nFloor 100%"));
		assertEquals("Dec 17, 2026 2:05PM", ((TextView) screen.findViewById(R.id.msgDate)).getText().toString());
		// The body is shown as HTML, with newlines turned into br tags and the # and % kept as
		// they are.
		assertTrue(web(screen).getLastLoadDataWithBaseURL().data.contains("<body>Room #2<br>Floor 100%</body>"));
		// Links in the message are taken over and opened in a navbar screen under the app's title.
		assertTrue(web(screen).getWebViewClient().shouldOverrideUrlLoading(webview(screen), "https://portal.example/n?id=1"));
		Intent navbar = nextStarted();
		assertEquals(HKUAppNavBar.class.getName(), navbar.getComponent().getClassName());
		assertEquals("Campus Mobile App", navbar.getStringExtra("TITLE"));
		assertEquals("https://portal.example/n?id=1", navbar.getStringExtra("URL"));
		NotificationActivity bare = open(shadowOf(push("title", "Hello", "channelId", "general_notice_android").get(0).contentIntent).getSavedIntent());
		// A push with no body shows an empty body.
		assertTrue(web(bare).getLastLoadDataWithBaseURL().data.contains("<body></body>"));
	}

	@Test
	public void displayMessageBroadcastsTheText() {
		// Sends a broadcast with the app's display action and the text under message.
		CommonUtilities.displayMessage(app, "Exam results");
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("hk.calvonor.its.hkuapp.DISPLAY_MESSAGE", broadcast.getAction());
		assertEquals("Exam results", broadcast.getStringExtra("message"));
	}
}
