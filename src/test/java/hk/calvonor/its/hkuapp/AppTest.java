package hk.calvonor.its.hkuapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import versionserver.VersionServer;

/**
 * Runs the app's screens under Robolectric as Android would, from the intents the app sends, with
 * the version server stand-in answering the app's version check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected VersionServer versionServer;

	@Before
	public void startVersionServer() throws Exception {
		startVersionServer(System.getProperty("versionserver.latest", versionName()));
	}

	@After
	public void stopVersionServer() {
		versionServer.stop();
	}

	/** Starts the version server stand-in with the given latest version and sends the app's requests to it. */
	protected void startVersionServer(String latestVersion) throws Exception {
		if (versionServer != null) versionServer.stop();
		versionServer = new VersionServer(latestVersion);
		versionServer.useAsProxy();
	}

	protected String versionName() throws Exception {
		return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Opens the activity that the intent names, up to resumed, and prints what it shows. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
		TextView title = activity.findViewById(R.id.title);
		System.out.println(screen.getSimpleName()
				+ (title == null ? "" : " \"" + title.getText() + "\"")
				+ (webview(activity) == null ? "" : " " + web(activity).getLastLoadedUrl()));
		return activity;
	}

	protected <T extends Activity> T open(Class<T> screen) throws Exception {
		return open(new Intent(app, screen));
	}

	protected Intent navbar(String url) {
		return new Intent(app, HKUAppNavBar.class).putExtra("TITLE", "Page").putExtra("URL", url);
	}

	/** The next activity that the app started, past its permission requests, or null. */
	protected Intent nextStarted() {
		Intent next;
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
		return next;
	}

	protected WebView webview(Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	protected ShadowWebView web(Activity activity) {
		return shadowOf(webview(activity));
	}

	/** Clicks the view that shows the text, or has it as its description. */
	protected void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/** An app of the device, hk.example.NAME, with its activity hk.example.NAME.Main. */
	protected static ResolveInfo app(String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "hk.example." + name;
		info.activityInfo.name = "hk.example." + name + ".Main";
		return info;
	}

	protected void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	protected void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
		idle();
	}

	/** Runs what was posted to the main thread. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
