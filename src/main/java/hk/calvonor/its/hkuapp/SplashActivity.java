/*
 * Splash screen that waits 500 ms and then starts the what's-new screen on the first run of each
 * version name, or the home activity otherwise. A Timer task does the launch. A touch cancels the
 * pending task and runs it at once. onStop cancels the task and its timer, and onRestart schedules
 * a new pair.
 */
package hk.calvonor.its.hkuapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity
{
	private static final String LOGTAG = "SplashActivity";

	/**
	 * Delay in milliseconds before the timer task fires.
	 */
	private int SPLASH_DISPLAY_LENGTH = 500;
	private TimerTask task;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		timeoutMain();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try
		{
			ImageView splashImage = findViewById(R.id.splash);

			// Clearing the image first makes the view load the splash drawable again for the new
			// configuration.
			splashImage.setImageDrawable(null);
			splashImage.setImageResource(R.drawable.splash);

		} catch (Exception e)
		{
		}
	}

	private synchronized void timeoutMain()
	{

		task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs on the timer thread, or on the UI thread when a touch triggers it.
				if (!isFinishing())
				{
					Intent mainIntent = new Intent(SplashActivity.this, hasDisplayed() ? HKUAppActivity.class : WhatsNewActivity.class);
					SplashActivity.this.startActivity(mainIntent);
				}
			}
		};

		timer = new Timer();
		timer.schedule(task, SPLASH_DISPLAY_LENGTH);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		switch (evt.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (task != null)
				{
					// skip the remaining splash delay on touch
					synchronized (task)
					{
						// cancel returns true only if the task had not yet run, so a touch after
						// the timer fired does not launch a second activity.
						if (task.cancel())
						{
							task.run();
						}
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Returns true only when the stored "whatsnew_version" equals the current version name.
	 * Otherwise it stores the current name and returns false, so the what's-new screen appears
	 * once per version. Any exception also returns false.
	 */
	private boolean hasDisplayed()
	{
		boolean displayed = false;
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			String savedVersion = prefs.getString("whatsnew_version", "");
			displayed = savedVersion.equals(version);
			if (!displayed)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("whatsnew_version", version);
				editor.commit();
			}
		} catch (Exception e)
		{
		}
		return displayed;
	}

	@Override
	public void onStop()
	{
		if (task != null)
		{
			task.cancel();
			// A cancelled Timer cannot be reused, which is why onRestart goes through timeoutMain
			// to build a new one.
			timer.cancel();
		}
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		timeoutMain();
	}

}
