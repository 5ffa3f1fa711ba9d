/*
 * Does connectivity checks and manages one reusable "no network" dialog for one activity.
 * isNetworkAvailable asks the system connectivity service. alertNoNetwork builds the dialog on
 * first use and shows it if it is not already visible. closeAlert cancels a visible dialog and
 * drops it, so the next alert builds a new one.
 */
package hk.calvonor.its.hkuapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusHandler
{

	private static final String LOGTAG = "NetworkStatusHandler";

	private Activity activity = null;
	private AlertDialog noNetworkAlert = null;

	public NetworkStatusHandler(Activity activity)
	{
		this.activity = activity;
	}

	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting also counts as available.
		return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
	}

	public void alertNoNetwork()
	{
		// Skips the dialog when the activity is finishing, since a window cannot be shown on it
		// then.
		if (activity != null && !activity.isFinishing())
		{
			if (noNetworkAlert == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage("Campus Mobile App has detected there is NO Network Connection. Please check your network status.")
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
				noNetworkAlert = builder.create();
			}
			// Repeated calls while the dialog is up do not stack more dialogs.
			if (!noNetworkAlert.isShowing())
			{
				noNetworkAlert.show();
			}
		}
	}

	public void closeAlert()
	{
		if (noNetworkAlert != null && noNetworkAlert.isShowing())
		{
			noNetworkAlert.cancel();
			// Only a dialog that is showing is dropped; one closed with OK stays cached and is
			// shown again on the next alert.
			noNetworkAlert = null;
		}
	}
}
