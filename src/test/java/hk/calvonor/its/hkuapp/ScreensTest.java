/*
 * Tests the What's new screen, the main menu's session load and launch logging, the version check
 * against the local version server, the contrast and zoom buttons, back navigation and the home
 * menu item. The version server from AppTest reports the installed version unless a test restarts
 * it with a newer one.
 */
package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What's new, the main menu, the version check, contrast and zoom, and navigation. */
public class ScreensTest extends AppTest {

	/**
	 * First URL the main menu loads; once it finishes, the menu page follows.
	 */
	private static final String SESSION_PAGE = "http://m.campus.example/mobile-app/UpdateSession";
	/**
	 * Login page that back navigation skips; the test adds a query to it.
	 */
	private static final String LOGIN = "https://portal.campus.example/cas/servlet/edu.yale.its.tp.cas.servlet.Login";

	@Test
	public void whatsNewShowsItsPageAndItsMenuButtonOpensTheMenu() throws Exception {
		WhatsNewActivity whatsNew = open(WhatsNewActivity.class);
		assertEquals("What's new", ((TextView) whatsNew.findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, whatsNew.findViewById(R.id.back).getVisibility());
		assertEquals("file:///android_asset/whats_new.html", web(whatsNew).getLastLoadedUrl());
		// Opening and closing the asset checks that whats_new.html exists in the app's assets.
		app.getAssets().open("whats_new.html").close();
		click(whatsNew, "Home");
		assertEquals(HKUAppActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(whatsNew.isFinishing());
	}

	@Test
	public void mainMenuLoadsTheSessionThenTheMenuPageSubscribesAndLogsItsLaunch() throws Exception {
		HKUAppActivity menu = open(HKUAppActivity.class);
		WebView webview = webview(menu);
		assertEquals(SESSION_PAGE, web(menu).getLastLoadedUrl());
		// Read before the finish event, because the menu page URL is index.html followed by this
		// title.
		String title = webview.getTitle();
		web(menu).getWebViewClient().onPageFinished(webview, SESSION_PAGE);
		assertEquals("file:///android_asset/index.html" + title, web(menu).getLastLoadedUrl());
		app.getAssets().open("index.html").close();
		// Finishing the session page also subscribes to the urgent notice topic and logs a Launch
		// event with the version.
		assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("urgent_notice_android"));
		String launch = "label=Menu " + versionName();
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
				.anyMatch(log -> log.msg.contains("action=Launch") && log.msg.contains(launch)));
	}

	@Test
	public void newVersionIsAnnouncedOnceAndTheCurrentOneNot() throws Exception {
		open(HKUAppActivity.class);
		settle();
		// With the server reporting the installed version, no toast appears.
		assertEquals(0, ShadowToast.shownToastCount());
		// The installed version plus .1 is newer, so the next check announces it.
		startVersionServer(versionName() + ".1");
		open(HKUAppActivity.class);
		settle();
		assertEquals("New version is available. Install it now!", ShadowToast.getTextOfLatestToast());
		// The installed version is saved as checked_version once the check has run.
		assertEquals(versionName(), prefs().getString("checked_version", ""));
		open(HKUAppActivity.class);
		settle();
		// A further check with the same versions shows no second toast, so the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void contrastAndZoomCycleAndReloadAndAChangeElsewhereReloadsOnResume() throws Exception {
		ActivityController<HKUAppNavBar> page = Robolectric.buildActivity(HKUAppNavBar.class, navbar("https://a.example/")).setup();
		HKUAppNavBar other = open(navbar("https://b.example/"));
		// Each click on the other screen steps contrast through m, h, s and saves it; zoom then
		// steps through 1.5, 2, 1.
		for (String contrast : new String[] {"m", "h", "s"}) {
			click(other, "Contrast");
			assertEquals(contrast, prefs().getString("HKUAPP_contrast_mode@LOCALSTORAGE", ""));
		}
		for (String zoom : new String[] {"1.5", "2", "1"}) {
			click(other, "Zoom");
			assertEquals(zoom, prefs().getString("HKUAPP_zoom_ratio@LOCALSTORAGE", ""));
		}
		click(other, "Zoom");
		// Seven clicks, seven reloads of the clicked screen.
		assertEquals(7, web(other).getReloadInvocations());
		page.pause().resume();
		// The first screen reloads once on resume because the settings changed elsewhere, and not
		// again on the next resume.
		assertEquals(1, web(page.get()).getReloadInvocations());
		page.pause().resume();
		assertEquals(1, web(page.get()).getReloadInvocations());
	}

	@Test
	public void backSkipsLoginPagesAndLeavesAtTheFirstPage() throws Exception {
		HKUAppNavBar page = open(navbar("https://a.example/"));
		// History holds a page, a login page and a second page; Back from the second page skips
		// the login page and lands on the first.
		for (String visited : new String[] {"https://a.example/", LOGIN + "?service=x", "https://a.example/b"}) {
			web(page).pushEntryToHistory(visited);
		}
		click(page, "Back");
		assertEquals("https://a.example/", webview(page).getUrl());
		// At the first page, back finishes the screen.
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	@Test
	public void homeMenuItemOpensTheMenuOrTellsThatThereIsNoNetwork() throws Exception {
		HKUAppNavBar page = open(navbar("https://a.example/"));
		assertTrue(shadowOf(page).clickMenuItem(R.id.home));
		Intent home = nextStarted();
		assertEquals(HKUAppActivity.class.getName(), home.getComponent().getClassName());
		// The home intent must carry CLEAR_TOP, checked by masking that bit.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		offline();
		shadowOf(page).clickMenuItem(R.id.home);
		// Offline, the home item starts nothing and shows the no-network alert.
		assertEquals(null, nextStarted());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("NO Network"));
	}
}
