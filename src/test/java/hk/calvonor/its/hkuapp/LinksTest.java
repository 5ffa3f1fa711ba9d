/*
 * Drives the main menu's WebViewClient and WebChromeClient directly with URLs and prompts, as a
 * page would, and checks which screen, intent, dialog or toast follows. openMenu opens the menu
 * before each test and keeps its WebView and clients. follow asserts that the app takes a URL
 * over, then returns the next activity started after permission requests, or null. Separate navbar
 * screens are built to feed their clients load errors.
 */
package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Links from the pages, the JavaScript bridge, and load errors. */
public class LinksTest extends AppTest {

	private HKUAppActivity menu;
	private WebView webview;
	private WebViewClient client;

	@Before
	public void openMenu() throws Exception {
		menu = open(HKUAppActivity.class);
		webview = webview(menu);
		client = web(menu).getWebViewClient();
	}

	private Intent follow(String url) {
		// True means the app handles the URL itself and the WebView does not load it.
		assertTrue(url, client.shouldOverrideUrlLoading(webview, url));
		return nextStarted();
	}

	@Test
	public void navbarWebviewAndBrowserLinksOpenTheirScreens() throws Exception {
		HKUAppNavBar navbar = open(follow("navbar://?title=News&URL=https%3A%2F%2Fnews.example%2F"));
		assertEquals("News", navbar.<android.widget.TextView>findViewById(R.id.title).getText().toString());
		assertEquals("https://news.example/", web(navbar).getLastLoadedUrl());
		assertEquals(View.VISIBLE, navbar.findViewById(R.id.footer).getVisibility());
		// no_footer=Y hides the footer.
		navbar = open(follow("navbar://?title=News&URL=https%3A%2F%2Fnews.example%2F&no_footer=Y"));
		assertEquals(View.GONE, navbar.findViewById(R.id.footer).getVisibility());
		HKUAppWebApp webApp = open(follow("webview://?title=Timetable&URL=https%3A%2F%2Ft.example%2F"));
		assertEquals("https://t.example/", web(webApp).getLastLoadedUrl());
		Intent browser = follow("browserview://?URL=https%3A%2F%2Flib.example%2F");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://lib.example/", browser.getDataString());
	}

