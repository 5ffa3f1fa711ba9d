package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): the launcher intent, the splash, and each screen after it up to the
 * main menu, printed. -Dversionserver.latest sets the version server stand-in's latest version.
 */
public class AppStartTest extends AppTest {

	@Test
	public void firstStartShowsWhatsNewThenTheMenuAndLaterStartsGoStraightToTheMenu() throws Exception {
		assertEquals(Arrays.asList(WhatsNewActivity.class, HKUAppActivity.class), start());
		assertEquals(Arrays.asList(HKUAppActivity.class), start());
		System.out.println("-- start, splash touched");
		Activity splash = open(launcher());
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		splash.onTouchEvent(touch);
		splash.onTouchEvent(touch);
		assertEquals(HKUAppActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(null, nextStarted());
	}

	/** The intent that the launcher starts the app with. */
	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the app at its launcher activity and follows it to the main menu; gives the screens after the splash. */
	private List<Class<?>> start() throws Exception {
		System.out.println("-- start");
		int toasts = ShadowToast.shownToastCount();
		Activity screen = open(launcher());
		assertTrue(screen instanceof SplashActivity);
		List<Class<?>> screens = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 5000;
		while (!(screen instanceof HKUAppActivity)) {
			Intent next = nextStarted();
			if (next != null) {
				screen = open(next);
				screens.add(screen.getClass());
			} else if (screen instanceof WhatsNewActivity) {
				System.out.println("(back key)");
				screen.onBackPressed();
			} else {
				assertTrue("nothing was started", System.currentTimeMillis() < deadline);
				Thread.sleep(50); // the splash delay runs on its own timer
			}
		}
		WebView webview = webview(screen);
		web(screen).getWebViewClient().onPageFinished(webview, webview.getUrl());
		System.out.println("  session page loaded, then: " + web(screen).getLastLoadedUrl());
		settle();
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		return screens;
	}
}
