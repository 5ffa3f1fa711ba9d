package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import versionserver.VersionServer;

/**
 * The app's start (README): the launcher intent, the splash, and each screen after it up to the
 * main menu, printed. -Dversionserver.latest sets the version server stand-in's latest version.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private VersionServer versionServer;

	@Before
	public void startVersionServer() throws Exception {
		versionServer = AppRun.versionServer(System.getProperty("versionserver.latest", AppRun.versionName()));
	}

	@After
	public void stopVersionServer() {
		versionServer.stop();
	}

	@Test
	public void firstStartShowsWhatsNewThenTheMenuAndLaterStartsGoStraightToTheMenu() throws Exception {
		assertEquals(Arrays.asList(WhatsNewActivity.class, HKUAppActivity.class), start());
		assertEquals(Arrays.asList(HKUAppActivity.class), start());
	}

	/** Starts the app at its launcher activity and follows it to the main menu; gives the screens after the splash. */
	private static List<Class<?>> start() throws Exception {
		System.out.println("-- start");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		int toasts = ShadowToast.shownToastCount();
		Activity screen = AppRun.open(launch);
		assertTrue(screen instanceof SplashActivity);
		List<Class<?>> screens = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 5000;
		while (!(screen instanceof HKUAppActivity)) {
			Intent next = AppRun.nextStarted();
			if (next != null && next.getComponent() == null) {
				System.out.println("  asks: " + next.getAction());
			} else if (next != null) {
				screen = AppRun.open(next);
				screens.add(screen.getClass());
			} else if (screen instanceof WhatsNewActivity) {
				System.out.println("(back key)");
				screen.onBackPressed();
			} else {
				assertTrue("nothing was started", System.currentTimeMillis() < deadline);
				Thread.sleep(50); // the splash delay runs on its own timer
			}
		}
		WebView webview = screen.findViewById(R.id.webview);
		shadowOf(webview).getWebViewClient().onPageFinished(webview, webview.getUrl());
		System.out.println("  session page loaded, then: " + shadowOf(webview).getLastLoadedUrl());
		AppRun.settle();
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		return screens;
	}
}