	@Test
	public void menuUrlsGoHomeFileLinksOnlyReachAssetsAndOfflineLinksAlert() {
		// The menu page's own URL returns to the main menu activity instead of loading in place.
		assertEquals(HKUAppActivity.class.getName(), follow("http://m.campus.example/mobile-app/menu.html").getComponent().getClassName());
		// Only files inside android_asset load; a path that climbs out with .. or points elsewhere
		// on the device is taken over and not loaded.
		assertFalse(client.shouldOverrideUrlLoading(webview, "file:///android_asset/whats_new.html"));
		assertTrue(client.shouldOverrideUrlLoading(webview, "file:///android_asset/../databases/x"));
		assertTrue(client.shouldOverrideUrlLoading(webview, "file:///sdcard/x.html"));
		// Ordinary web links load in the same WebView.
		assertFalse(client.shouldOverrideUrlLoading(webview, "https://news.example/"));
		offline();
		// Offline, a navbar link starts nothing and shows the no-network alert instead.
		assertNull(follow("navbar://?title=News&URL=https%3A%2F%2Fnews.example%2F"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("NO Network"));
	}

	@Test
	public void contactLinksStartTheirAppsOrToastWhenThereIsNone() {
		// mailto and sms keep their URI on a SENDTO intent; tel dials.
		Intent mail = follow("mailto:help@campus.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@campus.example", mail.getDataString());
		assertEquals(Intent.ACTION_DIAL, follow("tel:12345").getAction());
		Intent sms = follow("sms:12345");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:12345", sms.getDataString());
		// Makes startActivity fail when nothing resolves the intent; with no mail app registered,
		// the link only shows a toast.
		shadowOf(app).checkActivities(true);
		assertNull(follow("mailto:help@campus.example"));
		assertEquals("No email app is detected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appLinksLaunchAnInstalledAppOrOfferItsInstall() {
		String link = "app://open?android_package=hk.example.lib&app_name=Lib";
		// The package is not installed, so a dialog offers to install it instead of launching.
		follow(link);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The application Lib is not installed on the device. Do you want to install it now?",
				shadowOf(dialog).getMessage().toString());
		assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, which starts the market details page for the package.
		idle();
		assertEquals("market://details?id=hk.example.lib", nextStarted().getDataString());

		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("hk.example.lib"), app("lib"));
		// Once a launcher activity resolves for the package, the link starts it directly.
		assertEquals("hk.example.lib.Main", follow(link).getComponent().getClassName());

		offline();
		follow(link.replace("hk.example.lib", "hk.example.other"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Offline, the dialog only says that the app is missing: the question is dropped, the
		// install button is hidden and a neutral OK remains.
		assertEquals("The application Lib is not installed on the device. ", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void estatesPdfsOpenInTheGoogleViewerAndItsUnsupportedPageGoesBack() {
		// PDF links on the estates host, whatever the case of the extension, load through the docs
		// viewer with the file URL as its url parameter.
		assertTrue(client.shouldOverrideUrlLoading(webview, "http://www.estates.campus.example/plan.PDF"));
		assertEquals("http://docs.google.com/viewer?url=http://www.estates.campus.example/plan.PDF&embedded=true",
				web(menu).getLastLoadedUrl());
		web(menu).pushEntryToHistory("https://a.example/");
		web(menu).pushEntryToHistory("http://docs.google.com/viewer?url=x");
		// With the viewer at the top of history, its unsupported page is not taken over; the
		// WebView goes back to the page before the viewer.
		assertFalse(client.shouldOverrideUrlLoading(webview, "https://docs.google.com/unsupported?x"));
		assertEquals("https://a.example/", webview.getUrl());
	}

	@Test
	public void javaScriptStorageSavesAndReadsAndBadJsonCancels() {
		// savestorage stores each key:value argument, and readstorage returns the value stored for
		// a key.
		assertEquals("{\"result\":true}", prompt("hkuappjsapi:{\"functionname\":\"savestorage\",\"args\":[\"unit:COMP1117\",\"term:2\"]}"));
		assertEquals("{\"result\":\"COMP1117\"}", prompt("hkuappjsapi:{\"functionname\":\"readstorage\",\"args\":[\"unit\"]}"));
		// Malformed JSON, missing args and an unknown function each cancel the prompt.
		assertEquals("cancel", prompt("hkuappjsapi:{functionname"));
		assertEquals("cancel", prompt("hkuappjsapi:{\"functionname\":\"savestorage\"}"));
		assertEquals("cancel", prompt("hkuappjsapi:{\"functionname\":\"other\",\"args\":[]}"));
	}

	/** Gives the page's prompt to the WebChromeClient: what it confirms, or "cancel". */
	private String prompt(String message) {
		String[] answer = new String[1];
		// The receiver catches the string the client confirms; a cancel leaves answer[0] unset and
		// is reported as cancel.
		JsPromptResult result = new JsPromptResult(done -> answer[0] = ((JsPromptResult) done).getStringResult());
		assertTrue(web(menu).getWebChromeClient().onJsPrompt(webview, "file:///android_asset/index.html", message, "", result));
		return shadowOf(result).wasCancelled() ? "cancel" : answer[0];
	}

	@Test
	public void aFailedPageShowsTheErrorAndIsTriedAgainOnResume() throws Exception {
		// Built with a controller so the test can pause and resume the screen.
		ActivityController<HKUAppNavBar> page = Robolectric.buildActivity(HKUAppNavBar.class, navbar("https://a.example/")).setup();
		WebView view = webview(page.get());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP.
		web(page.get()).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://a.example/x");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		web(page.get()).getWebViewClient().onPageFinished(view, "https://a.example/x");
		// The finished page that had failed is remembered as the last error URL.
		assertEquals("https://a.example/x", page.get().getLastErrorUrl());
		page.pause().resume();
		// Resuming loads the failed URL again.
		assertEquals("https://a.example/x", web(page.get()).getLastLoadedUrl());
		offline();
		web(page.get()).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://a.example/x");
		// Offline, the same error shows the no-network alert instead.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("NO Network"));
	}

	@Test
	public void sslErrorsWarnAndCancelTheLoad() {
		// Index 0 records a proceed and index 1 a cancel.
		boolean[] proceeded = new boolean[2];
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}

			@Override
			public void cancel() {
				proceeded[1] = true;
			}
		};
		// Both buttons are tried; whichever is clicked, the load is cancelled and never proceeds.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			client.onReceivedSslError(webview, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://a.example/"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Security warning", shadowOf(dialog).getTitle().toString());
			dialog.getButton(button).performClick();
			idle();
		}
		assertTrue(!proceeded[0] && proceeded[1]);
	}
}
