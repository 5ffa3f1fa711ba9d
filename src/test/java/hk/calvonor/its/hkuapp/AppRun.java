package hk.calvonor.its.hkuapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import versionserver.VersionServer;

/** Runs the app's screens under Robolectric as Android would: from the intents the app sends. */
final class AppRun {

	private AppRun() {
	}

	/** Starts the version server stand-in with the given latest version and sends the app's requests to it. */
	static VersionServer versionServer(String latestVersion) throws Exception {
		VersionServer server = new VersionServer(latestVersion);
		server.useAsProxy();
		return server;
	}

	static String versionName() throws Exception {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
	}

	/** Opens the activity that the intent names, up to resumed, and prints what it shows. */
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
		TextView title = activity.findViewById(R.id.title);
		WebView webview = activity.findViewById(R.id.webview);
		System.out.println(screen.getSimpleName()
				+ (title == null ? "" : " \"" + title.getText() + "\"")
				+ (webview == null ? "" : " " + web(activity).getLastLoadedUrl()));
		return activity;
	}

	/** The next activity that the app started, or null. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
