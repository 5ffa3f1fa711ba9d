/*
 * Home-screen activity that shows the bundled menu page in the web view it inherits, and reads the
 * app's version name from the package manager. When a network is available it starts a background
 * check that sends that version to a server endpoint. If the check returns true, a toast is shown
 * on the main thread and the version is stored under "checked_version" in the default shared
 * preferences. It also logs launch events to Firebase Analytics and subscribes to the
 * urgent-message topic for push messages.
 */
package hk.calvonor.its.hkuapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HKUAppActivity extends HKUAppBaseActivity
{

	private static final String LOGTAG = "HKUAppActivity";

	/** String that point to index page **/
	private static final String MENU_PAGE = "file:///android_asset/index.html";

	/**
	 * Static so the nested background task and onStart can read the version name set in onCreate;
	 * it stays empty if the package lookup throws.
	 */
	protected static String version = "";

	private static final String CHECK_VERSION_URL = "http://m.example/mobile-app/CheckVersion?version=";

	private FirebaseAnalytics mFirebaseAnalytics;

	private final Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;

		} catch (Exception e)
		{
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", e.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
		}	
		// Uses the base class's webview and network fields, so this must stay after
		// super.onCreate.
		webview.getSettings().setBuiltInZoomControls(false);
		if (network.isNetworkAvailable())
		{
			// Runs the check off the main thread; with no network it is skipped and nothing is
			// stored.
			new NewVersionHelper().execute();
		}

		//Initial Firebase Analytics
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task)
					{
						if (!task.isSuccessful())
						{
							return;
						}
						// Get new Instance ID token
						String token = task.getResult().getToken();
						String msg = getString(R.string.msg_token_fmt, token);
					}
				}
		);

		// Subscribes on every creation to the topic named by Constants.URGENT_MESSAGE_ID, so push
		// messages sent to that topic reach this device.
		FirebaseMessaging.getInstance().subscribeToTopic(Constants.URGENT_MESSAGE_ID);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("action", "Launch");
			// The label joins "Menu " with the version name read in onCreate, so launch events can
			// be grouped by version.
			bundle.putString("label", "Menu " + version);
			mFirebaseAnalytics.logEvent("app", bundle);
		} catch (Exception e)
		{
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", e.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Always reports true, so anything asking whether this screen is the home screen gets true.
	 */
	protected boolean atHome()
	{
		return true;
	}

	@Override
	protected int getLayout()
	{
		return R.layout.activity_hkuapp;
	}

	@Override
	protected String getLogTag()
	{
		return LOGTAG;
	}

	@Override
	protected String getPageURL()
	{
		return MENU_PAGE;
	}


	/**
	 * Background task: doInBackground decides on a worker thread whether to show the update toast,
	 * and onPostExecute acts on that result on the main thread.
	 */
	private class NewVersionHelper extends AsyncTask<Void, Void, Boolean>
	{

		private boolean isNewVersionAvailable()
		{
			boolean b = false;
			try
			{
				// The running version name is appended as the query value of the check request.
				URL url = new URL(CHECK_VERSION_URL + version);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				DataInputStream dis = new DataInputStream(connection.getInputStream());
				// Only the first line of the response is read; a null line or any I/O failure ends
				// in the catch, which logs an appError event and returns false.
				String str = dis.readLine();
				b = str.equals("1");
			} catch (Exception e)
			{
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
				return false;
			}
			return !b;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				String savedVersion = prefs.getString("checked_version", "");

				// The server is contacted only when the stored version differs from the running
				// one; on first use the stored value defaults to "", so the check runs.
				if (!savedVersion.equals(HKUAppActivity.version))
				{
					return isNewVersionAvailable();
				}
				return false;
			} catch (Exception e)
			{
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Guards against a null Boolean before unboxing it.
			if (result != null && result)
			{
				Toast.makeText(getApplicationContext(), "New version is available. Install it now!",
					Toast.LENGTH_LONG).show();
				try
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("checked_version", version);
					// commit writes synchronously; once stored, later launches of the same version
					// skip the server call.
					editor.commit();
				} catch (Exception e)
				{
				}
			}
		}

	}

}
